/*
 * Sends analytics events for login, logout, purchases, opened issues and issue downloads to
 * P4PLifeTracker, and keeps the auto-login and anonymized-tracking flags in the app preferences.
 * The constructor subscribes to two zip download events, and uiEvent turns them into
 * download-complete or download-failed events. Callers should report each download start through
 * setDownloadProperties before it ends, because uiEvent reads the stored auto-download flag and
 * start time for that pdf id. The issue, download and purchase methods catch every Throwable, so a
 * failure inside them drops the event without reaching the caller, while the login and logout
 * methods let exceptions through.
 */
package com.obnomex.p4p.tracking;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.NetworkMonitor.NETWORK;
import com.obnomex.util.download.zip.ZipDir;

import java.io.File;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements EvReceiver so the event bus can pass zip download results to uiEvent.
 */
public class P4PTracking
        implements EvReceiver
{
    /**
     * Event names sent as the first argument of trackEvent.
     */
    public static final String TRACKING_LOGIN_EVENT = "login";
    public static final String TRACKING_LOGOUT_EVENT = "logout";
    public static final String TRACKING_PURCHASE_EVENT = "purchase";
    public static final String TRACKING_ISSUE_OPEN_EVENT = "open_issue";
    public static final String TRACKING_ISSUE_DOWNLOAD_FAILED = "download_fail";
    public static final String TRACKING_ISSUE_DOWNLOAD_COMPLETE = "download";
    public static final String CP_APP_TYPE = "app_type";
    public static final String CP_APPID = "app_id";
    public static final String CP_APP_TYPE_P4P = "p4p";
    public static final String CP_BUILD_TYPE = "app_build_type";
    public static final String CP_SSOID = "sso_id";
    public static final String CP_ACTIVE_PUSH_CHANNELS = "active_push_channels";
    public static final String CP_PUSH_ENABLED = "push_enabled";
    public static final String CP_ANONYMOUS = "anonymous";
    public static final String CP_SELECTED_REGION = "selected_region";
    /**
     * Preference keys read and written by the flag getters and setters below.
     */
    public static final String PREF_TRACKING_ANONYMIZED = "p4pTrackingAnonymized";
    public static final String PREF_TRACKING_AUTOLOGIN = "p4pTrackingAutologin";
    protected App mApp;
    protected SharedPreferences mAppPrefs;
    /**
     * Used by isTrackingAnonymized only while no preference has been stored.
     */
    protected final boolean mTrackingIsAnonymizedByDefault;
    /**
     * Pdf ids whose current download was started automatically; filled by setDownloadProperties
     * and cleared by uiEvent when a non-PPD zip finishes or fails.
     */
    protected HashSet<Integer> mAutoDownloadInitiatedPdfIds = new HashSet<Integer>();
    /**
     * Download start time per pdf id, sent with the zip events; entries are overwritten on the
     * next start but not removed by this class.
     */
    protected SparseArray<Long> mDownloadStartTimesTimestamps = new SparseArray<Long>();

    public P4PTracking(App application, boolean anonymizedByDefault)
    {
        mApp = application;
        mTrackingIsAnonymizedByDefault = anonymizedByDefault;

        mAppPrefs = App.getPreferences();

        // Both names are matched in uiEvent; the first one is compared ignoring case, the second
        // exactly.
        EV.register("evZipDirReady", this);
        EV.register("evZipDirDlError", this);
    }

    /**
     * Prefix rules win over duration; note that the end time comes before the start time. Example:
     * start 0, end 86,400,000 ms (one day) is below 129,600,000, so SINGLE; a 30-day span gives
     * ABO. A null productId throws NullPointerException.
     */
    public static PURCHASE_TYPE determinePurchaseType(String productId, long subEnd, long subStart)
    {
        long duration = subEnd - subStart; // in ms

        if(productId.startsWith("freeIssue."))
            return PURCHASE_TYPE.FREEISSUE;
        else if(productId.startsWith("probeAbo."))
            return PURCHASE_TYPE.PROBEABO;
        else if(productId.startsWith("Coupon-"))
            return PURCHASE_TYPE.COUPON;
        else if(productId.startsWith("PrintAbo."))
            return PURCHASE_TYPE.PRINTABO;

        // 24*60*60*1000*1.5 is 129,600,000 ms, computed as a double because of the 1.5 factor.
        if(duration>0 && duration < (24 * 60 * 60 * 1000 * 1.5))
            return PURCHASE_TYPE.SINGLE;

        if(duration > (24 * 60 * 60 * 1000 * 1.5))
            return PURCHASE_TYPE.ABO;

        // Reached for a zero or negative duration or one of exactly 1.5 days.
        return null;
    }


    /**
     * Appended as the last argument of every event here except logout.
     */
    protected String getAutoLoginParameter()
    {
        if(isAutoLogin())
            return "1";

        return "0";
    }

    public boolean isAutoLogin()
    {
        // False until setAutoLogin has stored a value.
        return mAppPrefs.getBoolean(PREF_TRACKING_AUTOLOGIN, false);
    }

    public boolean isTrackingAnonymized()
    {
        // A stored preference overrides the constructor default.
        return mAppPrefs.getBoolean(PREF_TRACKING_ANONYMIZED, mTrackingIsAnonymizedByDefault);
    }

    /**
     * The type must be non-null, since switching on a null enum throws NullPointerException.
     */
    public String purchaseTypeToString(PURCHASE_TYPE type)
    {
        switch(type)
        {
            case ABO:
                return "ABO";
            case AUTORENEWAL:
                return "AUTORENEWAL";
            case COUPON:
                return "COUPON";
            case BUNDLE:
                return "BUNDLE";
            case SINGLE:
                return "SINGLE";
            case PROBEABO:
                return "PROBEABO";
            case PRINTABO:
                return "PRINTABO";
            case FREEISSUE:
                return "FREEISSUE";
        }

        return "";
    }

    @SuppressLint("ApplySharedPref")
    public void setAutoLogin(boolean autoLogin)
    {
        // commit() writes synchronously, which the SuppressLint allows, so the value is stored
        // when the method returns.
        mAppPrefs.edit().putBoolean(PREF_TRACKING_AUTOLOGIN, autoLogin).commit();
    }

    /**
     * Passing false removes an id left over from an earlier automatic download of the same pdf;
     * the timestamp is sent unchanged with the later download event.
     */
    public void setDownloadProperties(int pdfId, boolean isAutoDownload, long startTimestamp)
    {
        if(isAutoDownload)
            mAutoDownloadInitiatedPdfIds.add(pdfId);
        else
            mAutoDownloadInitiatedPdfIds.remove(pdfId);

        mDownloadStartTimesTimestamps.put(pdfId, startTimestamp);
    }

    @SuppressLint("ApplySharedPref")
    public void setTrackingAnonymized(boolean anonymizedTracking)
    {
        mAppPrefs.edit().putBoolean(PREF_TRACKING_ANONYMIZED, anonymizedTracking).commit();
    }

    /**
     * subscriptionsArray must be non-null; with no try block here, any exception reaches the
     * caller.
     */
    public void trackExternalAboLogin(boolean success, JSONArray subscriptionsArray, Date loginExpirationDate, String temptoken)
    {
        String subscriptionStr = subscriptionsArray.toString();
        long loginExpireTimestamp = 0;
        if (loginExpirationDate != null)
            loginExpireTimestamp = loginExpirationDate.getTime()/1000;

        if(temptoken == null)
            temptoken = "";

        P4PLifeTracker.get().trackEvent(TRACKING_LOGIN_EVENT,
                    success ? 1 : 0,
                    subscriptionStr,
                    loginExpireTimestamp,
                    temptoken,
                    getAutoLoginParameter());
    }

    public void trackExternalAboLogout(boolean success)
    {
        P4PLifeTracker.get().trackEvent(TRACKING_LOGOUT_EVENT, success ? 1 : 0);
    }

    /**
     * A null issueType throws inside the try, so no event is sent.
     */
    public void trackIssueOpened(int issueId, int groupId, int docId, String issueType)
    {
        try
        {
            int isHtmlIssue = 0;
            if(issueType.equals("html"))
                isHtmlIssue = 1;

            P4PLifeTracker.get().trackEvent(TRACKING_ISSUE_OPEN_EVENT, "", issueId, groupId, docId, isHtmlIssue, getAutoLoginParameter());
        }
        catch(Throwable e)
        {}
    }

    public void trackPageByPageDownloadFail(File file, int currPageIdx, final String deliveryUrl)
    {
        try
        {
            // The file name must be the numeric pdf id; otherwise parseInt throws and the event is
            // dropped, as it is when no document has that id.
            int pdfId = Integer.parseInt(file.getName());
            PdfDocument pdfDoc = App.get().getState().getPdfPlaces().findDocumentById(pdfId);

            NETWORK nwType = NetworkMonitor.get().getActiveNetwork();


            // MOBILE is always reported as "3G"; any other or null network type gives "UNKNOWN".
            String netTypeZipStr = "UNKNOWN";
            if(nwType == NETWORK.WIFI)
                netTypeZipStr = "WIFI";
            else if(nwType == NETWORK.MOBILE)
                netTypeZipStr = "3G";

            int isAutoDl = 0;
            // The auto flag is 1 only while the app is not active; unlike uiEvent, this path keeps
            // the id in the set.
            if(mAutoDownloadInitiatedPdfIds.contains(pdfDoc.getId()))
            {
                if(!GlobalAppMonitor.isAppActive())
                    isAutoDl = 1;
            }

            P4PLifeTracker.get().trackEvent(TRACKING_ISSUE_DOWNLOAD_FAILED,
                    isAutoDl,
                    pdfId,
                    pdfDoc.getGroupId(),
                    currPageIdx,
                    deliveryUrl,
                    netTypeZipStr,
                    getAutoLoginParameter());
        }
        catch(Throwable e)
        { }
    }

    /**
     * validFrom, validTo and jsonData must be non-null; a null purchaseType is derived from the
     * validity span.
     */
    public void trackPurchase(String productId, PURCHASE_TYPE purchaseType, int numberOfIssues, int purchaseSource, Date validFrom, Date validTo, PurchaseJson jsonData)
    {
        try
        {
            if(purchaseType == null) //guess purchaseType from productId
                purchaseType = determinePurchaseType(productId, validTo.getTime(), validFrom.getTime());

            // Dates are sent in whole seconds.
            long validFromInSec = validFrom.getTime()/1000;
            long validToInSec = validTo.getTime()/1000;

            P4PLifeTracker.get().trackEvent(TRACKING_PURCHASE_EVENT,
                    productId,
                    numberOfIssues,
                    purchaseTypeToString(purchaseType),
                    "android",
                    purchaseSource,
                    validFromInSec,
                    validToInSec,
                    jsonData.toString(),
                    getAutoLoginParameter());
        }
        catch(Throwable e)
        { }
    }

    /**
     * Returns true for any event name and even when handling failed.
     */
    @Override
    public boolean uiEvent(String name, Object obj)
    {
        try
        {
            if(name.equalsIgnoreCase("evZipDirReady"))
            {
                ZipDir zipDirReady = (ZipDir) obj;
                PdfDocument pdfDoc = App.get().getState().getPdfPlaces().findDocumentById(zipDirReady.getPdfId());


                int isPpdZip = 0;
                // Marks the download as a PPD zip when its final URL is the first-page URL of that
                // scheme.
                if(PdfDocument.isPPDUrlFirstPageUrl(zipDirReady.getFinalDownloadUrl()))
                    isPpdZip = 1;

                // The source counts as common when the final URL equals the document's zip URL, or
                // when the document is on that host, the download is secure and the URL lacks the
                // failure marker parameter.
                String akamaiDlUrl = pdfDoc.getPdfZipAkamiUrl();
                boolean classicDlUrl = zipDirReady.getFinalDownloadUrl().equals(akamaiDlUrl);
                boolean akamaiDlSrc = pdfDoc.isOnAkamai() && zipDirReady.isSecureDownload() && !zipDirReady.getFinalDownloadUrl().contains("&AKAMAIFAILED=1");

                int isCommonDlSrc = 0;
                if(classicDlUrl || akamaiDlSrc)
                    isCommonDlSrc = 1;

                int isAutoDl = 0;
                if(mAutoDownloadInitiatedPdfIds.contains(pdfDoc.getId()))
                {
                    if(!GlobalAppMonitor.isAppActive())
                        isAutoDl = 1;

                    // For a PPD zip the id stays in the set, so later events for the same pdf
                    // still count as auto-initiated; any other zip clears it.
                    if(isPpdZip == 0)
                        mAutoDownloadInitiatedPdfIds.remove(pdfDoc.getId());
                }

                String[] arBoughtProduct = App.get().getProductsForTracking(pdfDoc);
                JSONArray pdfProdIdJson = new JSONArray();

                for(int i=0; i<arBoughtProduct.length; i++)
                    pdfProdIdJson.put(arBoughtProduct[i]);

                // An empty product list is sent as ["free"].
                if(pdfProdIdJson.length() == 0)
                    pdfProdIdJson.put("free");

                // The start time falls back to the current Unix timestamp when
                // setDownloadProperties never stored one for this pdf.
                P4PLifeTracker.get().trackEvent(TRACKING_ISSUE_DOWNLOAD_COMPLETE, //onComplete
                                    isAutoDl,
                                    pdfDoc.getId(),
                                    pdfDoc.getGroupId(),
                                    isCommonDlSrc,
                                    isPpdZip,
                                    pdfProdIdJson,
                                    zipDirReady.isPreviewZip() ? 1 : 0,
                                    mDownloadStartTimesTimestamps.get(zipDirReady.getPdfId(), App.get().getUnixTimestamp()),
                                    getAutoLoginParameter());
            }

            else if(name.equals("evZipDirDlError"))
            {
                ZipDir zipDirError = (ZipDir) obj;
                PdfDocument pdfDoc = App.get().getState().getPdfPlaces().findDocumentById(zipDirError.getPdfId());

                int isPpdZip = 0;
                if(PdfDocument.isPPDUrlFirstPageUrl(zipDirError.getFinalDownloadUrl()))
                    isPpdZip = 1;

                int isAutoDl = 0;
                if(mAutoDownloadInitiatedPdfIds.contains(pdfDoc.getId()))
                {
                    if(!GlobalAppMonitor.isAppActive())
                        isAutoDl = 1;

                    if(isPpdZip == 0)
                        mAutoDownloadInitiatedPdfIds.remove(pdfDoc.getId());
                }

                // The last download error is sent in the position the page-by-page failure event
                // uses for the delivery URL.
                String deliveryUrl = zipDirError.getLastDownloadError();

                NETWORK nwType = NetworkMonitor.get().getActiveNetwork();
                String netTypeZipStr = "UNKNOWN";
                if(nwType == NETWORK.WIFI)
                    netTypeZipStr = "WIFI";
                else if(nwType == NETWORK.MOBILE)
                    netTypeZipStr = "3G";

                // Fields differ from trackPageByPageDownloadFail: isPpdZip takes the page-index
                // position, and the preview flag and start time follow the network type.
                P4PLifeTracker.get().trackEvent(TRACKING_ISSUE_DOWNLOAD_FAILED, //download error
                                    isAutoDl,
                                    pdfDoc.getId(),
                                    pdfDoc.getGroupId(),
                                    isPpdZip,
                                    deliveryUrl,
                                    netTypeZipStr,
                                    zipDirError.isPreviewZip() ? 1 : 0,
                                    mDownloadStartTimesTimestamps.get(zipDirError.getPdfId(), App.get().getUnixTimestamp()),
                                    getAutoLoginParameter());
            }
        }
        catch(Throwable e)
        {  }

        return true;
    }

    /**
     * purchaseTypeToString maps each value to its own name as a string.
     */
    public enum PURCHASE_TYPE
    {
        AUTORENEWAL, SINGLE, ABO, COUPON, BUNDLE, PROBEABO, PRINTABO, FREEISSUE;
    }

    /**
     * Builder for the purchase detail object that trackPurchase sends as its string form; flags
     * are stored as "1" or "0" strings and each method returns this for chaining.
     */
    public static class PurchaseJson
            extends JSONObject
    {
        public final static String K_TRANSACTION_ID = "transaction_id", K_IS_RESTORED = "is_restored", K_IS_RENEWAL = "is_renewal", K_GP_TOKEN = "gp_token",
                K_ORIGINAL_STORE_PRODUCT = "original_store_product", K_IS_SANDBOX = "is_sandbox", K_VENDOR_ID = "vendor_id", K_AMOUNT="amount", K_CURRENCY="currency";

        /**
         * Both flags start at "0" so they are present even if their setters are never called.
         */
        public PurchaseJson(String transaction_id)
        {
            try
            {
                this.put(K_TRANSACTION_ID, transaction_id);
                this.put(K_IS_RESTORED, "0"); //default
                this.put(K_IS_RENEWAL, "0"); //default
            }
            catch(Throwable e) { }
        }

        /**
         * A null token leaves the key as it was; put failures are swallowed.
         */
        public PurchaseJson withGpToken(@Nullable String gp_token)
        {
            try
            {
                if(gp_token != null)
                    this.put(K_GP_TOKEN, gp_token);
            }
            catch(Throwable e) { }

            return this;
        }

        public PurchaseJson withIsRenewalFlag(boolean isRenewal)
        {
            try
            {
                this.put(K_IS_RENEWAL, isRenewal ? "1" : "0");
            }
            catch(Throwable e) { }

            return this;
        }

        public PurchaseJson withIsRestoredFlag(boolean isRestored)
        {
            try
            {
                this.put(K_IS_RESTORED, isRestored ? "1" : "0");
            }
            catch(Throwable e) { }

            return this;
        }

        public PurchaseJson withIsSandboxFlag(boolean isSandboxPurchase)
        {
            try
            {
                this.put(K_IS_SANDBOX, isSandboxPurchase ? "1" : "0");
            }
            catch(Throwable e) { }

            return this;
        }

        public PurchaseJson withOriginalStoreProduct(@Nullable String original_store_product)
        {
            try
            {
                if(original_store_product != null)
                    this.put(K_ORIGINAL_STORE_PRODUCT, original_store_product);
            }
            catch(Throwable e) { }

            return this;
        }

        public PurchaseJson withPriceAmount(@Nullable String amount)
        {
            try
            {
                if(amount != null)
                    this.put(K_AMOUNT, amount);
            }
            catch(Throwable e) { }

            return this;
        }

        public PurchaseJson withPriceCurrency(@Nullable String currency)
        {
            try
            {
                if(currency != null)
                    this.put(K_CURRENCY, currency);
            }
            catch(Throwable e) { }

            return this;
        }
    }
}
