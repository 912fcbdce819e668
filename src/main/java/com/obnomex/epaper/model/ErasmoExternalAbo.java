/*
 * Keeps a user-name and password subscription of the abo server. performCheck posts the
 * credentials, stores the returned token, expire date and validity periods per product, and maps
 * the answer to VALID, INVALID or FAILED_TO_CHECK. hasDocAccess grants a document when the
 * externalAboId of its group has a period that covers its release date. check and remove report
 * the abo of the subscribed groups as active or inactive in the background, and logout also
 * revokes the token on a background thread. After a session-limit refusal mAccessToken holds the
 * temporary token that resetSessions needs. serialize and deserialize write and read the fields in
 * one fixed order, so both must change together.
 */
package com.obnomex.epaper.model;

import android.util.Log;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * External subscription of the Erasmo abo server: login with user name and password.
 * The server allows a limited number of sessions per user; when the limit is reached the
 * login is refused, and the other sessions may be reset with the temporary token of the reply.
 *
 * POST {extAboBaseUrl}/login (username, password, client_id, udid):
 *   {"status":"ok","accessToken":"..","expires":"yyyy-MM-dd HH:mm:ss","subscriptions":[{"product":"..","validFrom":"yyyy-MM-dd","validTo":"yyyy-MM-dd"}]}
 *   {"status":"error","error":"session_limit","resetPossible":true,"tempToken":"..","message":".."}
 *   {"status":"error","error":"invalid_credentials","message":".."}
 * POST {extAboBaseUrl}/sessions/reset (token, client_id, udid): {"status":"ok"}
 * POST {extAboBaseUrl}/logout (token, client_id, udid)
 */
public class ErasmoExternalAbo extends BaseExternalAbo {

	protected static final String LOGIN_PATH = "/login";
	protected static final String RESET_SESSIONS_PATH = "/sessions/reset";
	protected static final String LOGOUT_PATH = "/logout";
	protected static final String ERROR_SESSION_LIMIT = "session_limit";
	/**
	 * Prefix of the product names returned by getDocAccessProducts, followed by the externalAboId.
	 */
	private static final String DOC_ACCESS_PRODUCT_PREFFIX = "ErasmoAbo.";
	/**
	 * Abo type sent along with the status report of the groups.
	 */
	private static final String ABO_TYPE = "ErasmoAbo";

	protected String mLogin;
	protected String mPassword;
	// session token; the temporary token for the session reset when the session limit is reached
	protected String mAccessToken;
	/**
	 * Null when the server gave no expire date or one that does not parse.
	 */
	protected Date mExpireDate;
	// externalAboId of the pdf group -> periods {validFrom, validTo}
	protected Map<String, List<Date[]>> mSubscriptions;
	/**
	 * Also true after a session-limit refusal; see areCredentialsValid.
	 */
	protected boolean mCredentialsValid = false;
	protected boolean mCanResetSessions = false;

	public ErasmoExternalAbo() {
		super();
	}

	public ErasmoExternalAbo(String login, String password) {
		super(login, password);
		mLogin = login;
		mPassword = password;
	}

	protected String getBaseUrl() {
		return BaseApp.get().getExtAboBaseUrl();
	}

	/**
	 * true if the server accepted the credentials; after an INVALID check this means
	 * the login was refused because of the session limit
	 */
	public boolean areCredentialsValid() {
		return mCredentialsValid;
	}

	/**
	 * true if the session limit was reached and the other sessions can be reset (see ResetExternalAboTask)
	 */
	public boolean canResetSessions() {
		return mCanResetSessions;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	/**
	 * ends the session on the server and forgets the subscription (remove())
	 */
	public void logout() {
		// The token is copied because the field is cleared below and the thread still needs it.
		final String token = mAccessToken;
		// remove() runs before mSubscriptions is cleared, because its status report needs the
		// subscriptions; clearing them first would report nothing.
		remove();
		mAccessToken = null;
		mSubscriptions = null;
		mCredentialsValid = false;
		mCanResetSessions = false;
		if (token != null) {
			// The network call runs off the caller's thread; a failure is only logged.
			new Thread(new Runnable() {
				@Override
				public void run() {
					revokeToken(token);
				}
			}).start();
		}
	}

	protected void revokeToken(String token) {
		try {
			Map<String, String> params = newParams();
			params.put("token", token);
			App.get().p4pHttp().POST(getBaseUrl() + LOGOUT_PATH).postParams(params).execSync();
		} catch (Throwable e) {
			Log.e("ExtAbo", "Erasmo: logout error", e);
		}
	}

	/**
	 * A fresh map for each request; client_id and udid are left out when they are null.
	 */
	protected Map<String, String> newParams() {
		Map<String, String> params = new HashMap<String, String>();
		String clientId = BaseApp.get().getExtAboClientId();
		if (clientId != null) {
			params.put("client_id", clientId);
		}
		String udid = Settings.get().getUDID();
		if (udid != null) {
			params.put("udid", udid);
		}
		return params;
	}

	@Override
	protected EXT_ABO_STATUS performCheck() {
		// An abo from the no-argument constructor that was never deserialized has no credentials
		// and checks as INVALID.
		if (mLogin == null || mPassword == null) {
			return EXT_ABO_STATUS.INVALID;
		}
		try {
			Map<String, String> params = newParams();
			params.put("username", mLogin);
			params.put("password", mPassword);
			P4PHttp.Response resp = App.get().p4pHttp().POST(getBaseUrl() + LOGIN_PATH).postParams(params).execSync();
			// A network failure or an empty body gives FAILED_TO_CHECK and leaves the previous
			// flags, token and message unchanged.
			if (resp == null || !resp.commOk() || resp.getContentStr() == null) {
				return EXT_ABO_STATUS.FAILED_TO_CHECK;
			}
			JSONObject json = new JSONObject(resp.getContentStr());

			// Reset only once a reply body exists, so each parsed answer starts from a clean
			// state.
			mCredentialsValid = false;
			mCanResetSessions = false;
			mLastCheckErrorMessage = null;

			// Any other status, a missing one included, is handled as a refusal.
			if (json.optString("status").equalsIgnoreCase("ok")) {
				mAccessToken = json.optString("accessToken", null);
				mExpireDate = parseDate(json.optString("expires", null), "yyyy-MM-dd HH:mm:ss");
				EXT_ABO_STATUS status = processSubscriptions(json.optJSONArray("subscriptions"));
				// An ok answer without a usable subscription yields INVALID with the credentials
				// counted as not valid.
				mCredentialsValid = (status == EXT_ABO_STATUS.VALID);
				return status;
			}

			// On the session limit the credentials count as valid and the temporary token replaces
			// the access token, ready for resetSessions.
			if (ERROR_SESSION_LIMIT.equalsIgnoreCase(json.optString("error"))) {
				mCredentialsValid = true;
				mCanResetSessions = json.optBoolean("resetPossible", false);
				mAccessToken = json.optString("tempToken", null);
			}
			String message = json.optString("message", "");
			// An empty message is stored as null.
			mLastCheckErrorMessage = message.length() > 0 ? message : null;
			return EXT_ABO_STATUS.INVALID;
		} catch (Throwable e) {
			Log.e("ExtAbo", "Erasmo: performCheck error", e);
			return EXT_ABO_STATUS.FAILED_TO_CHECK;
		}
	}

	/**
	 * A valid check tells the payment server that the abo of the subscribed pdf places is active (as MOLSimpleExternalAbo does)
	 */
	@Override
	public EXT_ABO_STATUS check() {
		EXT_ABO_STATUS status = super.check();
		// The active state is reported after each VALID check.
		if (status == EXT_ABO_STATUS.VALID) {
			reportAboStatus(true);
		}
		return status;
	}

	@Override
	public void remove() {
		super.remove();
		reportAboStatus(false);
	}

	/**
	 * reports the status of the abo of the subscribed pdf places to the payment server, in the background
	 */
	private void reportAboStatus(final boolean active) {
		// Nothing is reported before a first check has filled the subscriptions or while the app
		// has no state.
		if (mSubscriptions == null || App.get().getState() == null) {
			return;
		}
		// The ids are collected on the caller's thread, from the groups whose externalAboId is a
		// subscribed product; only the send runs in the background.
		final int[] groupIds = App.get().getState().getPdfPlaces().getGroups().stream()
				.filter(group -> group.getProperties() != null && mSubscriptions.containsKey(group.getProperties().getExternalAboId()))
				.mapToInt(PdfGroup::getGroupId).toArray();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ExternalAbo.reportAboStatusToP4P(groupIds, ABO_TYPE, active);
			}
		}).start();
	}

	/**
	 * resets all other sessions of the user
	 * @param token the temporary token of the refused login (getAccessToken())
	 */
	@Override
	public EXT_ABO_STATUS resetSessions(String token) {
		// The token must be the temporary token from the session-limit answer.
		if (token == null) {
			return EXT_ABO_STATUS.INVALID;
		}
		try {
			Map<String, String> params = newParams();
			params.put("token", token);
			P4PHttp.Response resp = App.get().p4pHttp().POST(getBaseUrl() + RESET_SESSIONS_PATH).postParams(params).execSync();
			if (resp == null || !resp.commOk() || resp.getContentStr() == null) {
				return EXT_ABO_STATUS.FAILED_TO_CHECK;
			}
			JSONObject json = new JSONObject(resp.getContentStr());
			// VALID here means only that the server accepted the reset; no field of this abo
			// changes.
			if (json.optString("status").equalsIgnoreCase("ok")) {
				return EXT_ABO_STATUS.VALID;
			}
			String message = json.optString("message", "");
			mLastCheckErrorMessage = message.length() > 0 ? message : null;
			return EXT_ABO_STATUS.INVALID;
		} catch (Throwable e) {
			Log.e("ExtAbo", "Erasmo: resetSessions error", e);
			return EXT_ABO_STATUS.FAILED_TO_CHECK;
		}
	}

	/**
	 * reads [{product, validFrom, validTo}]
	 */
	protected EXT_ABO_STATUS processSubscriptions(JSONArray subscriptions) {
		// Entries without a product are skipped; a product listed twice gets two periods in one
		// list, and a missing or unparsable date becomes null, an open end.
		Map<String, List<Date[]>> result = new HashMap<String, List<Date[]>>();
		if (subscriptions != null) {
			for (int i = 0; i < subscriptions.length(); i++) {
				JSONObject sub = subscriptions.optJSONObject(i);
				if (sub == null || sub.optString("product", "").length() == 0) {
					continue;
				}
				String product = sub.optString("product");
				Date[] period = new Date[] {
						parseDate(sub.optString("validFrom", null), "yyyy-MM-dd"),
						parseDate(sub.optString("validTo", null), "yyyy-MM-dd") };
				List<Date[]> periods = result.get(product);
				if (periods == null) {
					periods = new ArrayList<Date[]>();
					result.put(product, periods);
				}
				periods.add(period);
			}
		}
		// Replaced even when the result is empty, so earlier subscriptions are dropped.
		mSubscriptions = result;
		if (result.isEmpty()) {
			// An answer without any subscription is refused with the no-access message.
			mLastCheckErrorMessage = App.get().getString(R.string.login_no_access);
			return EXT_ABO_STATUS.INVALID;
		}
		return EXT_ABO_STATUS.VALID;
	}

	protected static Date parseDate(String value, String format) {
		if (value == null || value.length() == 0) {
			return null;
		}
		try {
			// Each call makes its own formatter, because a SimpleDateFormat must not be shared
			// between threads; parsing uses the device's time zone.
			return new SimpleDateFormat(format, Locale.GERMANY).parse(value);
		} catch (Throwable e) {
			return null;
		}
	}

	private String getSubscriptionId(PdfDocument doc) {
		if (doc == null || doc.getGroup() == null || doc.getGroup().getProperties() == null) {
			return null;
		}
		return doc.getGroup().getProperties().getExternalAboId();
	}

	@Override
	public boolean hasDocAccess(PdfDocument doc) {
		if (mSubscriptions == null) {
			return false;
		}
		String id = getSubscriptionId(doc);
		// Documents without a group id or a release date are never accessible.
		if (id == null || doc.getReleaseDateFull() == null) {
			return false;
		}
		List<Date[]> periods = mSubscriptions.get(id);
		if (periods == null) {
			return false;
		}
		Date release = doc.getReleaseDateFull();
		for (Date[] period : periods) {
			// A null start means the period is open at the start.
			if (period[0] != null && release.before(period[0])) {
				continue;
			}
			if (period[1] != null) {
				Calendar end = Calendar.getInstance();
				end.setTime(period[1]);
				// validTo is parsed as midnight at the start of its day; adding one day makes the
				// whole last day count, so for day D the end becomes D+1 00:00, a release at D
				// 18:00 passes and one at D+1 06:00 does not.
				end.add(Calendar.DAY_OF_YEAR, 1);
				if (!release.before(end.getTime())) {
					continue;
				}
			}
			// The first covering period is enough; periods may overlap.
			return true;
		}
		return false;
	}

	@Override
	public String[] getDocAccessProducts(PdfDocument doc) {
		if (hasDocAccess(doc)) {
			return new String[] { DOC_ACCESS_PRODUCT_PREFFIX + getSubscriptionId(doc) };
		}
		return new String[0];
	}

	@Override
	public long getCheckIntervalMillis() {
		// One hour: 60 × 60 × 1000 = 3,600,000 ms.
		return 60L * 60L * 1000L;
	}

	@Override
	protected Date getExpireDate() {
		return mExpireDate;
	}

	@Override
	protected String getExternalAboUid() {
		// The user name serves as the abo's uid.
		return mLogin;
	}

	@Override
	protected Map<String, Date> getSubscriptions() {
		// Each product's periods collapse to their latest validTo; periods ending in March and in
		// June give June, and a product whose periods all lack an end maps to null.
		Map<String, Date> subscriptions = new HashMap<String, Date>();
		if (mSubscriptions != null) {
			for (Map.Entry<String, List<Date[]>> e : mSubscriptions.entrySet()) {
				Date end = null;
				for (Date[] period : e.getValue()) {
					if (period[1] != null && (end == null || period[1].after(end))) {
						end = period[1];
					}
				}
				subscriptions.put(e.getKey(), end);
			}
		}
		return subscriptions;
	}

	protected static void writeString(DataOutput out, String value) throws IOException {
		// A presence flag goes before the value, because writeUTF cannot take null.
		out.writeBoolean(value != null);
		if (value != null) {
			out.writeUTF(value);
		}
	}

	protected static String readString(DataInput in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	@Override
	protected boolean serialize(DataOutput out) throws IOException {
		writeString(out, mLogin);
		writeString(out, mPassword);
		writeString(out, mAccessToken);
		// 0 stands for null, so a date of exactly the epoch would read back as null.
		out.writeLong(mExpireDate == null ? 0L : mExpireDate.getTime());

		// Layout: the product count, then for each product its key, its period count and one pair
		// of longs per period, with 0 for a missing date.
		if (mSubscriptions == null) {
			out.writeInt(0);
		} else {
			out.writeInt(mSubscriptions.size());
			for (Map.Entry<String, List<Date[]>> e : mSubscriptions.entrySet()) {
				out.writeUTF(e.getKey());
				out.writeInt(e.getValue().size());
				for (Date[] period : e.getValue()) {
					out.writeLong(period[0] == null ? 0L : period[0].getTime());
					out.writeLong(period[1] == null ? 0L : period[1].getTime());
				}
			}
		}
		return true;
	}

	@Override
	protected boolean deserialize(DataInput in) throws IOException {
		mLogin = readString(in);
		mPassword = readString(in);
		mAccessToken = readString(in);
		long expires = in.readLong();
		mExpireDate = expires == 0L ? null : new Date(expires);

		int size = in.readInt();
		mSubscriptions = new HashMap<String, List<Date[]>>();
		for (int i = 0; i < size; i++) {
			String id = in.readUTF();
			int periodsSize = in.readInt();
			List<Date[]> periods = new ArrayList<Date[]>();
			for (int j = 0; j < periodsSize; j++) {
				long from = in.readLong();
				long to = in.readLong();
				periods.add(new Date[] { from == 0L ? null : new Date(from), to == 0L ? null : new Date(to) });
			}
			mSubscriptions.put(id, periods);
		}
		// A restored abo counts its credentials as valid when it has stored subscriptions; the
		// reset flag is not stored and stays false.
		mCredentialsValid = !mSubscriptions.isEmpty();
		return true;
	}
}
