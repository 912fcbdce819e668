/*
 * Turns a company configuration in JSON into one object that holds service URLs, modification
 * timestamps, flags, key/value parameters and per-country source URLs. The public parse overloads
 * take either a single object or a JSON array searched by company id or app id. Each of them ends
 * in the private parse, which reads every field from the object and turns "yyyy-MM-dd HH:mm:ss"
 * timestamps into Date values, using the epoch when a timestamp is missing or malformed. Required
 * keys are read with getString or getInt, so if one is missing the whole parse fails with
 * JSONException. Optional keys use has or opt calls with defaults. The result is then read through
 * plain getters, and the raw JSON text is kept for getUnparsedData and toString.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;

import java.io.DataInput;
import java.io.DataOutput;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared cacheable through P4PCache.P4PCacheable; canBeSavedToCache reports mCanBeSavedToCache,
 * and the shown code assigns that flag only in the constructor.
 */
public class MainJSON implements P4PCache.P4PCacheable {

	public static final String DBG_TAG = "MainJSON";

	private static final String UTF_8 = "utf-8";

	private static final int P4P_CACHE_VERSION = 1;

	private String mAdvertisementsJSON;
	private String mAdvertisementsJSONUpdate;

	private Date mAdvertisementsJSONUpdateDate;

	private String mAppId;

	private String mCategoriesJSON;
	private String mCategoriesJSONUpdate;

	private Date mCategoriesJSONUpdateDate;

	private String mPdfCategoriesJSON;
	private String mPdfCategoriesJSONUpdate;

	private Date mPdfCategoriesJSONUpdateDate;

	private String mAvCategoriesJSONUpdate;
	private Date mAvCategoriesJSONUpdateDate;

	private int mCompanyId;

	private String mCompanyName;

	private String mCouponCheck;

	private String mCrashreportURL;

	private String mGetAppIdUrl;

	private String mMinVersion;

	private String mPaymentsBuy;

	private String mPaymentsList;

	private String mPaymentsProbeAbo;

	private String mPdfPlacesJSONUpdate;

	private Date mPdfPlacesJSONUpdateDate;

	private String mProductsJSON;

	private String mProductsJSONUpdate;

	private Date mProductsJSONUpdateDate;

	private String mBundlesJSON;

	private String mBundlesJSONUpdate;

	private Date mBundlesJSONUpdateDate;

	private String mPubPdfPlacesJSON;

	private String mPubPdfPlacesJSONZIP;

	private String mTestPdfPlacesJSON;

	private String mTestPdfPlacesJSONZIP;

	private String mPushServerUrl;

	private boolean mRatePopup;

	private String mRegisterDeviceUrl;

	private int mRenderTimeout;

	private int mTopTitleLimit;

	private String mUnregisterDeviceUrl;

	private String mUpdateText;

	private String mImpressumUrl;
	private String mImpressumModified;

	private String mDataPrivacyUrl;
	private String mDataPrivacyModified;

	private HashMap<String, CountryPdfPlaceJSON> mCountryPdfPlaces;
	private JSONObject mFilesHtmlParams;

	private String mSetResetFlagUrl;
	private String mResetAppIdUrl;

	private String mJTSVAboServerUrl;

	private HashMap<String, String> mParameters = null;

	private boolean mInAppMsg;

    private String mP4PLifeApiUrl;
	private String mMinAndroidAppVersion;
    private String mCalculatedAndroidCS1;

	private String mMinKindleAppVersion;

	private String mMinBlackBerryAppVersion;

	private String mAppStoreLink;

	private String mAndroidStoreLink;

	private String mKindleStoreLink;

	private String mBlackBerryStoreLink;

	private String mAppSettingsJsonStr;

	private P4PAppSettings mAppSettings;

	private HashMap<String, String> mFeedbackEmail;

	/**
	 * A formatter for each instance, using the server's timestamp pattern. FileHTML reaches it
	 * through getDateFormat, while the static parse builds its own local formatter with the same
	 * pattern.
	 */
	private SimpleDateFormat sdf;

	private String mAndroidPricesCsvModified;

	private String mAndroidPricesCsvUrl;
	private String externalAboServerUrl;

    /**
     * Replaces a null value with the epoch on first read, so callers comparing against it never
     * get null. Passing null to the setter brings this default back on the next read.
     */
    public Date getServerLastModified() {
        if(mServerLastModified==null) mServerLastModified = new Date(0);
        return mServerLastModified;
    }


    public void setServerLastModified(Date serverLastModified) {
        mServerLastModified = serverLastModified;
    }

    private Date mServerLastModified;

	private HelloMessage mHelloMessage;

	private List<FileHTML> mFilesHtml;

	private String downloadsReportUrl;

	private String mAvHtmlTemplateModified;

	private long mAvHtmlTemplateModifiedTimestamp;

	private String mAvHtmlTemplateZipUrl;

	private boolean mProbeAboOncePerApp;

	private String mPdfOpenStatisticsUrl;

    private String mRichmediaIconsZipModified;
    private String mRichMediaIconsZipUrl;

    private String mAkamaiUrl;

    /**
     * Builds a new formatter on each call. Text that does not match the pattern leaves the result
     * at Date(0) rather than throwing.
     */
    public Date getAndroidPricesCsvModifiedAsDate(){

        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date out = new Date(0);
        try {
            out = d.parse(mAndroidPricesCsvModified);

        } catch (java.text.ParseException e) {
            // unparsable date: fall back to the epoch
        }

        return out;

    }

    /**
     * One entry of the "filesHTML" object. The entry's key becomes name, "url" may be null, and
     * "modified" is parsed with the owning object's formatter, which is why this is an inner class
     * that needs an outer MainJSON instance. A missing or malformed "modified" makes the
     * constructor throw.
     */
    public class FileHTML	{
		public final String name;
		public final String url;
		public final Date	modified;

		public FileHTML(String name, JSONObject p)	throws ParseException{
			this.name = name;
			this.url = p.optString("url",null);
			this.modified = MainJSON.getDateFormat(MainJSON.this).parse(p.optString("modified",null));
		}
	}

    /**
     * Source URLs for one key of "countryPdfPlaceJSON". Values are written through the
     * package-visible static setters called from parse and read through the public getters.
     */
    public class CountryPdfPlaceJSON {

        private String mAdvertisementsJSON;
        private String mAvCategoriesJSON;
        private String mCategoriesJSON;
        private String mPdfCategoriesJSON;
        private String mPubPdfPlacesJSON;
        private String mPubPdfPlacesJSONZIP;
        private String mTestPdfPlacesJSON;
        private String mTestPdfPlacesJSONZIP;

        static void setAdvertisementsJSON(CountryPdfPlaceJSON pdfPlace,
                                          String advertisementsJSON) {
            pdfPlace.mAdvertisementsJSON = advertisementsJSON;
        }

        static void setAvCategoriesJSON(CountryPdfPlaceJSON pdfPlace, String avCategoriesJSON) {
            pdfPlace.mAvCategoriesJSON = avCategoriesJSON;
        }

        static void setCategoriesJSON(CountryPdfPlaceJSON pdfPlace,
                                      String mCategoriesJSON) {
            pdfPlace.mCategoriesJSON = mCategoriesJSON;
        }

        static void setPdfCategoriesJSON(CountryPdfPlaceJSON pdfPlace,
                                         String mPdfCategoriesJSON) {
            pdfPlace.mPdfCategoriesJSON = mPdfCategoriesJSON;
        }

        static void setPubPdfPlacesJSON(CountryPdfPlaceJSON pdfPlace,
                                        String pubPdfPlacesJSON) {
            pdfPlace.mPubPdfPlacesJSON = pubPdfPlacesJSON;
        }

        static void setPubPdfPlacesJSONZIP(CountryPdfPlaceJSON pdfPlace,
                                           String pubPdfPlacesJSONZIP) {
            pdfPlace.mPubPdfPlacesJSONZIP = pubPdfPlacesJSONZIP;
        }

        public String getUrlAdvertisementsJSON() {
            return this.mAdvertisementsJSON;
        }

        public String getUrlAvCategoriesJSON() {
            return mAvCategoriesJSON;
        }

        public String getUrlCategoriesJSON() {
            return this.mCategoriesJSON;
        }

        public String getUrlPdfCategoriesJSON() {
            return this.mPdfCategoriesJSON;
        }

        public String getUrlPubPdfPlacesJSON() {
            return this.mPubPdfPlacesJSON;
        }

        public String getUrlPubPdfPlacesJSONZIP() {
            return this.mPubPdfPlacesJSONZIP;
        }

        public String getUrlTestPdfPlacesJSON() {
            return this.mTestPdfPlacesJSON;
        }

        public String getUrlTestPdfPlacesJSONZIP() {
            return this.mTestPdfPlacesJSONZIP;
        }

    }


	/**
	 * Only sets defaults. mCountryPdfPlaces, mParameters and mFeedbackEmail stay null here and are
	 * created by parse, so the getters that use those maps need an object returned by parse.
	 */
	public MainJSON() {
		this.sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mImpressumUrl = null;
		mImpressumModified = null;
		mDataPrivacyUrl = null;
		mDataPrivacyModified = null;
		this.mParameters = null;
		this.externalAboServerUrl = null;
		this.downloadsReportUrl = null;
		mAvHtmlTemplateModifiedTimestamp = 0;
		mProbeAboOncePerApp = false;
		mCanBeSavedToCache = true;
	}

	/**
	 * Parses only the first array entry whose "companyId" equals the argument and returns null if
	 * none matches. The entry is serialized again with toString, so getUnparsedData returns that
	 * single object, not the whole array.
	 */
	public static MainJSON parse(String companyjson, int companyId)
            throws JSONException {
		JSONArray comps = new JSONArray(companyjson);
        for (int i = 0; i < comps.length(); i++) {
            JSONObject compObj = comps.getJSONObject(i);
            // Every entry checked must carry an integer "companyId"; otherwise JSONException ends
            // the search before later entries are tried.
            int companyID = compObj.getInt("companyId");
			if (companyID == companyId) {
				MainJSON comp = parse(compObj, compObj.toString());
				return comp;
			}
		}

		return null;
	}

	/**
	 * Finds the company entry whose appId matches.
	 */
	public static MainJSON parse(String companyjson, String appId)
			throws JSONException {

		JSONArray comps = new JSONArray(companyjson);

		for (int i = 0; i < comps.length(); i++) {
			JSONObject mainJSON = comps.getJSONObject(i);

			// Entries without "appId" are skipped instead of failing, unlike the companyId
			// overload. The comparison is exact and case-sensitive, and the first match wins.
			if (mainJSON.has("appId") && mainJSON.getString("appId").equals(appId)) {
				MainJSON comp = parse(mainJSON, mainJSON.toString());
				return comp;
			}
		}
		return null;
	}

	/**
	 * Keeps the caller's text exactly as given as the raw data, with no serializing round trip.
	 */
	public static MainJSON parse(String json) throws JSONException {
		JSONObject mainJSON = new JSONObject(json);
		return parse(mainJSON, json);
	}

	@SuppressWarnings("unchecked")
	private static MainJSON parse(JSONObject mainJSON, String rawJsonData)
            throws JSONException {

		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		MainJSON mainJSONObj = new MainJSON();

		// Kept so that toString and getUnparsedData can return the source text later.
		mainJSONObj.mCompanyJsonDataStr = rawJsonData;

		mainJSONObj.mCountryPdfPlaces = new HashMap<String, CountryPdfPlaceJSON>();

		// BEGIN MAIN JSON FILE

		mainJSONObj.mAdvertisementsJSON = mainJSON
				.getString("advertisementsJSON");
		mainJSONObj.mAdvertisementsJSONUpdate = mainJSON
				.getString("advertisementsJSONUpdate");

		// Any failure, including a malformed value, becomes Date(0), so a comparison of update
		// dates treats such a source as older than any real timestamp.
		try {
			mainJSONObj.mAdvertisementsJSONUpdateDate = sdf
					.parse(mainJSONObj.mAdvertisementsJSONUpdate);
		} catch (Throwable t) {
			mainJSONObj.mAdvertisementsJSONUpdateDate = new Date(0);
		}

		mainJSONObj.mAppId = mainJSON.getString("appId");

		// optString without a default returns an empty string for a missing key. Parsing that
		// empty string fails, so the date falls back to Date(0) instead of aborting the parse.
		mainJSONObj.mCategoriesJSON = mainJSON.optString("categoriesJSON");
		mainJSONObj.mCategoriesJSONUpdate = mainJSON.optString("categoriesJSONUpdate");
		try {
			mainJSONObj.mCategoriesJSONUpdateDate = sdf.parse(mainJSONObj.mCategoriesJSONUpdate);
		} catch (Throwable t) {
			mainJSONObj.mCategoriesJSONUpdateDate = new Date(0);
		}

		mainJSONObj.mPdfCategoriesJSON = mainJSON.getString("pdfCategoriesJSON");
		mainJSONObj.mPdfCategoriesJSONUpdate = mainJSON.getString("pdfCategoriesJSONUpdate");
		try {
			mainJSONObj.mPdfCategoriesJSONUpdateDate = sdf
					.parse(mainJSONObj.mPdfCategoriesJSONUpdate);
		} catch (Throwable t) {
			mainJSONObj.mPdfCategoriesJSONUpdateDate = new Date(0);
        }

		mainJSONObj.mAvCategoriesJSONUpdate = mainJSON.optString("avCategoriesJSONUpdate");
		try {
			mainJSONObj.mAvCategoriesJSONUpdateDate = sdf
					.parse(mainJSONObj.mAvCategoriesJSONUpdate);
		} catch (Throwable t) {
			mainJSONObj.mAvCategoriesJSONUpdateDate = new Date(0);
		}

		mainJSONObj.mCompanyId = mainJSON.getInt("companyId");
        // This call runs before the remaining required keys are read, so it has already happened
        // if a later getString throws.
        C.get.setCompanyID(mainJSONObj.mCompanyId);

		mainJSONObj.mCompanyName = mainJSON.getString("companyName");
		mainJSONObj.mCouponCheck = mainJSON.getString("couponCheck");
		mainJSONObj.mCrashreportURL = mainJSON.getString("crashreportURL");
		mainJSONObj.mGetAppIdUrl = mainJSON.getString("getAppIdUrl");
		mainJSONObj.mMinVersion = mainJSON.getString("minVersion");
		mainJSONObj.mPaymentsBuy = mainJSON.getString("paymentsBuyV2");
		mainJSONObj.mPaymentsList = mainJSON.getString("paymentsList");
		mainJSONObj.mPaymentsProbeAbo = mainJSON.getString("paymentsProbeAbo");

		mainJSONObj.mPdfPlacesJSONUpdate = mainJSON
				.getString("pdfPlacesJSONUpdate");

		try {
			mainJSONObj.mPdfPlacesJSONUpdateDate = sdf
					.parse(mainJSONObj.mPdfPlacesJSONUpdate);
		} catch (Throwable t) {
			mainJSONObj.mPdfPlacesJSONUpdateDate = new Date(0);
		}

		mainJSONObj.mProductsJSON = mainJSON.getString("productsJSON");
		mainJSONObj.mProductsJSONUpdate = mainJSON.getString("productsJSONUpdate");
		try {
			mainJSONObj.mProductsJSONUpdateDate = sdf.parse(mainJSONObj.mProductsJSONUpdate);
		} catch (Throwable t) {
			mainJSONObj.mProductsJSONUpdateDate = new Date(0);
		}

		// Bundles are optional: a missing "bundlesJSONUrl" gives an empty string, not null, and a
		// missing "bundlesJSONModified" gives Date(0).
		mainJSONObj.mBundlesJSON = mainJSON.optString("bundlesJSONUrl");
		mainJSONObj.mBundlesJSONUpdate = mainJSON.optString("bundlesJSONModified");
		try {
			mainJSONObj.mBundlesJSONUpdateDate = sdf.parse(mainJSONObj.mBundlesJSONUpdate);
		} catch (Throwable t) {
			mainJSONObj.mBundlesJSONUpdateDate = new Date(0);
		}

		mainJSONObj.mPubPdfPlacesJSON = mainJSON.getString("pubPdfPlacesJSON");
		mainJSONObj.mPubPdfPlacesJSONZIP = mainJSON
				.getString("pubPdfPlacesJSONZIP");
		mainJSONObj.mPushServerUrl = mainJSON.getString("pushServerUrl");
		// An absent key gives false instead of throwing.
		mainJSONObj.mRatePopup =  mainJSON.optBoolean("ratePopup", false);
		mainJSONObj.mRegisterDeviceUrl = mainJSON
				.getString("registerDeviceUrl");

		mainJSONObj.mRenderTimeout = mainJSON.getInt("renderTimeout");
		mainJSONObj.mTopTitleLimit = mainJSON.getInt("topTitleLimit");
		mainJSONObj.mUnregisterDeviceUrl = mainJSON
				.getString("unregisterDeviceUrl");

		mainJSONObj.mUpdateText = mainJSON.getString("updateText");

		// The has check makes absent keys null rather than an empty string, unlike the optString
		// calls above.
		mainJSONObj.mImpressumUrl = (mainJSON.has("impressumUrl")) ? mainJSON
				.getString("impressumUrl") : null;
        mainJSONObj.mImpressumModified = (mainJSON.has("impressumModified")) ? mainJSON
				.getString("impressumModified") : null;

		mainJSONObj.mDataPrivacyUrl = (mainJSON.has("privacyUrl")) ? mainJSON
				.getString("privacyUrl") : null;
		mainJSONObj.mDataPrivacyModified = (mainJSON.has("privacyModified")) ? mainJSON
				.getString("privacyModified") : null;

		mainJSONObj.mFilesHtmlParams = mainJSON.optJSONObject("filesHTML");
		try	{
			// The list is created before iteration, so it stays empty, not null, when "filesHTML"
			// is absent. In that case optJSONObject returns null and the failure on keys() is
			// caught below.
			mainJSONObj.mFilesHtml = new ArrayList<FileHTML>();
			Iterator<String> names = mainJSONObj.mFilesHtmlParams.keys();
            while(names.hasNext())	{
				String name = names.next();
				// Entries are added in the key order of the JSON object. If one entry fails, the
				// loop stops and only the entries added before it are kept.
				FileHTML f = mainJSONObj.new FileHTML(name, mainJSONObj.mFilesHtmlParams.getJSONObject(name));
				mainJSONObj.mFilesHtml.add(f);
			}
		}	catch(Throwable e)	{
			// Failures are printed and swallowed so that a bad "filesHTML" section never aborts
			// the rest of the parse.
			e.printStackTrace();
		}

		mainJSONObj.mSetResetFlagUrl = mainJSON.getString("setResetFlagUrl");
		mainJSONObj.mResetAppIdUrl = mainJSON.getString("resetAppIdUrl");
		// Same has pattern: an absent key gives null.
		mainJSONObj.mJTSVAboServerUrl = (mainJSON.has("jtsvAboServerUrl")) ? mainJSON.getString("jtsvAboServerUrl") : null;
		mainJSONObj.mInAppMsg = mainJSON.optBoolean("inAppMsg", false);

        // The null default keeps an absent key as null, whereas the one-argument optString would
        // give an empty string.
        mainJSONObj.mP4PLifeApiUrl = mainJSON.optString("p4plifeApiUrl",null);
		// The map is created even when "parameters" is absent, so getParameter then returns null
		// for any key instead of failing.
		mainJSONObj.mParameters = new HashMap<String, String>();
		if (mainJSON.has("parameters")) {
			JSONObject jsonPara = mainJSON.getJSONObject("parameters");
			Iterator<?> keys = jsonPara.keys();
            while(keys.hasNext()) {
				String key = (String) keys.next();
				String value = jsonPara.getString(key);
				mainJSONObj.mParameters.put(key, value);
			}
		}

		// missing minimum versions default to the installed app version
		mainJSONObj.mMinAndroidAppVersion = mainJSON.optString("minAndroidAppVersion",null);
        // An empty string counts as missing too. For example, "minAndroidAppVersion": "" is
        // replaced exactly as an absent key would be, so the field is never empty after parsing.
        if (mainJSONObj.mMinAndroidAppVersion==null || mainJSONObj.mMinAndroidAppVersion.length()<=0 ) mainJSONObj.mMinAndroidAppVersion=C.get.getAppVersion(App.get().getApplicationContext());

		mainJSONObj.mMinKindleAppVersion = mainJSON.optString("minKindleAppVersion",null);
        if (mainJSONObj.mMinKindleAppVersion==null || mainJSONObj.mMinKindleAppVersion.length()<=0 ) mainJSONObj.mMinKindleAppVersion=C.get.getAppVersion(App.get().getApplicationContext());

		mainJSONObj.mMinBlackBerryAppVersion = mainJSON.optString("minBlackberryAppVersion",null);
        if (mainJSONObj.mMinBlackBerryAppVersion==null || mainJSONObj.mMinBlackBerryAppVersion.length()<=0 ) mainJSONObj.mMinBlackBerryAppVersion=C.get.getAppVersion(App.get().getApplicationContext());

		// A missing "settings" key yields an empty string, and that is what
		// P4PAppSettings.fromJSON receives.
		mainJSONObj.mAppSettingsJsonStr = mainJSON.optString("settings");

		mainJSONObj.mAppSettings = P4PAppSettings.fromJSON(mainJSONObj.mAppSettingsJsonStr);

		// Store links default to an empty string, so these getters do not return null for absent
		// keys.
		mainJSONObj.mAppStoreLink = mainJSON.optString("appStoreLink","");
		mainJSONObj.mAndroidStoreLink = mainJSON.optString("androidStoreLink","");
		mainJSONObj.mKindleStoreLink = mainJSON.optString("kindleStoreLink","");
		mainJSONObj.mBlackBerryStoreLink = mainJSON.optString("blackberryStoreLink","");

		// A missing price-CSV time falls back to the epoch text, so
		// getAndroidPricesCsvModifiedAsDate always has a matching string to parse. A missing URL
		// stays null.
		mainJSONObj.mAndroidPricesCsvModified = mainJSON.has("androidPricesCsvModified") ? mainJSON.getString("androidPricesCsvModified") : "1970-01-01 00:00:00";
		mainJSONObj.mAndroidPricesCsvUrl = mainJSON.has("androidPricesCsvUrl") ? mainJSON.getString("androidPricesCsvUrl") : null;

		mainJSONObj.externalAboServerUrl = mainJSON.optString("externalAbo", null);

		mainJSONObj.downloadsReportUrl = mainJSON.optString("downloadsReportUrl", null);

		String downloadsReportUrl = mainJSONObj.downloadsReportUrl;
        // Passes true only for a non-null, non-empty URL. An absent key (null) or "" both give
        // false.
        C.get.setDownloadsReportingEnabled(downloadsReportUrl != null && downloadsReportUrl.length() > 0);

		//HelloMessage
		boolean helloMessageActive =  (mainJSON.optInt("messageActive",0) > 0) ;
		// "messageActive" counts as active only when above zero. For example, 2 gives true, while
		// 0, a negative value or an absent key give false.
		mainJSONObj.mHelloMessage = HelloMessage.fromJSON(mainJSON.optJSONObject("helloMessages"),helloMessageActive); // always create object, even if active 0

		// get the country dependent data fields
		JSONObject pdfPlaceCountry = mainJSON.getJSONObject("countryPdfPlaceJSON");
		// "countryPdfPlaceJSON" is required and each of its values must be an array. One holder is
		// created per country key, and every block in that array writes all six setters into the
		// same holder, so with several blocks the last block's values remain.
		Iterator<?> keys = pdfPlaceCountry.keys();
		while (keys.hasNext()) {
			CountryPdfPlaceJSON countrySources = mainJSONObj.new CountryPdfPlaceJSON();
			String key = (String) keys.next();
			JSONArray jsonObjectArray = pdfPlaceCountry.getJSONArray(key);
			for (int j = 0; j < jsonObjectArray.length(); j++) {
				JSONObject countryBlock = jsonObjectArray.getJSONObject(j);
				// Inside a block, every key except "avCategoriesJSON" is read with getString, so
				// if one is missing the whole parse throws.
				CountryPdfPlaceJSON.setPubPdfPlacesJSONZIP(countrySources,
						countryBlock.getString("pubPdfPlacesJSONZIP"));
				CountryPdfPlaceJSON.setAdvertisementsJSON(countrySources,
						countryBlock.getString("advertisementsJSON"));
				CountryPdfPlaceJSON.setPubPdfPlacesJSON(countrySources,
						countryBlock.getString("pubPdfPlacesJSON"));
				CountryPdfPlaceJSON.setCategoriesJSON(countrySources,
						countryBlock.getString("categoriesJSON"));
				CountryPdfPlaceJSON.setPdfCategoriesJSON(countrySources,
						countryBlock.getString("pdfCategoriesJSON"));
				CountryPdfPlaceJSON.setAvCategoriesJSON(countrySources,
						countryBlock.optString("avCategoriesJSON"));
				mainJSONObj.mCountryPdfPlaces.put(key, countrySources);

			}
		}

        // Get the platform specific feedback email addresses
    	String tmpAndroidPlattform = "feedbackEmailAndroid";
		// The platform checks on App pick a platform-specific key. Any other platform keeps the
		// Android key.
		if (App.get().AMAZON_KINDLE()) {
			tmpAndroidPlattform = "feedbackEmailKindle";
		} else if (App.get().BLACKBERRY()) {
			tmpAndroidPlattform =  "feedbackEmailBlackberry";
		}

   	    // Starts as an empty object, so with neither key present the map ends up empty instead of
   	    // null.
   	    JSONObject feedbackEmailJSO = new JSONObject();

    	// If the platform key is present, it is used even when "feedbackEmail" also exists; the
    	// generic key is only a fallback.
    	if( mainJSON.has(tmpAndroidPlattform) ) {  // try to get specific feedback address
    		feedbackEmailJSO = mainJSON.getJSONObject(tmpAndroidPlattform);
    	} else { // fallback default feedback address
            if( mainJSON.has("feedbackEmail") ) feedbackEmailJSO = mainJSON.getJSONObject("feedbackEmail");
        }

        mainJSONObj.mFeedbackEmail = new HashMap<String, String>();

        keys = feedbackEmailJSO.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			String value = feedbackEmailJSO.getString(key);
			mainJSONObj.mFeedbackEmail.put(key, value);
		}

		// Both values are read in one try, so if either key is missing both become null. For
		// example, a present modification time with no URL still leaves both fields null.
		try	{
			mainJSONObj.mRichmediaIconsZipModified = mainJSON.getString("richmediaIconsZipModified");
			mainJSONObj.mRichMediaIconsZipUrl = mainJSON.getString("richmediaIconsZipUrl");
		} catch(Throwable th)	{
			mainJSONObj.mRichmediaIconsZipModified = null;
			mainJSONObj.mRichMediaIconsZipUrl = null;
		}

		mainJSONObj.mAvHtmlTemplateModified = mainJSON.optString("avTemplateZipModified",null);
		try	{
			// An absent key leaves the text null and the parse throws, giving a timestamp of 0. A
			// valid value gives its milliseconds since the epoch in the device's time zone.
			Date modifiedDate = sdf.parse(mainJSONObj.mAvHtmlTemplateModified);
			mainJSONObj.mAvHtmlTemplateModifiedTimestamp = modifiedDate.getTime();
		}	catch(Throwable e)	{
			mainJSONObj.mAvHtmlTemplateModifiedTimestamp = 0;

		}
		mainJSONObj.mAvHtmlTemplateZipUrl = mainJSON.optString("avTemplateZipAndroidUrl",null);
		// For the first platform check, its own URL overrides the Android one when present and
		// otherwise keeps the Android value as the default.
		if(App.get().AMAZON_KINDLE()){
			mainJSONObj.mAvHtmlTemplateZipUrl = mainJSON.optString("avTemplateZipKindleUrl",mainJSONObj.mAvHtmlTemplateZipUrl);
		}
		// The generic URL is consulted only when no platform URL was found. For example, if only
		// "avTemplateZipUrl" exists, both earlier lookups give null and that generic value is
		// used.
		if(mainJSONObj.mAvHtmlTemplateZipUrl == null)
			mainJSONObj.mAvHtmlTemplateZipUrl = mainJSON.optString("avTemplateZipUrl",null);


        // A missing key gives an empty string, not null.
        mainJSONObj.mAkamaiUrl = mainJSON.optString("akamaiUrl");

		// Only the text "1" enables this flag. A JSON number 1 is read as "1" and gives true,
		// while a boolean true is read as "true" and gives false.
		mainJSONObj.mProbeAboOncePerApp = mainJSON.optString("probeAboOncePerApp", "0").equals("1");

		// A missing key stays null.
		mainJSONObj.mPdfOpenStatisticsUrl = mainJSON.optString("openIssueCollectorUrl", null);


		return mainJSONObj;
	}

    private String mCompanyJsonDataStr;

	private boolean mCanBeSavedToCache;

	/**
	 * Returns null for an unknown country key. It performs the same lookup as
	 * getCountryPdfPlaceJSON.
	 */
	public CountryPdfPlaceJSON GetPdfPlaceJSONForCountry(String key) {
		return mCountryPdfPlaces.get(key);
    }

	public boolean canBeSavedToCache() {
		return mCanBeSavedToCache;
	}

	public String getAdvertisementsJSON() {
		return mAdvertisementsJSON;
	}

	public String getAdvertisementsJSONUpdate() {
		return mAdvertisementsJSONUpdate;
	}

	public Date getAdvertisementsJSONUpdateDate() {
		return mAdvertisementsJSONUpdateDate;
	}

	public String getAkamaiUrl() {
		return mAkamaiUrl;
	}

	public String getAndroidPricesCsvModified() { return  mAndroidPricesCsvModified; }

	public String getAndroidPricesCsvUrl() { return mAndroidPricesCsvUrl; }

	public String getAndroidStoreLink() {  return mAndroidStoreLink; }

	public String getAppId() {
		return mAppId;
	}

	public P4PAppSettings getAppSettings() {
		return mAppSettings;
	}

	public String getAppSettingsJsonStr() {
		return mAppSettingsJsonStr;
	}

	public String getAvCategoriesJSONUpdate() {
		return mAvCategoriesJSONUpdate;
	}

	public Date getAvCategoriesJSONUpdateDate() {
		return mAvCategoriesJSONUpdateDate;
	}

	public String getAvHtmlTemplateModified() { return mAvHtmlTemplateModified; }

	public long getAvHtmlTemplateModifiedTimestamp() { return mAvHtmlTemplateModifiedTimestamp; }

	public String getAvHtmlTemplateZipUrl() { return mAvHtmlTemplateZipUrl; }

	public String getBlackBerryStoreLink() { return mBlackBerryStoreLink; }

	public String getBundlesJSONUpdate() { return mBundlesJSONUpdate; }

	public Date getBundlesJSONUpdateDate() { return mBundlesJSONUpdateDate; }

	public String getBundlesJSONUrl() {	return mBundlesJSON; }

	public String getCalculatedAndroidCS1() {
        return mCalculatedAndroidCS1;
    }

	public String getCategoriesJSON() {
		return mCategoriesJSON;
	}

	public String getCategoriesJSONUpdate() {
		return mCategoriesJSONUpdate;
	}

	public Date getCategoriesJSONUpdateDate() {
		return mCategoriesJSONUpdateDate;
	}

	public int getCompanyId() {
		return mCompanyId;
	}

	public String getCompanyName() {
		return mCompanyName;
	}

    /**
     * Returns the HashMap's live key view, so removing a key through it also removes that
     * country's entry from this object.
     */
    public Set<String> getCountries() {
		return mCountryPdfPlaces.keySet();
	}

	public CountryPdfPlaceJSON getCountryPdfPlaceJSON(String key) {
		return mCountryPdfPlaces.get(key);
	}

	public String getCouponCheck() {
		return mCouponCheck;
	}

	public String getCrashreportURL() {
		return mCrashreportURL;
	}

	public String getDataPrivacyModified() {
		return mDataPrivacyModified;
	}

	public String getDataPrivacyUrl() {
		return mDataPrivacyUrl;
	}

	public String getDownloadsReportUrl() { return downloadsReportUrl; }

	public String getExternalAboServerUrl() { return  externalAboServerUrl; }

	/**
	 * Returns the map itself rather than a copy, so changes made by a caller affect this object.
	 */
	public HashMap<String, String> getFeedbackEmails() {
		return mFeedbackEmail;
	}


	public List<FileHTML> getFilesHTML() {
		return mFilesHtml;
	}

	public String getGetAppIdUrl() {
		return mGetAppIdUrl;
	}

	/**
	 * Returns null when the parameters carry no "gpIgnoredProds" entry.
	 */
	public String getGooglePlayIgnoredProducts() {

		return mParameters.get("gpIgnoredProds");

    }

	public String getGooglePlayProductMapping() {

		return mParameters.get("gpProductMapping");

    }

	public String getGoogleSubsConfig() { return mParameters.get("googleSubsConfig"); }

	public HelloMessage getHelloMessageObject() {
		return mHelloMessage;
	}

	public String getITunesAppStoreLink() {
		return mAppStoreLink;
	}

	public String getImpressumUrl() {
		return mImpressumUrl;
	}

	public String getImressumModified() {
		return mImpressumModified;
	}

	public boolean getInAppMsgFlag() {
		return mInAppMsg;
	}

	/**
	 * A missing key makes parseInt receive null and throw, just as non-numeric text does, and both
	 * return defValue. For example, "12" gives 12 and "abc" gives defValue.
	 */
	public int getIntParameter(String key, int defValue) {
		try {
			return Integer.parseInt(getParameter(key));
		} catch (Throwable th) {
			return defValue;
		}
	}

	public String getJTSVAboServerUrl() {
		return mJTSVAboServerUrl;
	}

	public String getKindleStoreLink() {
		return mKindleStoreLink;
	}

	public String getMinAndroidAppVersion() {
		return mMinAndroidAppVersion;
	}

	public String getMinBlackBerryAppVersion() {
		return mMinBlackBerryAppVersion;
	}

	public String getMinKindleAppVersion() {
		return mMinKindleAppVersion;
	}

	public String getMinVersion() {
		return mMinVersion;
	}

    public String getP4PLifeApiUrl() {
        return mP4PLifeApiUrl;
    }

    /**
     * Returns null for keys absent from "parameters".
     */
    public String getParameter(String key) {
		return mParameters.get(key);
	}

	public HashMap<String, String> getParameters() {
		return mParameters;
	}

	public String getPaymentsBuy() {
		return mPaymentsBuy;
	}

	public String getPaymentsList() {
		return mPaymentsList;
	}

	public String getPaymentsProbeAbo() {
		return mPaymentsProbeAbo;
	}

	public String getPdfCategoriesJSON() {
		return mPdfCategoriesJSON;
	}

	public String getPdfCategoriesJSONUpdate() {
		return mPdfCategoriesJSONUpdate;
	}

	public Date getPdfCategoriesJSONUpdateDate() {
		return mPdfCategoriesJSONUpdateDate;
	}

    public String getPdfOpenStatisticsUrl() {
        return mPdfOpenStatisticsUrl;
    }

    public String getPdfPlacesJSONUpdate() {
		return mPdfPlacesJSONUpdate;
	}

	public Date getPdfPlacesJSONUpdateDate() {
		return mPdfPlacesJSONUpdateDate;
	}

	public boolean getProbeAboOncePerApp() { return mProbeAboOncePerApp; }

	public String getProductsJSON() {
		return mProductsJSON;
	}

	public String getProductsJSONUpdate() {
		return mProductsJSONUpdate;
	}

	public Date getProductsJSONUpdateDate() {
		return mProductsJSONUpdateDate;
	}

	public String getPubPdfPlacesJSON() {
		return mPubPdfPlacesJSON;
	}

	public String getPubPdfPlacesJSONZIP() {
		return mPubPdfPlacesJSONZIP;
	}

	public String getPushServerUrl() {
		return mPushServerUrl;
	}

	public boolean getRatePopup() { return mRatePopup; }

	public String getRegisterDeviceUrl() {
		return mRegisterDeviceUrl;
	}

	public int getRenderTimeout() {
		return mRenderTimeout;
	}

	public String getResetAppIdUrl() {
		return mResetAppIdUrl;
	}

	public String getRichmediaIconsZipModified() {
		return mRichmediaIconsZipModified;
	}

	public String getRichmediaIconzZipUrl() { return  mRichMediaIconsZipUrl; }

	public String getSetResetFlagUrl() {
		return mSetResetFlagUrl;
	}

	public String getTestPdfPlacesJSON() {
		return mTestPdfPlacesJSON;
	}

	public String getTestPdfPlacesJSONZIP() {
		return mTestPdfPlacesJSONZIP;
	}

	public int getTopTitleLimit() {
		return mTopTitleLimit;
	}

	/**
	 * Holds the whole input for parse(String), or the re-serialized matching entry for the array
	 * overloads.
	 */
	public String getUnparsedData() {
		return mCompanyJsonDataStr;
	}

	public String getUnregisterDeviceUrl() {
		return mUnregisterDeviceUrl;
	}

	public String getUpdateText() {
		return mUpdateText;
	}

	@Override
    public String toString() {
            // "noData" marks an object built only by the constructor, which never stores raw text.
            return (mCompanyJsonDataStr!=null) ?mCompanyJsonDataStr :"noData";
    }

	/**
	 * Access to dateparser for inner classes
	 */
	static SimpleDateFormat getDateFormat(MainJSON mainJSON) {
		// Returns the shared formatter, not a copy, so all FileHTML entries of one object parse
		// with the same instance.
		return mainJSON.sdf;
	}


    @Override
    public void p4pCacheSerialize(DataOutput out) {
    }

    @Override
    public void p4pCacheDeserialize(DataInput in) {
    }

}
