/*
 * Wraps a group's JSON properties object and reads each setting on demand, using a default when
 * the key is absent. Only the print subscription ids are parsed up front, in fromJSON, and kept as
 * an array.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.Settings;

import org.json.JSONObject;

public class PdfGroupProperties {
	public static final String EXTERNAL_ID = "externalId";
	public static final String PDFS_COUNT = "pdfscount";
	public static final String DOWNLOADABLE_COUNT = "downloadablecount";
	public static final String MY_PDFS_COUNT = "mypdfscount";
	public static final String UNIQUE_KEY = "uniqueKey";
	public static final String PUBLISHER = "publisher";
	public static final String TAGS = "tags";
	public static final String PRINTABO_COUNTRY = "printAboCountry";
	
	/**
	 * Separates the ids inside printAboMultipleId.
	 */
	public static final String MULTIPLE_PRINT_ABO_IDS_DELIMETER = ";";
	
	public static final String INFO_TEXT = "infoText";
	public static final String ALLOW_TO_DOWNLOAD_OLD_ISSUES_FOR_FREE = "allowToDownloadOldIssuesForFree";
	public static final String PAGE_BY_PAGE_DOWNLOAD = "pageByPageDownload";
	public static final String SEND_PAGE_VIA_EMAIL = "sendPageViaEmail";
	public static final String PDF_PORTRAIT_50_ZOOM = "pdfPortrait50zoom";
	public static final String PDF_LANDSCAPE_50_ZOOM = "pdfLandscape50zoom";
	public static final String ALLOW_DOWNLOAD_SOAE = "allowDownloadSOAE";
	public static final String BUY_MAIN_ONLY = "buyMainOnly";
	
	public static final String ADS = "ads";
	public static final String SSO = "sso";
	public static final String PROMOS = "promos";
	public static final String PUSH = "push";
	
	public static final String PROBE_ABO_DAYS = "probeaboDays";
	public static final String PAGES_REVIEW = "pagesreview";
	
	
	private JSONObject mObject;
	private String[] mPrintAboIds;

	/**
	 * printAboMultipleId takes precedence over printAboId. The value "a;;b" gives {"a", "", "b"},
	 * and because String.split drops trailing empty strings, "a;" gives {"a"}. An empty value, a
	 * missing printAboId or any exception gives an empty array, so the field is never null after
	 * this method.
	 */
	public static PdfGroupProperties fromJSON(JSONObject aObject) {
		PdfGroupProperties out = new PdfGroupProperties();
		out.mObject = aObject;
		try {
			if (aObject.has("printAboMultipleId")) {
				String id = aObject.getString("printAboMultipleId");
				if (id.length() > 0) {
					out.mPrintAboIds = id.split(MULTIPLE_PRINT_ABO_IDS_DELIMETER);
				} else { 
					out.mPrintAboIds = new String[0];
				}	
			} else {
				String id = aObject.getString("printAboId");
				if (id.length() > 0) {
					out.mPrintAboIds = new String[1];
					out.mPrintAboIds[0] = id;
				} else {					
					out.mPrintAboIds = new String[0];
				}
			}
		} catch (Exception e) {
			out.mPrintAboIds = new String[0];
		}
		return out;
	}

	/**
	 * Serializes the whole wrapped object, including keys that have no getter here.
	 */
	public String asJson() {
		return mObject.toString();
	}

	public String getExternalAboId() {
		// Returns null, not an empty string, when externalId is missing.
		return mObject.optString(EXTERNAL_ID, null);
	}

	/**
	 * Returns the stored array itself, so changes made by a caller show in later calls.
	 */
	public String[] getPrintAboIds() {
		return mPrintAboIds;
	}
	
	/**
	 * Each of the count getters reads 0 when its key is absent.
	 */
	public int getPdfsCount() {
		return mObject.optInt(PDFS_COUNT, 0);
	}

	public int getDownloadableCount() {
		return mObject.optInt(DOWNLOADABLE_COUNT, 0);
	}
	
	public int getMyPdfsCount() {
		return mObject.optInt(MY_PDFS_COUNT, 0);
	}
	
	public String getUniqueKey() {
		return mObject.optString(UNIQUE_KEY,"");
	}
	
	public String getPublisher(){
		return mObject.optString(PUBLISHER,"");
	}
	
	/**
	 * The one-argument optString returns an empty string when the key is missing.
	 */
	public String getTags(){
		return mObject.optString(TAGS);
	}
	
	public String getInfoText() {
		return mObject.optString(INFO_TEXT);
	}
	
	public boolean getFlagSendPageViaEmail() {
		return mObject.optBoolean(SEND_PAGE_VIA_EMAIL, false);
	}
	
	public boolean getFlagPageByPageDownload() {
		return mObject.optBoolean(PAGE_BY_PAGE_DOWNLOAD, false);
	}
	
	public boolean getFlagAllowToDownloadOldIssuesForFree() {
		return mObject.optBoolean(ALLOW_TO_DOWNLOAD_OLD_ISSUES_FOR_FREE, false);
	}
	
	public boolean getFlagAllowDownloadSoae(){
		return mObject.optBoolean(ALLOW_DOWNLOAD_SOAE, false);
	}
	
	public int getPagesReview(){
		return mObject.optInt(PAGES_REVIEW, 0);
	}

	public boolean getFlagAds(){
		return mObject.optBoolean(ADS, false);
	}

	public boolean getFlagSSO(){
		return mObject.optBoolean(SSO, false);
	}

	public boolean getFlagPromos(){
		return mObject.optBoolean(PROMOS, false);
	}

	public boolean getFlagPush(){
		return mObject.optBoolean(PUSH, false);
	}
	
	public int getProbeAboDays(){
		return mObject.optInt(PROBE_ABO_DAYS, 0);
	}
	
	/**
	 * Unlike the other flags, this one defaults to true.
	 */
	public boolean getFlagPdfPortrait50Zoom(){
		return mObject.optBoolean(PDF_PORTRAIT_50_ZOOM, true);
	}
	
	public boolean getFlagPdfLandscape50Zoom(){
		return mObject.optBoolean(PDF_LANDSCAPE_50_ZOOM, false);
	}
	
	/**
	 * Falls back to the Settings country code both when the key is missing and when it holds an
	 * empty string.
	 */
	public String getPrintAboCountry() {
		String c = mObject.optString(PRINTABO_COUNTRY, Settings.get().getCountryCode());
		if (c.length() == 0) return Settings.get().getCountryCode();
		return c;
	}
	
	public boolean getFlagBuyMainOnly(){
		return mObject.optBoolean(BUY_MAIN_ONLY, false);
	}

	/**
	 * The getBoolean overloads are chosen by the type of blubb and read with the matching opt
	 * method, so the long and int versions return numbers, not booleans.
	 */
	public boolean getBoolean(String key, boolean blubb) {
		return mObject.optBoolean(key, blubb);
	}
	
	public long getBoolean(String key, long blubb) {
		return mObject.optLong(key, blubb);
	}
	
	public int getBoolean(String key, int blubb) {
		return mObject.optInt(key, blubb);
	}
	
	public String getString(String key, String blubb) {
		return mObject.optString(key, blubb);
	}
	
	public double getDouble(String key, double blubb) {
		return mObject.optDouble(key, blubb);
	}
	
	public String getInfoText(String blubb) {
		return mObject.optString(INFO_TEXT, blubb);
	}	
}
