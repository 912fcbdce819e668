/*
 * Checks an external subscription by posting stored credentials to the app's login URL and turning
 * the XML reply into a map from product id to the release dates it covers. A document is
 * accessible when its group's external subscription id is in that map and the list holds its exact
 * release date. The credentials and map survive restarts through serialize and deserialize, which
 * must keep the same field order. Each successful check, and removal, starts a background task
 * that reports the active or inactive state to P4P.
 */
package com.obnomex.epaper.model;

import android.os.AsyncTask;
import android.util.Log;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.HttpHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MOLSimpleExternalAbo extends BaseExternalAbo {

	private static final String EXTERNAL_ABO_TEMPLATE = "MOLSimpleAbo";
	/**
	 * Used both to build the eight-digit date part of product strings and to parse the eight-digit
	 * date suffix of product ids from the server.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

	private Map<String, List<Date>> mProducts;

	private String mToken;
	private String mLogin;
	private String mPassword;

	/**
	 * Set by the credential constructor and again by every check that gets past the credential
	 * test, so each successful check reports status.
	 */
	private boolean mShouldReportAboStatus = false;

	public MOLSimpleExternalAbo() {
		super();
	}

	public MOLSimpleExternalAbo(String mail, String pass) {
		super(mail, pass);
		this.mLogin = mail;
		this.mPassword = pass;
		mShouldReportAboStatus = true;
	}

	/**
	 * Builds "MOLSimpleAbo.", the group name, a dot and the release date as eight digits; a null
	 * document gives null.
	 */
	private String getExProduct(PdfDocument doc) {
		if (doc != null) {
			return EXTERNAL_ABO_TEMPLATE + "." + doc.getGroup().getName() + "." + dateFormat.format(doc.getReleaseDateFull());
		}
		return null;
	}

	private String getLoginUrl() {
		return BaseApp.get().getLoginUrl();
	}

	@Override
	protected boolean deserialize(DataInput in) throws IOException {
		mLogin = in.readUTF();
		mPassword = in.readUTF();

		int idsSize = in.readInt();
		if (idsSize > 0) {
			mProducts = new HashMap<String, List<Date>>();
			for (int i = 0; i < idsSize; i++) {
				String id = in.readUTF();
				int datesSize = in.readInt();
				List<Date> dates = new ArrayList<Date>();
				for (int j = 0; j < datesSize; j++) {
					dates.add(new Date(in.readLong()));
				}
				mProducts.put(id, dates);
			}
		}
		return true;
	}

	@Override
	public String[] getDocAccessProducts(PdfDocument doc) {
		return new String[] { getExProduct(doc) };
	}

	@Override
	public boolean hasDocAccess(PdfDocument doc) {
		if (mProducts == null) {
			return false;
		}
		// The group's external subscription id is the map key; the release date must equal a
		// stored Date to the millisecond, since contains uses Date.equals.
		String ids = doc.getGroup().getProperties().getExternalAboId();
		if (ids == null) {
			return false;
		}
		List<Date> dates = mProducts.get(ids);
		if (dates == null) {
			return false;
		}
		return dates.contains(doc.getReleaseDateFull());
	}

	@Override
	public long getCheckIntervalMillis() {
		// One minute between checks.
		return 60000L;
	}

	@Override
	protected Date getExpireDate() {
		return null;
	}

	@Override
	protected String getExternalAboUid() {
		return null;
	}

	@Override
	protected Map<String, Date> getSubscriptions() {
		Map<String, Date> subscriptions = new HashMap<String, Date>();
		// Each id maps to its latest date, or to null when none of its dates parsed.
		if (mProducts != null) {
			for (Map.Entry<String, List<Date>> product : mProducts.entrySet())
				subscriptions.put(product.getKey(), product.getValue().isEmpty() ? null : Collections.max(product.getValue()));
		}
		return subscriptions;
	}

	@Override
	public ExternalAbo.EXT_ABO_STATUS resetSessions(String newUserId) {
		return null;
	}

	protected ProductsResponse parseResponse(String response) {
		try {
			ProductsResponse resp = new ProductsResponse(response);
			return resp;
		} catch (Throwable e) {
			return null;
		}
	}

	@Override
	protected EXT_ABO_STATUS performCheck() {
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			HttpHelper.Response<String> resp = new HttpHelper.Response<String>();

			// Missing credentials return INVALID without any network request.
			if (mLogin == null || mPassword == null)
				return EXT_ABO_STATUS.INVALID;

			mShouldReportAboStatus = true;

			params.clear();
			params.put("uuid", Settings.get().getUDID());
			params.put("username", mLogin);
			params.put("password", mPassword);

			P4PHttp.Response httpResp = App.get().p4pHttp().POST(getLoginUrl(), HttpHelper.getHttpClient()).addHeader("source", "Android").postParams(params)
					.execSync();
			// The content and HTTP code are copied only when communication succeeded; otherwise
			// the check ends as FAILED_TO_CHECK.
			resp.setCommStatus(httpResp.commOk());

			if (httpResp.commOk()) {
				resp.setHttpCode(httpResp.code());
				resp.setContent(httpResp.getContentStr());
			}

			String xmlResponse = resp.getContent();
			if (!resp.commStatusOk()) {
				return EXT_ABO_STATUS.FAILED_TO_CHECK;
			}

			ProductsResponse productsResp = parseResponse(xmlResponse);

			List<String[]> products = productsResp.products;

			// A null list means the root element was not products, so the server's message becomes
			// the error; an empty list means the login worked but grants nothing.
			if (products == null) {
				mLastCheckErrorMessage = productsResp.errorMessage;
				return EXT_ABO_STATUS.INVALID;
			} else if (products.isEmpty()) {
				mLastCheckErrorMessage = App.get().getString(R.string.login_no_access);
				return EXT_ABO_STATUS.INVALID;
			}

			// The old map is replaced, not merged; rows with the same id collect their dates in
			// one list, and a date that fails to parse is skipped while its id still gets an
			// entry.
			mProducts = new HashMap<String, List<Date>>();
			for (int i = 0; i < products.size(); i++) {
				String[] product = products.get(i);

				List<Date> dates = mProducts.get(product[0]);
				if (dates == null) {
					dates = new ArrayList<Date>();
					mProducts.put(product[0], dates);
				}
				try {
					dates.add(dateFormat.parse(product[1]));
				} catch (Throwable e) {
				}
			}

			if (mShouldReportAboStatus) {
				ReportAboStatusTask task = new ReportAboStatusTask();
				task.execute(Boolean.TRUE);
			}

			return EXT_ABO_STATUS.VALID;

		} catch (Throwable e) {
			Log.e("ExtAbo", "MOLExtAboLight: performCheck error", e);
			return EXT_ABO_STATUS.FAILED_TO_CHECK;
		}
	}

	@Override
	public void remove() {
		// Reports the subscription as inactive after the base removal.
		super.remove();
		ReportAboStatusTask task = new ReportAboStatusTask();
		task.execute(Boolean.FALSE);
	}

	@Override
	protected boolean serialize(DataOutput out) throws IOException {
		// mLogin
		out.writeUTF(mLogin);
		out.writeUTF(mPassword);

		if (mProducts == null) {
			out.writeInt(0);
		} else {
			// Writes the id count, then per id its name, date count and dates as epoch
			// milliseconds, the layout deserialize reads back.
			out.writeInt(mProducts.keySet().size());
			for (String id : mProducts.keySet()) {
				out.writeUTF(id);
				List<Date> dates = mProducts.get(id);
				out.writeInt(dates.size());
				Iterator<Date> iter = dates.iterator();
				while (iter.hasNext()) {
					Date date = iter.next();
					out.writeLong(date.getTime());
				}
			}
		}
		return true;
	}

	/**
	 * Parsed form of the login reply; the check reads only products and errorMessage, and the
	 * other fields are just reset.
	 */
	static class ProductsResponse {
		String header;
		String detail;
		int code;
		String errorMessage;

		List<String[]> products;

		protected ProductsResponse(String xml) throws IOException, ParserConfigurationException, SAXException {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations where the parser supports it
			try {
				// Parsers that lack this feature throw, which is ignored; entity references are
				// also left unexpanded.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
			}
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = builder.parse(new InputSource(new StringReader(xml)));

			Element root = doc.getDocumentElement();

			header = "";
			code = 0;
			detail = "";
			errorMessage = "";
			// The root name is matched ignoring case, and only id elements whose parent is product
			// count.
			if (root.getNodeName().equalsIgnoreCase("products")) {
				products = new ArrayList<String[]>();
				NodeList idNodes = root.getElementsByTagName("id");
				int n = idNodes.getLength();
				String[] product;
				if (n > 0) {
					for (int i = 0; i < n; i++) {
						Element idNode = (Element) idNodes.item(i);
						if (idNode.getParentNode().getNodeName().equals("product")) {
							String value = idNode.getTextContent();
							// remove dates from id
							product = new String[2];
							// The last eight characters are the date and the one before them is
							// dropped as a separator: NEWS_ plus eight digits (13 characters)
							// yields id NEWS. An id shorter than nine characters throws, which
							// parseResponse turns into null.
							product[0] = value.substring(0, value.length() - 9);
							product[1] = value.substring(value.length() - 8);
							products.add(product);
						}
					}
				}
			} else {
				// Any other root leaves products null and takes the text of the first message
				// element below it, or keeps the empty message.
				NodeList messageNodes = root.getElementsByTagName("message");
				if (messageNodes.getLength() > 0) {
					Element messageNode = (Element) messageNodes.item(0);
					errorMessage = messageNode.getTextContent();
				}
			}
		}
	}

	/**
	 * Reports the subscription state on a background thread; the Boolean argument is true after a
	 * check and false after removal.
	 */
	class ReportAboStatusTask extends AsyncTask<Boolean, Void, Boolean> {

		protected Boolean reportStatus(Boolean... params) {
			try {
				boolean active = params[0];
				PdfGroup group = BaseApp.get().regionModel().getSelectedRegionPdfGroup();
				// The product name is MOL_, the app prefix, an underscore, the selected region
				// group's name and _Abo, reported for that group's id; failures are only printed
				// and the result is always false.
				String product = String.format("MOL_%1$s_%2$s_Abo", BaseApp.get().getAppPreffix(), group.getName());
				ExternalAbo.reportAboStatusToP4P(new int[] { group.getGroupId() }, product, active);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return false;
		}

		protected void onResult(Boolean result) {

		}

		protected Boolean doInBackground(Boolean... params) {
			return reportStatus(params);
		}

		protected void onPostExecute(Boolean result) {
			onResult(result);
		}
	}
}
