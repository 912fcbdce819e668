/*
 * Holds the app-wide configuration. It has compile-time flags and static switches that other code
 * reads and may reset. It also has per-instance values passed to the constructor, such as app
 * name, version, base URL and stored key strings. After construction, setCompanyID must be called
 * before the cover, thumbnail and document URL templates are usable, because they stay null until
 * then. Per-user keys are derived on demand by mixing a stored key string with a user name. The
 * remaining methods build device descriptions (user agent, screen class, hardware string) from the
 * Android configuration reached through App.get().
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4plib.BuildConfig;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.googleplaylib.PayLibGooglePlayApi;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class C {

	///////////////////////////////

    public static final String PDF_PREVIEW_ZIP_SUFFIX = ".preview.zip";

	public static final boolean FLOG_ENABLED = false;
	
	///////////////////////////////
	
	public static final boolean DBG = false;

    public static final boolean SPEED_DBG = false;
    public static final String SPEED_DBG_TAG = "SPEED";

    public static String DEFAULT_PREFERENCES = "defaultAppPreferences";

    public static final boolean FAKE_PAYMENTS = false;
	
	///////////////////////////////
	
	public static final int APP_BUILD_LIVE = 0;
	public static final int APP_BUILD_PROD = 1;
	public static final int APP_BUILD_PREPROD = 2;
	public static final int APP_BUILD_STA = 3;
	public static final int APP_BUILD_TYPE = APP_BUILD_LIVE;

	public enum HOCKEY_APPID {
        STA,

        PRE_PROD,

        PROD,

        LIVE
    }

    // set build HOCKEY APP ID settings
    public static final HOCKEY_APPID HOCKEY_APPID_SETTING;
    public static final boolean IS_LIVE_BUILD;
    static {
        // Reads the build variant from the generated BuildConfig once, at class load.
        // IS_LIVE_BUILD is true only for the LIVE constant, so each of the other three variants
        // gives false.
        HOCKEY_APPID_SETTING = BuildConfig.HOCKEY;
        IS_LIVE_BUILD = HOCKEY_APPID_SETTING == HOCKEY_APPID.LIVE;
    }

	public static final boolean STAGGING = false;
	
	///////////////////////////////
	
	public static final boolean EXTERNAL_ABO_ACCELERATE = false;

    // how many seconds to wait for a network connection
	public static int WAIT_FOR_CONNECTION_SECONDS = 10;

	public static boolean USE_APPID = false;

	public static boolean USES_PAGE_BY_PAGE_PDF = false;

    public static boolean USES_P4P_CATEGORIES = false;
    public static boolean USES_P4P_PDF_CATEGORIES = false;
    public static boolean USES_P4P_PDF_CATEGORIES_BY_COUNTRY = false;
    public static boolean USES_P4P_AV_CATEGORIES = false;
    public static boolean USES_P4P_ADVERTS = false;

	public static boolean USES_P4P_BUNDLE_PRODUCTS = false;

	public static boolean USES_CLOUD = false;
	public static boolean USES_CLOUD_BOOKMARKS = false;

    public static boolean USES_LOCAL_LAST_READ_PAGE = false;

	public static boolean P4P_RESTORE_HISTORICAL_SINGLE_PURCHASES = false;

	///////////////////////////////

	public static C get = null;

    public static final String DATA_PRIVACY_ASSET_FILENAME = "privacy.html";
    public static final String IMPRESSUM_ASSET_FILENAME = "impressum.html";
    public static final String ANDROID_PRICES_CSV_ASSET_FILENAME = "prices.csv";

	public static final String NULL_ACCOUNT_UID = "NULL_ACCOUNT_UID";
	
	public static final String PROBE_ABO_PREFFIX = "probeAbo.";

	public static int APP_COLD_START_TIMEOUT_MILLIS = 60000;

    public static final String CHARSET_ASCII = "US-ASCII";
    public static final String PRINTABO_PRODUCT_PREFFIX = "PrintAbo.";

    public final String APP_VERSION;
    public final String APP_NAME;
    public final String BUNDLE_ID;
    public final String SS_SETTINGS_SK;
    public final String ABO_STORE_SK;
    public final String ARCHIVE_STORE_SK;

    public final String HTTP_USERNAME;
    public final String HTTP_PASSWORD;

    public final long REINIT_INTERVAL_MS;

    public final String COUPON_PRODUCT_PREFFIX;

    public final String FREE_ISSUE_PRODUCT_PREFFIX;
    
    public final String RESTORED_ABO_TRANSACTION_PREFFIX;
    
    public final String BASE_URL;
    /**
     * Not final: setCompanyID fills these four fields, and they are null until it runs. Each keeps
     * %d and %s placeholders in its path.
     */
    public String COVER_BIG_URL_TEMPLATE;
    public String COVER_SMALL_URL_TEMPLATE;
    public String PAGE_THUMB_URL_TEMPLATE;
    public String DOC_ZIP_URL_TEMPLATE;

    public final String MAIN_JSON_URL;

    public final String PRINT_ABO_DE_URL;
    public final String PRINT_ABO_CH_URL;


    public final SimpleDateFormat GENERAL_DATE_FORMAT;

    public static final String PRIMARY_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String RELEASE_DATE_FORMAT = "dd/MM/yy";

    public static final SimpleDateFormat SDF_dd_MM_yyyy = new SimpleDateFormat("dd-MM-yyyy");
    public static final SimpleDateFormat SDF_dd_dot_MM_dot_yyyy = new SimpleDateFormat("dd.MM.yyyy");
    public static final SimpleDateFormat SDF_yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd");

    public final long PRINT_ABO_CHECK_INTERVAL_MS;
    public final long PRINT_ABO_MAX_VALID_CHECK_INTERVAL_MS;

    public int COMPANY_ID;

    public boolean NEWSSTAND = false;
    public String PUSH_SENDER_ID = "";

    ///////////////////////////////

    private String mCompanyAppId = null;

    /**
     * 
     * @return the Company-AppId, or the bundle id if none is set
     */
    public String getCompanyAppId(){
        // Null and empty both count as unset, so setCompanyAppId("") brings back the BUNDLE_ID
        // fallback.
        if(mCompanyAppId != null && mCompanyAppId.length() != 0)
            return mCompanyAppId;
        return BUNDLE_ID;
    }

    public void setCompanyAppId(String companyAppId){
        mCompanyAppId = companyAppId;
    }

    private String mApplicationId = null;

    public String getApplicationId() {
        // Falls back through getCompanyAppId, which gives a three-step chain: the explicit
        // application id, then the company app id, then BUNDLE_ID. An empty string is skipped at
        // each step.
        if (mApplicationId != null && mApplicationId.length() != 0)
            return mApplicationId;

        return getCompanyAppId();
    }

    public void setApplicationId(String mApplicationId) {
        this.mApplicationId = mApplicationId;
    }

    ///////////////////////////////

    private boolean mDownloadsReportingEnabled = false;

    
    public boolean isDownloadReportingEnabled(){
    	return mDownloadsReportingEnabled;
    }
    
    public void setDownloadsReportingEnabled(boolean enabled){
    	mDownloadsReportingEnabled = enabled;
    }

    ///////////////////////////////

    private byte[] USER_SS_SETTINGS_SK = null;
    private byte[] USER_ABO_STORE_SK = null;
    private byte[] USER_ARCHIVE_STORE_SK = null;

    /**
     * These three accessors derive a 16-byte per-user key from the matching stored key string
     * through hashWithUser. The same key and user name always give the same bytes, and a null user
     * name throws NullPointerException.
     */
    public byte[] ARCHIVE_STORE_SK(String username) {
        return hashWithUser(ARCHIVE_STORE_SK, username, 16);
    }

    public byte[] ABO_STORE_SK(String username) {
        return hashWithUser(ABO_STORE_SK, username, 16);
    }

    public byte[] SS_SETTINGS_SK(String username) {
        return hashWithUser(SS_SETTINGS_SK, username, 16);
    }

    // derives a key of the given size by mixing the key bytes with the user name bytes
    private static byte[] hashWithUser(String key, String username, int size) {
        // Both strings are encoded with the platform default charset. If either string is empty,
        // the first index into its bytes throws ArrayIndexOutOfBoundsException, since the first
        // step for size 16 reads both arrays.
        byte[] keyBytes = key.getBytes();
        byte[] userBytes = username.getBytes();
        int key_size = keyBytes.length;
        int user_size = userBytes.length;

        // The key cursor starts at key_size % 7 and walks forward with wrap-around, while the user
        // cursor starts at the last user byte and walks backward. For example, a 20-byte key
        // starts at index 6.
        int key_offset = key_size % 7;
        int user_offset = user_size - 1;

        byte[] output = new byte[size];
        // The loop runs size * 5 steps while the output cursor cycles through size positions, so
        // each output byte is visited exactly five times. For size 16 that is 80 steps, starting
        // at index 16 / 3 = 5.
        int sz = size * 5;
        int idk_i = size / 3;
        for (int op = 0; op < sz; ++op) {
            // The operation depends only on the output index, not on the step. For size 16,
            // indices 0, 3, …, 15 are only XORed with key bytes, and 1, 4, …, 13 only with user
            // bytes. Indices 2, 5, …, 14 only get key-minus-user sums added, with byte arithmetic
            // wrapping modulo 256.
            switch (idk_i % 3) {
                case 0: { //xor with keyBytes
                    output[idk_i] ^= keyBytes[key_offset];
                    break;
                }
                case 1: { //xor with userBytes
                    output[idk_i] ^= userBytes[user_offset];
                    break;
                }
                case 2: { //minus user bytes plus key bytes
                    output[idk_i] += (keyBytes[key_offset] - userBytes[user_offset]);
                    break;
                }
            }

            // The three cursors advance independently and wrap at their own lengths (user
            // backward, key and output forward), so the pairing of key, user and output bytes
            // shifts from one pass to the next.
            if (--user_offset < 0) user_offset = user_size - 1;
            if (++key_offset >= key_size) key_offset = 0;
            if (++idk_i >= size) idk_i = 0;
        }

        return output;
    }

    ///////////////////////////////

    public void setPushSettings(boolean newsstand, String pushSenderId){
    	NEWSSTAND = newsstand;
    	PUSH_SENDER_ID = pushSenderId;
    }

    /**
     * Copies the configuration strings into final fields and derives the URL, prefix and interval
     * values. P4PConsts.get must already be set, because its free-issue prefix is read here.
     */
    public C(
    		String bundleId,
    		String appVersion,
    		String appName,
    		String sskSettingsSK,
    		String httpUserName,
    		String httpPassword,
    		
    		String obnoMexAuthHeader, //not needed anymore
    		
    		String baseURL,
    		int reinitIntervalSeconds,
    		String printAboDE,
    		String printAboCH,
    		String abostoreSK,
    		String archiveStoreSK,
    		String gcmSenders,
    		String gcmSigKey,
    		String reportingURL,
    		
    		String printAboInAppPreffix, 
    		String customMainJsonFile
    		
    		) {
    	
    	APP_VERSION = appVersion;
        APP_NAME = appName;
        BUNDLE_ID = bundleId;
        SS_SETTINGS_SK = sskSettingsSK;
        ABO_STORE_SK = abostoreSK;
        ARCHIVE_STORE_SK = archiveStoreSK;
        HTTP_USERNAME = httpUserName;
        HTTP_PASSWORD = httpPassword;
        // The seconds are multiplied as an int before widening to long, so the product is exact
        // only up to 2,147,483 seconds. For example, 3600 gives 3,600,000 ms.
        REINIT_INTERVAL_MS = reinitIntervalSeconds * 1000;
        COUPON_PRODUCT_PREFFIX = "COUPON-";
        FREE_ISSUE_PRODUCT_PREFFIX = P4PConsts.get.FREE_ISSUE_PRODUCT_PREFFIX;
        
        // A null in-app prefix selects the default "Restored-Abo-". Any non-null value, even an
        // empty one, is used as given.
        RESTORED_ABO_TRANSACTION_PREFFIX = null == printAboInAppPreffix ? "Restored-Abo-" : printAboInAppPreffix;
        
        BASE_URL = baseURL;

        // customMainJsonFile is appended directly to BASE_URL with no separator added, just like
        // the default "/pdf/companies_v2.json".
        MAIN_JSON_URL = BASE_URL + (null == customMainJsonFile ? "/pdf/companies_v2.json" : customMainJsonFile);

        // A null print-abo URL becomes an empty string rather than staying null.
        PRINT_ABO_DE_URL = null == printAboDE ? "" : printAboDE.replace("https://", "http://");
        PRINT_ABO_CH_URL = null == printAboCH ? "" : printAboCH.replace("https://", "http://");

        GENERAL_DATE_FORMAT = new SimpleDateFormat(PRIMARY_DATE_FORMAT);

        // Both intervals are int products that fit the int range: 43,200,000 ms and 604,800,000
        // ms.
        PRINT_ABO_CHECK_INTERVAL_MS = 12 * 3600 * 1000; // 12 hours
        PRINT_ABO_MAX_VALID_CHECK_INTERVAL_MS = 7 * 24 * 3600 * 1000; // one week

    }

    /**
     * Rebuilds all four URL templates from BASE_URL and the id, so calling it again with another
     * id replaces them. For example, company 42 gives
     * …/company/42/pdfplace/%d/pages/%d/pdf-%d-page-0-cover-big.jpg, with the placeholders left
     * unfilled.
     */
    public void setCompanyID(int companyID) {

        this.COMPANY_ID = companyID;

        this.COVER_BIG_URL_TEMPLATE = BASE_URL + "/pdf/published/company/" + COMPANY_ID + "/pdfplace/%d/pages/%d/pdf-%d-page-0-cover-big.jpg";
        this.COVER_SMALL_URL_TEMPLATE = BASE_URL + "/pdf/published/company/" + COMPANY_ID + "/pdfplace/%d/pages/%d/pdf-%d-page-0-cover.jpg";
        // Unlike the other three templates, this path has no /published segment, and its page
        // index is a %s placeholder.
        this.PAGE_THUMB_URL_TEMPLATE = BASE_URL + "/pdf/company/" + COMPANY_ID + "/pdfplace/%d/pages/%d/pdf-%d-page-%s-thumb-gs.jpg";

        this.DOC_ZIP_URL_TEMPLATE = BASE_URL + "/pdf/published/company/" + COMPANY_ID + "/pdfplace/%d/files/%d/%s";
    }

    /**
     * True only when the screen-layout size bucket is XLARGE; LARGE screens return false.
     */
    public static boolean ANDROID_10_INCH(){
        return (App.get().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
	
    /////////////// USER AGENT 
    
    private String mUserAgent = null;
    
    public static final String HTTP_UA_HEADER = "User-Agent";
    
    public String getHttpUserAgent(){
        // Each call first asks the instance parameters for a user agent and overwrites the cached
        // value with the answer. A previously built string is reused only if that call throws, and
        // a null answer forces a fresh build.
        try {
            mUserAgent = App.get().p4pInstanceParams().getUserAgent();
        } catch (Throwable e) {}
        if(mUserAgent != null)
            return mUserAgent;

        // The built string has the form: name version (Android
        // release;size-density;locale;manufacturer / model) - udid. On Kindle devices it uses
        // "Amazon/Android" in place of "Android".
        StringBuilder sb = new StringBuilder(APP_NAME);
        
        sb.append(' ');
        sb.append(APP_VERSION);
        sb.append(' ');
        
        if(App.get().AMAZON_KINDLE()){
            sb.append("(Amazon/Android ");
        }else{
            sb.append("(Android ");
        }
        
        sb.append(getAndroidOsVersion());
        sb.append(';');
        
        
        int screenSize = App.get().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        final DisplayMetrics dm = App.get().getResources().getDisplayMetrics();
        
        // A size bucket other than the four listed, such as undefined, appends nothing, leaving
        // only the hyphen that follows.
        switch (screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			sb.append("large");
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL: 
			sb.append("normal");
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL: 
			sb.append("small");
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE: 
			sb.append("xlarge");
			break;
        }
        
        sb.append('-');

        final int dpiValue =  dm.densityDpi;
        // Density buckets include their upper bound: up to 120 gives ldpi, up to 160 mdpi, up to
        // 240 hdpi, and anything above, such as 320 or 480, gives xhdpi.
        if (dpiValue <= 120) {
          	 sb.append("ldpi");
        } else if(dpiValue <= 160) {
        	sb.append("mdpi");
        } else if(dpiValue <= 240) {
        	sb.append("hdpi");
        } else {
        	sb.append("xhdpi");
        }   
        
        sb.append(';');
        
        Locale locale = App.get().getResources().getConfiguration().locale;
        sb.append(locale.toString());

        sb.append(';');

        sb.append(getAndroidHardwareNameForUA());
        
        sb.append(") - ");
        
        // A missing Settings instance or an empty UDID yields the literal "unknown udid".
        String udid = null;
        if(null != Settings.get()){
            udid = Settings.get().getUDID();
        }
        
        if(udid != null && udid.length() > 0){
            sb.append(udid);
        } else {
            sb.append("unknown udid");
        }


        mUserAgent = sb.toString();
        return mUserAgent;
    }

    /////////

    private String mTestUDID = null;

    public void forceTestUDID(String udid){
        mTestUDID = BUNDLE_ID + '-' + udid;
    }

    public void clearUDID_Dependent(){
        // Drops the cached user agent, so a later fallback cannot reuse a string built with the
        // old UDID.
        mUserAgent = null;
    }
    
    public String getOsName() {
        // Kindle is checked before BlackBerry, so a device reported as both is named
        // KindleAndroid.
        if (App.get().AMAZON_KINDLE())
            return "KindleAndroid";
        if (App.get().BLACKBERRY())
            return "BlackberryAndroid";
    	return "android";
	}    

    public String getAndroidOsVersion(){
        return android.os.Build.VERSION.RELEASE;
    }

    public String getAndroidHardwareName(){
        StringBuilder sb = new StringBuilder();
        sb.append(android.os.Build.MANUFACTURER);
        sb.append(" / ");
        sb.append(android.os.Build.MODEL);
        sb.append(" ( ");
        sb.append(getScreenProps());
        sb.append(" )");
        return sb.toString();
    }

    /**
     * Same as getAndroidHardwareName without the screen description: manufacturer and model only.
     */
    public String getAndroidHardwareNameForUA(){
        return android.os.Build.MANUFACTURER +
                " / " +
                android.os.Build.MODEL;
    }

    /**
     * Uses wider density thresholds than the user agent: 140, 180, 260 and 340 dpi, each
     * inclusive, and xxhdpi above 340. For example, a normal screen at 200 dpi gives normal-hdpi.
     * An undefined size bucket keeps "unknown screen".
     */
    public String getScreenProps(){
        int screenSize = App.get().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        String resultString = "unknown screen";
        final DisplayMetrics dm = App.get().getResources().getDisplayMetrics();
        final int dpiValue =  dm.densityDpi;

        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                if (dpiValue <= 140) {
                    resultString = "large-ldpi";
                } else if(dpiValue <= 180) {
                    resultString = "large-mdpi";
                } else if(dpiValue <= 260) {
                    resultString = "large-hdpi";
                } else if(dpiValue <= 340) {
                    resultString = "xlarge-xhdpi";
                }else{
                    resultString = "xlarge-xxhdpi";
                }
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                if (dpiValue <= 140) {
                    resultString = "normal-ldpi";
                } else if(dpiValue <= 180) {
                    resultString = "normal-mdpi";
                } else if(dpiValue <= 260) {
                    resultString = "normal-hdpi";
                } else if(dpiValue <= 340) {
                    resultString = "xlarge-xhdpi";
                }else{
                    resultString = "xlarge-xxhdpi";
                }
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                if (dpiValue <= 140) {
                    resultString = "small-ldpi";
                } else if(dpiValue <= 180) {
                    resultString = "small-mdpi";
                } else if(dpiValue <= 260) {
                    resultString = "small-hdpi";
                } else if(dpiValue <= 340) {
                    resultString = "xlarge-xhdpi";
                }else{
                    resultString = "xlarge-xxhdpi";
                }
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                if (dpiValue <= 140) {
                    resultString = "xlarge-ldpi";
                } else if(dpiValue <= 180) {
                    resultString = "xlarge-mdpi";
                } else if(dpiValue <= 260) {
                    resultString = "xlarge-hdpi";
                } else if(dpiValue <= 340) {
                    resultString = "xlarge-xhdpi";
                }else{
                    resultString = "xlarge-xxhdpi";
                }
                break;
        }

        return resultString;
    }
    
	/**
	 * Joins the OS name, release, manufacturer and model, for example "android <release>
	 * <manufacturer> / <model>".
	 */
	public String getShortHardwareString(){
		return getOsName() + ' ' + android.os.Build.VERSION.RELEASE + ' ' + android.os.Build.MANUFACTURER + " / " + android.os.Build.MODEL;
	}	
    
    /**
     * Reads versionName from the package manager for the context's own package. Any failure is
     * logged and reported as "0.0.0".
     */
    public String getAppVersionInManifest(Context appContext){
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            return pInfo.versionName;
        }
        catch (Throwable e) {
            Log.e("getAppVersion", "Error", e);
            return "0.0.0";
        }
    }    

    /**
     * Returns 0 on any failure, without logging.
     */
    public int getAppVersionCode(Context appContext) {
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (Throwable e) {
            return 0;
        }
    }
    
    /**
     * Returns the APP_VERSION passed to the constructor, not the manifest value; the context
     * argument is not read.
     */
    public String getAppVersion(android.content.Context appContext){
        try {
            return APP_VERSION;
        }
        catch (Throwable e) {
            Log.e("getAppVersion", "Error", e);
            return "0.0.0";
        }
    }

    /**
     * Both conditions are needed: USE_GP_VALIDATION must be set, and the active PayLib instance
     * must be the Google Play implementation.
     */
    public static boolean usesPaymentValidation() {
        return USE_GP_VALIDATION && PayLib.get() instanceof PayLibGooglePlayApi;
    }

    public static boolean USE_GP_VALIDATION = false;

	public static AboProduct.AboDescriptionTexts ABO_PRODUCT_DESC_TEXTS = null;

    public static int HELLO_MESSAGE_DIALOG_LAYOUT = R.layout.in_app_message_dialog;
    public static int INAPP_MESSAGE_DIALOG_LAYOUT = R.layout.in_app_message_dialog;
    public static int INAPP_MESSAGE_CONTAINER_ID = 0;
    public static int HELLO_MESSAGE_CONTAINER_ID = 0;
    public static int INAPP_MESSAGE_MAX_HISTORY_SIZE = 1;

    public static String SINGLE_PURCHASE_DATE_FORMAT_PATTERN = ".*yyyy_MM_dd.*";
}
