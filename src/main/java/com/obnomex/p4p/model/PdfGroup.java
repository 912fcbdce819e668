package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pdf place (publication / regional edition) of the places JSON with its issues and products.
 */
public class PdfGroup {

	protected int mId;
	protected String mName;
	protected String mFullName;
	protected String mShortName;
	protected PdfGroupProperties mProperties;
	protected String mAvTemplateUrl;
	protected Date mAvTemplateModified;

	protected PdfGroup mParent;
	protected List<PdfGroup> mSubGroups;
	protected List<PdfDocument> mDocuments;
	protected List<AboProduct> mProducts;

	/**
	 * Shallow copy: parent, sub groups, documents and products are shared.
	 */
	protected PdfGroup(PdfGroup aOther) {
		mId = aOther.mId;
		mName = aOther.mName;
		mFullName = aOther.mFullName;
		mShortName = aOther.mShortName;
		mProperties = aOther.mProperties;
		mAvTemplateUrl = aOther.mAvTemplateUrl;
		mAvTemplateModified = aOther.mAvTemplateModified;
		mParent = aOther.mParent;
		mSubGroups = aOther.mSubGroups;
		mDocuments = aOther.mDocuments;
		mProducts = aOther.mProducts;
	}

	PdfGroup(JSONObject json, PdfGroup parent) throws JSONException {
		mParent = parent;
		mId = json.getInt("id");
		mName = json.getString("name");
		mFullName = json.optString("fullName", mName);
		mShortName = json.optString("shortName", null);
		JSONObject props = json.optJSONObject("properties");
		// Missing properties are parsed from an empty object, so mProperties is never null.
		mProperties = PdfGroupProperties.fromJSON(props == null ? new JSONObject() : props);

		mAvTemplateUrl = json.optString("avTemplateUrl", null);
		mAvTemplateModified = null;
		String modified = json.optString("avTemplateModified", null);
		if (modified != null) {
			try {
				mAvTemplateModified = new SimpleDateFormat(C.PRIMARY_DATE_FORMAT).parse(modified);
			} catch (Throwable t) {
				// no valid template date: template not used
			}
		}

		// products first: documents fall back to the single purchase product of their group
		mProducts = new ArrayList<AboProduct>();
		JSONArray products = json.optJSONArray("products");
		if (products != null) {
			for (int i = 0; i < products.length(); i++) {
				try {
					mProducts.add(AboProduct.fromJSON(products.getJSONObject(i), this));
				} catch (Throwable t) {
					// invalid product entry
				}
			}
		}

		mDocuments = new ArrayList<PdfDocument>();
		JSONArray docs = json.optJSONArray("pdfDocuments");
		if (docs != null) {
			for (int i = 0; i < docs.length(); i++) {
				// A bad document entry fails the whole group, unlike a bad product entry.
				mDocuments.add(new PdfDocument(docs.getJSONObject(i), this));
			}
		}
		// Newest first. getLatestDoc relies on this order.
		Collections.sort(mDocuments, PdfDocument.RELEASE_DATE_COMPARATOR);

		mSubGroups = new ArrayList<PdfGroup>();
		JSONArray subs = json.optJSONArray("subPdfPlaces");
		if (subs != null) {
			for (int i = 0; i < subs.length(); i++) {
				// Sub groups get this group as parent. getParentGroupOrSelf goes up one level
				// only.
				mSubGroups.add(new PdfGroup(subs.getJSONObject(i), this));
			}
		}
	}

	public int getGroupId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getFullName() {
		return mFullName;
	}

	/**
	 * @return the short name, used as region code of regional editions
	 */
	public String getShortName() {
		return mShortName;
	}

	public PdfGroupProperties getProperties() {
		return mProperties;
	}

	public String getAvTemplateUrl() {
		return mAvTemplateUrl;
	}

	public Date getAvTemplateModified() {
		return mAvTemplateModified;
	}

	public List<PdfGroup> getSubGroups() {
		return mSubGroups;
	}

	public PdfGroup getParentGroupOrSelf() {
		return mParent == null ? this : mParent;
	}

	public int getParentGroupIdOrSelfId() {
		return getParentGroupOrSelf().getGroupId();
	}

	///////////////////////////////  documents

	/**
	 * @return the issues, newest first
	 */
	public List<PdfDocument> getDocuments() {
		return mDocuments;
	}

	public PdfDocument getLatestDoc() {
		return mDocuments.isEmpty() ? null : mDocuments.get(0);
	}

	public PdfDocument getDocumentById(int id) {
		for (PdfDocument doc : mDocuments) {
			if (doc.getId() == id)
				return doc;
		}
		return null;
	}

	/**
	 * @return the issue released on the day of the given date, or null
	 */
	public PdfDocument getDocumentByDate(Date date) {
		if (date == null)
			return null;
		// Day key in the default time zone, so times on the same day match.
		long day = dayOf(date);
		for (PdfDocument doc : mDocuments) {
			if (dayOf(doc.getReleaseDateFull()) == day)
				return doc;
		}
		return null;
	}

	/**
	 * @return the issue released on the day of the given date, else the first one released after it, or null
	 */
	public PdfDocument getDocumentByDateOrClosestAfter(Date date) {
		if (date == null)
			return null;
		long day = dayOf(date);
		PdfDocument closest = null;
		for (PdfDocument doc : mDocuments) {
			long docDay = dayOf(doc.getReleaseDateFull());
			if (docDay == day)
				return doc;
			// Keeps the earliest issue released after the day.
			if (docDay > day && (closest == null || doc.getReleaseDateFull().before(closest.getReleaseDateFull())))
				closest = doc;
		}
		return closest;
	}

	private static long dayOf(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Day of year stays below 1000, so keys keep date order, e.g. year 2010, day 45 gives
		// 2010045.
		return c.get(Calendar.YEAR) * 1000L + c.get(Calendar.DAY_OF_YEAR);
	}

	///////////////////////////////  products

	public AboProduct getProductById(String productId) {
		for (AboProduct p : mProducts) {
			if (p.getProductId().equals(productId))
				return p;
		}
		return null;
	}

	public boolean hasProduct(String productId) {
		return getProductById(productId) != null;
	}

	/**
	 * @return the single issue product of the group (same for every issue), or null
	 */
	public AboProduct getSinglePurchaseProduct() {
		for (AboProduct p : mProducts) {
			if (p.getType() == AboProduct.TYPE.SINGLE_PURCHASE && !p.isFreeIssueProduct())
				return p;
		}
		return null;
	}

	/**
	 * With onlyAvailable false, the first probe abo is returned even when it is not available.
	 */
	public AboProduct getProbeAboProduct(boolean onlyAvailable) {
		for (AboProduct p : mProducts) {
			if (p.getType() == AboProduct.TYPE.PROBE_ABO && (!onlyAvailable || p.isAvailable()))
				return p;
		}
		return null;
	}

	/**
	 * @return the issue whose single purchase product is the given product, or null
	 */
	public PdfDocument getDocumentWithSinglePurchaseProduct(AboProduct product) {
		for (PdfDocument doc : mDocuments) {
			AboProduct p = doc.getSinglePurchaseProduct();
			// An issue without its own product falls back to the parent group's product. That
			// product then matches the newest such issue.
			if (p != null && p.getProductId().equals(product.getProductId()))
				return doc;
		}
		return null;
	}

	/**
	 * @return the issue a product buys: its own issue for single purchases, null for subscriptions
	 */
	public PdfDocument getDocumentForProduct(AboProduct product) {
		if (product == null)
			return null;
		// A product tied to one issue buys that issue.
		if (product.getDocument() != null)
			return product.getDocument();
		if (product.getType() == AboProduct.TYPE.SINGLE_PURCHASE)
			return getDocumentWithSinglePurchaseProduct(product);
		return null;
	}

	/**
	 * finds a product of the issues of this group
	 */
	AboProduct findDocumentProduct(String productId) {
		for (PdfDocument doc : mDocuments) {
			for (AboProduct p : doc.getProducts()) {
				if (p.getProductId().equals(productId))
					return p;
			}
		}
		return null;
	}

	///////////////////////////////

	public static ArrayList<Integer> convertToIdsArrayList(List<PdfGroup> groups) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		if (groups != null) {
			for (PdfGroup g : groups) {
				ids.add(g.getGroupId());
			}
		}
		return ids;
	}

	/**
	 * @return the groups of the current pdf places with the given ids (unknown ids are left out)
	 */
	public static List<PdfGroup> convertFromIdsArrayList(ArrayList<Integer> ids) {
		List<PdfGroup> groups = new ArrayList<PdfGroup>();
		AppState state = App.get().getState();
		if (ids == null || state == null || state.getPdfPlaces() == null)
			return groups;
		for (Integer id : ids) {
			PdfGroup g = state.getPdfPlaces().findGroupById(id);
			if (g != null)
				groups.add(g);
		}
		return groups;
	}

	public static final Comparator<PdfGroup> NAME_AZ_COMPARATOR = new Comparator<PdfGroup>() {
		@Override
		public int compare(PdfGroup lhs, PdfGroup rhs) {
			// Compares by the default locale's collation, with a Collator fetched on each compare.
			return Collator.getInstance().compare(lhs.getName(), rhs.getName());
		}
	};

	@Override
	public String toString() {
		return "PdfGroup{" + mId + ", " + mName + "}";
	}
}
