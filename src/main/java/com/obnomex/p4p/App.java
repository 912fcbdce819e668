/*
 * Application subclass that acts as the process-wide hub of the reader app. onCreate registers the
 * instance as the singleton returned by get() and installs the configuration, mainActivityOnCreate
 * sets up the storage, image and download managers, and loadSS opens the abo, archive and push
 * stores for a file prefix. initApp starts an AppInitAsyncTask, and fireAppInit later dispatches
 * the state held in mState by its status code to the current activity, an event and the in-app
 * message dialogs. Purchases reach the AboModel through finalizePurchaseSuccess or the PayLib
 * restore callbacks, runP2PSync pushes unsynced items to the payment server, and
 * restoreAbosFromList rebuilds the model from the server payments list. Issue downloads use
 * ZipDlManager dirs that are also listed in the ArchiveModel, and purgeInaccesiblePdfsFromDisc
 * deletes issues the abos no longer grant.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.ViewTarget;
import com.obnomex.BuildTypeSettings;
import com.obnomex.analytics.AppInstanceDataProvider;
import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.analytics.TrackingManager;
import com.obnomex.events.EV;
import com.obnomex.p4p.autodownload.policy.BaseAutoDownloadPolicy;
import com.obnomex.p4p.autodownload.policy.DownloadPolicy;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageCouponTask;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.AutoAboPeriod;
import com.obnomex.p4p.model.BundleProduct;
import com.obnomex.p4p.model.DocAccessFilter;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfBundle;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.sso.SSO;
import com.obnomex.p4p.sso.SSOWebViewActivity;
import com.obnomex.p4p.tracking.P4PTracking;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.paylib.googleplaylib.PayLibGooglePlayApi;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.AppsUtil;
import com.obnomex.util.DateUtils;
import com.obnomex.util.DeviceIdentificationHash;
import com.obnomex.util.FLog;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.UpdateableTextAssets;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadCompletedListener;
import com.obnomex.util.gui.UITask;
import com.obnomex.util.images.ImageManager;
import com.obnomex.util.thumbs.ThumbsManager;


import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * Besides being the Application, the instance is the completion listener handed to zip downloads
 * in downloadDoc, the restore listener handed to PayLib in
 * restoreManagedItemsFromStoreAndPurgeInaccesibleContent, and the data provider passed to
 * P4PLifeTracker in onCreate.
 */
public abstract class App extends Application
        implements AppIdUnregisterTask.AppIdUnregisterTaskListener, ZipDownloadCompletedListener,
        PayLib.PayLibRestoreListener, AppInstanceDataProvider {

    public static final String DBG_TAG_LIFECYCLE = "AppLifeCycle";
    public static final String DBG_TAG_DLREPORTS = "DlReports";

    /**
     * Preference key for the last known server time in milliseconds; latestServerTimeMillis reads
     * it with -1 meaning it was never stored.
     */
    public static final String K_SERVER_TIME = "currServerTime";
    public static final String TIMEZONE_DE = "Europe/Berlin";

    /**
     * Name of the private preference file behind getPreferences; the device list for first-start
     * detection lives in the separate file from getPreferencesBackup.
     */
    private static final String PREF_STORE_NAME = "appPreferences";

    private static final String PREF_AUTO_DELETE_OLD_PDFS_ENABLED = "autoDeleteOldIssuesEnabled";
    private static final String PREF_AUTO_DELETE_OLD_PDFS_DAYS = "autoDeleteOldIssuesDays";

    /**
     * Key in the backup preference file under which the set of device hashes that have already run
     * the app is kept.
     */
    private static final String BACKED_PREF_APP_RUNNED_ON_DEVICES = "prefAppRunnedOnDevicesSet";

    /**
     * Returns the instance stored by onCreate; before onCreate has run it is null, so the static
     * helpers such as getPreferences throw a NullPointerException then.
     */
    public static App get() {
        return smSingleton;
    }

    public static SharedPreferences.Editor editPreferences() {
        // Each call creates a new editor; changes only persist once the caller commits or applies
        // it, as the setters further down do with commit.
        return getPreferences().edit();
    }

    public static SharedPreferences getPreferences() {
        return get().getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean appIsReleaseBuild() {
        // A build counts as release when the configured HOCKEY_APPID_SETTING is the LIVE enum
        // value.
        return C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE;
    }

    /**
     * Both executors are single-threaded schedulers, so tasks submitted to one run one after
     * another in submission order, and reporting work has its own thread instead of queueing
     * behind P4P tasks.
     */
    public static ScheduledExecutorService getP4PReportingTaskExecutor() {
        return P4P_REPORTING_TASK_EXECUTOR;
    }

    public static ScheduledExecutorService getP4PTaskExecutor() {
        return P4P_TASK_EXECUTOR;
    }

    /**
     * Called for downloads on which downloadDoc registered this instance; the default does
     * nothing.
     */
    @Override
    public void onZipDownloadCompleted(ZipDownload activity) {

    }

    /**
     * Die Klasse, die nach dem Starten der Anwendung verwendet wird.
     * @return
     */
    public Class<?> getStartActivityClass() {
        // Null until setStartActivityClass is called; getSimpleAppStartPendingIntent then falls
        // back to the package launch intent.
        return mStartActivityClass;
    }

    /**
     * Diese Methode wird benutzt um zu ermitteln ob es sich um ein Tablet handelt.
     * @return
     */
    public boolean ANDROID_TABLET() {
        // smallestScreenWidthDp is the shorter screen side in dp, independent of orientation. An
        // undefined value counts as tablet; otherwise 530 dp is the threshold, so 600 gives true
        // and 411 gives false.
        Configuration config = getResources().getConfiguration();
        int screenWidthDp = config.smallestScreenWidthDp;
        if (screenWidthDp == Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED) {
            return true;
        } else if (screenWidthDp >= 530) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Override this method in app subclass, return true for Kindle build, default false.
     * This returned value will be used to choose right store-url for the Application.
     *
     * @return
     */
    public boolean AMAZON_KINDLE() {
        // While this returns false, getStoreUrlForThisApp, getAppTargetPlatfrom and the
        // forced-update link in fireAppInit fall through to the other platform branches.
        return false;
    }

    /**
     * Methode, die nur fuer BlackBerry benoetigt wird.
     * Override this method in app subclass, return true for BlackBerry build, default false.
     * This returned value will be used to choose right store-url for the Application.
     *
     * @return
     */
    public boolean BLACKBERRY() {
        return false;
    }

    /**
     * Override this method in app subclass to change whether non-consumable in-app items are restored
     * from the store, default true.
     *
     * @return
     */
    public boolean USES_NONCONSUMABLE_IAP_ITEMS() {
        // When a subclass returns false, restoreManagedItemsFromStoreAndPurgeInaccesibleContent
        // skips the store restore and purges downloaded issues right away against the local abo
        // model.
        return true;
    }

    /**
     * Compared in onCreate with the running process name to detect secondary processes and give
     * them their own WebView data directory suffix.
     */
    protected abstract String getAppMainProcessName();

    /**
     * Called once in onCreate after the singleton is set; the result becomes the global C.get read
     * throughout this class.
     */
    protected abstract C setupConfig();

    public App() {
    }

    public App(Application context) {
        // Attaches the given application as base context so Context calls on this instance resolve
        // through it; this constructor does not run onCreate.
        attachBaseContext(context);
    }

    /**
     * Sets the name of the class, which shall be used as starting Activity of the App.
     *
     * @param clazz - class to set
     */
    public void setStartActivityClass(Class<?> clazz) {
        mStartActivityClass = clazz;
    }

    /**
     * Get app version.
     *
     * @return
     */
    public String getAppVersionFull() {
        // Fills fullAppVersionFormat with the configured APP_VERSION, then the appRev and
        // p4pLibRev string resources, in that order.
        String DBG_appVersion = getString(R.string.appRev);
        String P4PLibVersion = getString(R.string.p4pLibRev);
        return getString(R.string.fullAppVersionFormat, C.get.APP_VERSION, DBG_appVersion, P4PLibVersion);
    }

    /**
     * Get app target platform - it says target, what this release is built for:
     * Android, Kindle or BlackBerry.
     *
     * @return
     */
    public String getAppTargetPlatfrom() {
        // AMAZON_KINDLE() is tested before BLACKBERRY(), so a subclass returning true from both
        // gets the first label.
        String val = "Android";
        if (AMAZON_KINDLE()) {
            val = "Kindle";
        } else if (BLACKBERRY()) {
            val = "BlackBerry";
        }
        return val;
    }

    /**
     * Get the state obtained from main JSON
     *
     * @return
     */
    public AppState getState() {
        // Null until a state has been stored; fireAppInit replaces a null state with an error
        // state of status -1000, while fireAppDeactivated only invalidates the existing object.
        return mState;
    }

    synchronized void applyState(AppState state) {
        // SSO is rebuilt for every new state because its setup reads the state; ssoInit keeps the
        // old SSO object when the new one compares equal.
        mState = state;
        ssoInit(state);
    }

    private AppState mState;

    /**
     * Add document to Download queue.
     *
     * @param document
     * @return
     */
    public boolean downloadDoc(PdfDocument document) {

        // The disk-space check runs first so no archive entry is created for a download that
        // cannot fit. Any exception from it, for example when no activity is current, is swallowed
        // and the download goes ahead.
        try {
            if (P4PStorageManager.get().insufficientDiskSpace(document)) {
                getCurrActivity().showMsgInsufficientDiskSpaceDialog(null
                        , getString(R.string.lowMemoryWarning), getString(R.string.ok), null);
                return false;
            }
        } catch (Throwable e) {
            //ignore
        }

        // The document is added to the archive and saved before the download starts, so it is
        // listed even when its zip dir is already complete or the start fails and false is
        // returned.
        ArchiveModel archiveModel = App.get().archive();

        ZipDir zipDir = getZipDirForDoc(document);

        // This instance is registered as completion listener before any start, so it also covers
        // downloads that finish quickly.
        ZipDownload download = zipDir.download(true);

        download.addDownloadCompletedListener(this);
        archiveModel.addDocument(document, true);
        archiveModel.save();

        // Access through a temporary doc access or a print abo valid at the current time is copied
        // into local doc access for this document at download time.
        if (abo().hasTmpDocAccess(document)
                || abo().hasValidPrintAbo(document.getGroup(), Settings.get().getTime()))
            abo().addLocalDocAccess(document);

        // status 3: zip dir is already complete
        if (zipDir.getStatus() != 3) {
            // For page-by-page zips whose URL is a first-page URL, an extra completion listener
            // fetches the remaining page parts into the same dir once the first zip has arrived,
            // with the same secure-download setting.
            if (PdfDocument.isPPDUrlFirstPageUrl(zipDir.getUrl())) {
                download.addDownloadCompletedListener(new PdfPPDService.PPDPartsDownload(zipDir.getDir(),
                        document.getPdfAkamaiZipPPDUrlTemplate(), document.getPdfZipPPDUrlTemplate(), isSecureDownload(), false));
            }
            // Tracking runs only when startDownload reports success and records whether the
            // download began while the app was not active, with the start time in Unix seconds.
            if (download.startDownload()) {
                p4pTracking().setDownloadProperties(document.getId(), !GlobalAppMonitor.isAppActive(), App.get().getUnixTimestamp());
                return true;
            }
        }

        return false;
    }

    public P4PInstanceParams p4pInstanceParams() {
        // Created lazily on first access through initInstanceParams, which subclasses can override
        // to supply their own type.
        if (mP4PInstanceParams == null)
            mP4PInstanceParams = initInstanceParams();
        return mP4PInstanceParams;
    }

    public P4PHttp p4pHttp() {
        // Created lazily on first access through initP4PHttp, which subclasses can override.
        if (mP4PHttp == null)
            mP4PHttp = initP4PHttp();
        return mP4PHttp;
    }

    protected P4PTracking initP4PTracking() {
        // Default tracking with the second flag false; onCreate stores the result, so
        // p4pTracking() returns null before onCreate has run.
        return new P4PTracking(this, false);
    }

    protected void initOnMainActivityCreate() {
        // Called once from mainActivityOnCreate; the default sets PayLib up without payments and
        // subclasses may override it.
        PayLib.initNoPayments(this);
    }

    protected P4PHttp initP4PHttp() {
        return new P4PHttp();
    }

    protected P4PInstanceParams initInstanceParams() {
        return new P4PInstanceParams();
    }

    public P4PTracking p4pTracking() {
        return mP4PTracking;
    }

    /**
     * Returns preview zip dir for this doc
     */
    public ZipDir getPreviewZipDirForDoc(PdfDocument doc) {
        // With an additional preview URL, both URLs are handed to ZipDlManager as an array with
        // that URL first and the plain preview URL after it; size 0 is passed either way.
        String akamai = doc.getPdfPreviewZipAkamaiUrl();
        ZipDir zipDir;
        if (akamai == null)
            zipDir = ZipDlManager.get().getZipDir(doc.getPreviewDirName(), doc.getPdfPreviewZipUrl(),
                    doc.getFileVersion(), 0);
        else
            zipDir = ZipDlManager.get().getZipDir(doc.getPreviewDirName(), new String[]{akamai, doc.getPdfPreviewZipUrl()},
                    doc.getFileVersion(), 0);

        return zipDir;
    }

    /**
     * Returns zip dir for this doc
     */
    public ZipDir getZipDirForDoc(PdfDocument doc) {

        // The secure-download flag from the main JSON is applied to the dir only when true; this
        // method never switches a dir back to non-secure.
        boolean secureDownload = App.get().isSecureDownload();
        ZipDir zipDir = null;

        // Page-by-page download needs three switches: the document flag, the group's page-by-page
        // download property and the global USES_PAGE_BY_PAGE_PDF. Then the dir points at the zip
        // of page 1 with size 0; otherwise the full zip and its PDF size are used.
        if (doc.getFlagPageByPage() && doc.getGroup().getProperties().getFlagPageByPageDownload()
                && C.USES_PAGE_BY_PAGE_PDF) {
            String akamai = doc.getPdfAkamaiZipUrlForPage(1);
            if (akamai != null)
                zipDir = ZipDlManager.get().getZipDir(doc.getDirName(),
                        new String[]{akamai, doc.getPdfZipUrlForPage(1)}, doc.getFileVersion(), 0);
            else
                zipDir = ZipDlManager.get().getZipDir(doc.getDirName(),
                        doc.getPdfZipUrlForPage(1), doc.getFileVersion(), 0);
        } else {
            String akamai = doc.getPdfZipAkamiUrl();
            if (akamai != null)
                zipDir = ZipDlManager.get().getZipDir(doc.getDirName(),
                        new String[]{akamai, doc.getPdfZipUrl()}, doc.getFileVersion(), doc.getPdfSize());
            else
                zipDir = ZipDlManager.get().getZipDir(doc.getDirName(),
                        doc.getPdfZipUrl(), doc.getFileVersion(), doc.getPdfSize());
        }

        if (zipDir != null && secureDownload)
            zipDir.setSecureDownload(secureDownload);

        return zipDir;
    }

    public boolean isSecureDownload() {
        AppState state = App.get().getState();

        // False whenever the state, the main JSON or the parameter is missing; only the exact
        // string "1" enables it, so "true" or " 1" give false.
        if (state == null || state.getMainJSON() == null || state.getMainJSON().getParameter("secureDownload") == null)
            return false;

        if (state.getMainJSON().getParameter("secureDownload").equals("1"))
            return true;

        return false;
    }


    /**
     * Returns the base directory for stored files
     */
    public File getBaseStorageDir() {
        // Context.getExternalFilesDir returns null when shared storage is unavailable; loadSS
        // builds the store file paths from this directory.
        return getApplicationContext().getExternalFilesDir(null);
    }

    /**
     * Returns the language of the app texts
     *
     * @return
     */
    public String getTextsLanguage() {
        return getString(R.string.texts_language);
    }

    public Locale getTextsLocale() {
        // Follows the default locale, not the texts_language resource that getTextsLanguage reads.
        return Locale.getDefault();
    }

    public AboProduct.AboDescriptionTexts getAboDescriptionTexts() {
        // The text resources are passed in the order the AboDescriptionTexts constructor expects;
        // onCreate and onConfigurationChanged store the result in C.ABO_PRODUCT_DESC_TEXTS so it
        // follows locale changes.
        return new AboProduct.AboDescriptionTexts(getText(R.string.product_singlepurchase),
                getText(R.string.product_probeabo_day), getText(R.string.product_probeabo_days),
                getText(R.string.product_abo_xdays), getText(R.string.product_abo_month),
                getText(R.string.product_abo_xmonths), getText(R.string.product_abo_year));
    }

    public String getStoreUrlForThisApp() {
        // Builds the store listing URL from the package name; the BLACKBERRY() branch returns
        // null, so callers must handle a missing URL.
        if (AMAZON_KINDLE()) {
            return "http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName();
        } else if (BLACKBERRY()) {
            return null;
        } else {
            return "https://play.google.com/store/apps/details?id=" + getPackageName();
        }
    }

    /**
     * Set only after every manager in mainActivityOnCreate was initialized without throwing.
     */
    private boolean mAppCoreInitialized = false;

    /**
     * Called when the main activity is created. Initializes the core managers once.
     *
     * @param activity
     */
    public void mainActivityOnCreate(P4PActivity activity) {
        try {
            // Because the flag is set last and exceptions are swallowed, a failure midway leaves
            // it false and the next main activity creation runs the whole sequence again,
            // including managers that already succeeded.
            if (!mAppCoreInitialized) {
                GlobalAppMonitor.init(this);
                P4PStorageManager.Storage primaryStorage = null;
                // Primary storage is resolved before ZipDlManager is initialized, since the
                // download manager is bound to it.
                primaryStorage = P4PStorageManager.get().getPrimaryStorage(true);
                ThumbsManager.init(getApplicationContext(), getExternalCacheDir());
                ImageManager.init(getApplicationContext(), getExternalCacheDir());

                ZipDlManager.initWithPrimaryStorage(getApplicationContext(), primaryStorage);

                mTextAssetManager = new UpdateableTextAssets(getApplicationContext());

                initOnMainActivityCreate();
                mAppCoreInitialized = true;
            }
        } catch (Throwable e) {
            //we don't mind
        }
    }

    protected void setupAppInitTimeout() {
        // At most one timeout is pending, and none is scheduled without a current activity; the
        // InitTimeoutTask shows its dialog after APP_COLD_START_TIMEOUT_MILLIS.
        if (mAppInitTimeout == null && getCurrActivity() != null) {
            mAppInitTimeout = new InitTimeoutTask();
            getCurrActivity().runOnUIThreadDelayed(mAppInitTimeout,
                    C.APP_COLD_START_TIMEOUT_MILLIS);
        }
    }

    protected void cancelAppInitTimeout() {
        // requestCancel runs the task again on the UI thread with the cancelled flag, which
        // dismisses a shown dialog; when no timeout is pending the call throws and is ignored. The
        // field is cleared either way so setupAppInitTimeout can schedule a new one.
        try {
            mAppInitTimeout.requestCancel();
        } catch (Throwable e1) {
            //ignore
        }
        mAppInitTimeout = null;

    }

    public long getInitTimeStamp() {
        // 0 while no state exists, otherwise the timestamp of the current state.
        return mState == null ? 0 : mState.getTimestamp();
    }

    public UpdateableTextAssets getTextAssetManager() {
        return mTextAssetManager;
    }

    private UpdateableTextAssets mTextAssetManager;

    /**
     * Return activity, within which app functions. If no activity, e.g. because background initialization
     * is running, null is returned.
     *
     * @return
     */
    public P4PActivity getCurrActivity() {
        return mActivity;
    }

    public DownloadPolicy getDownloadPolicy() {
        return mDownloadPolicy;
    }

    protected void setupPayLibSkuMapping(AppState state) {
        // The Google Play SKU mapping from the main JSON is applied only for states with status 1
        // or 2 and only when the active PayLib is the Google Play implementation; any failure
        // leaves the previous mapping in place.
        try {
            if (state != null && PayLib.get() != null
                    && (state.getStatusCode() == 1 || state.getStatusCode() == 2)) {
                String mappingJsonText = state.getMainJSON().getGooglePlayProductMapping();
                if (mappingJsonText != null)
                    if (PayLib.get() instanceof PayLibGooglePlayApi)
                        PayLib.setDictionarySkuMapping(mappingJsonText);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Hook run first by fireOnAppIdChanged, before the cloud re-init and the events; the default
     * does nothing.
     */
    protected void onAppIdChanged(String oldId, String newId) {

    }

    /**
     * Hook run first by fireOnSsoIdChanged; the default does nothing.
     */
    protected void onSsoIdChanged(String newSsoId) {

    }

    public Platform.AppIdGetResult appIdGet(boolean setAllDocsVisible) {
        // Asks the server for the app id bound to this device's UDID, using the URL from the main
        // JSON; without a state or main JSON this throws.
        Platform.PlatformResult<Platform.AppIdGetResult> result = Platform.appIdGet(
                getState().getMainJSON().getGetAppIdUrl(), Settings.get().getUDID());

        // A null return means the call failed or the server reported failure; no local data is
        // changed in that case.
        if (result.comStatus && result.result.status) {
            Platform.AppIdGetResult appIdResult = result.result;
            // Reset and new ids are stored in Settings, the SSO id is forwarded, abos are rebuilt
            // from the server payments list and store items are restored. A reset is also
            // acknowledged to the server with the set-reset-flag call, and a new id additionally
            // runs the first-start check.
            if (appIdResult.isReset) {
                Settings.get().setAppId(appIdResult.appId);
                if (ssoEnabled())
                    sso().ssoIdReceived(appIdResult.p4pSsoId, false);
                restoreAbos(mState, mAboModel, mArchiveModel, setAllDocsVisible, true);
                Platform.appIdSetResetFlag(getState().getMainJSON().getSetResetFlagUrl(),
                        appIdResult.appId, Settings.get().getUDID());
                get().restoreManagedItemsFromStoreAndPurgeInaccesibleContent();
            } else if (appIdResult.isNew) {
                Settings.get().setAppId(appIdResult.appId);
                if (ssoEnabled())
                    sso().ssoIdReceived(appIdResult.p4pSsoId, false);
                restoreAbos(mState, mAboModel, mArchiveModel, setAllDocsVisible, true);
                get().restoreManagedItemsFromStoreAndPurgeInaccesibleContent();
                checkIsFirstStartOfTheApp();
            } else {
                // When the server asks for an old app id, the result is returned before any
                // restore so the caller can obtain that id; otherwise the known id is kept and
                // abos and store items are restored.
                if (appIdResult.isRequestOldAppId)
                    return appIdResult;
                if (ssoEnabled())
                    sso().ssoIdReceived(appIdResult.p4pSsoId, false);
                restoreAbos(mState, mAboModel, mArchiveModel, setAllDocsVisible, true);
                get().restoreManagedItemsFromStoreAndPurgeInaccesibleContent();
            }
            return appIdResult;
        }

        return null;
    }

    public void appIdGetOldIdFromUserOrUnregister(final String oldId) {
        // Throws IllegalStateException with a NoSuchMethodException cause; fireAppInit rethrows
        // exactly that combination for status 3, so subclasses whose states reach status 3 must
        // override this.
        throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet",
                new NoSuchMethodException());
    }

    @Override
    public void appIdUnregisterCompleted(boolean success) {
        // Same contract as appIdGetOldIdFromUserOrUnregister: a subclass handling app ids
        // overrides this callback.
        throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet",
                new NoSuchMethodException());
    }

    public enum APPID_GET {
        OK,
        PROVIDE_OLD,
        ERR
    }

    /**
     * Result of appIdRegisterDevice: OK after a successful restore, ERR_MAX_DEVICES only for the
     * server message "max devices!", ERR_UNKNOWN for every other failure.
     */
    public enum APPID_REGISTER {
        OK,
        ERR_MAX_DEVICES,
        ERR_UNKNOWN
    }

    /**
     * Hook run by initApp after Settings were initialized for a newly active user and before the
     * init task starts.
     */
    protected void afterInitSettings() {
    }

    public synchronized boolean initApp(final boolean force) {
        // The listener is cleared on every call, so fireAppInit reports to the current activity
        // unless a listener is set again afterwards.
        mInitListener = null;
        // A state loaded for another country code is dropped so it no longer counts as usable; a
        // state built for DE while Settings now holds AT forces a fresh init.
        if (mState != null && !Settings.get().getCountryCode().equals(mState.getInitCountryCode()))
            mState = null;

        // Status 1, 2 and 3 count as usable. Without a running task the return value is
        // !hasUsableState, e.g. false for a status-2 state even when force starts a fresh task;
        // with a task already running, false is returned only after firing a usable state.
        boolean hasUsableState = mState != null
                && (mState.getStatusCode() == 1 || mState.getStatusCode() == 2 || mState.getStatusCode() == 3);

        if (mInitTask == null) {
            // Without a PayLib instance no init starts and false is returned.
            if (PayLib.get() == null)
                return false;

            String currentUserId = PayLib.get().getCurrentUserId();
            // No store user yet: init runs without user-specific settings and with a null
            // argument.
            if (currentUserId == null) {
                mInitTask = new AppInitAsyncTask(null, false);
                mInitTask.executeOnP4PExecutor(new Boolean[]{null});
                return true;
            }

            // When Settings was initialized for this user, the current state is invalidated, the
            // subclass hook runs and a full init starts with TRUE; the usable-state shortcut below
            // is skipped.
            if (Settings.initForUser(getApplicationContext(), currentUserId)) {
                if (mState != null)
                    mState.invalidate();
                afterInitSettings();
                mInitTask = new AppInitAsyncTask(currentUserId, false);
                mInitTask.executeOnP4PExecutor(new Boolean[]{Boolean.TRUE});
                return true;
            }

            // A usable state is dispatched at once unless forced; a missing, invalid or forced
            // state is reloaded in the background, with hasUsableState passed to the task.
            if (hasUsableState && !force)
                fireAppInit();

            if (mState == null || !mState.isValid() || force) {
                mInitTask = new AppInitAsyncTask(currentUserId, hasUsableState);
                mInitTask.executeOnP4PExecutor(new Boolean[]{Boolean.FALSE});
            }
            return !hasUsableState;
        }

        // An init task is already running: a usable state is dispatched again unless forced,
        // otherwise the caller waits for the task's result.
        if (hasUsableState && !force) {
            fireAppInit();
            return false;
        }
        return true;
    }

    protected void onAboModelLoaded(AboModel model) {
    }

    protected void onArchivModelLoaded(ArchiveModel model) {
    }

    /**
     * Stored without synchronization; getCurrActivity may return null between activities, which is
     * why several runnables look the activity up again when they run.
     */
    void setActivity(P4PActivity activity) {
        mActivity = activity;
    }

    /**
     * Default passes the state through unchanged; subclasses may override it.
     */
    public AppState processPdfPlaces(AppState state) {
        return state;
    }

    public AppState setupProducts(AppState state) {
        return state;
    }

    /**
     * Receives the state from fireAppInit when set; otherwise the current activity's
     * fireOnApplicationInitDone gets it.
     */
    public interface AppInitListener {
        void onApplicationInitDone(AppState state);
    }

    /**
     * Null until loadSS has run.
     */
    public synchronized ArchiveModel archive() {
        return mArchiveModel;
    }


    public String getDefaultFeedbackEmail() {
        return "";
    }

    public APPID_REGISTER appIdRegisterDevice(String code) {
        // Registers this device under an activation code through the register-device URL from the
        // main JSON.
        Platform.PlatformResult<Platform.AppIdRegisterDeviceResult> result = Platform.appIdRegisterDevice(
                getState().getMainJSON().getRegisterDeviceUrl(), code, Settings.get().getUDID());

        if (!result.comStatus)
            return APPID_REGISTER.ERR_UNKNOWN;

        if (!result.result.status) {
            if (result.result.errorMsg.equals("max devices!")) {
                return APPID_REGISTER.ERR_MAX_DEVICES;
            }
            return APPID_REGISTER.ERR_UNKNOWN;
        }

        // On success the returned payments replace the local abo model without touching archive
        // visibility, and print abos are rechecked against the current state.
        if (restoreAbosFromList(result.result.appIdPayments, mState, mAboModel, mArchiveModel, false, true)) {
            App.get().abo().checkPrintAbos(mState);
            return APPID_REGISTER.OK;
        }

        return APPID_REGISTER.ERR_UNKNOWN;
    }

    protected DownloadPolicy createDownloadPolicy() {
        // Called once from onCreate; the result is what getDownloadPolicy returns.
        return new BaseAutoDownloadPolicy();
    }

    public void checkExternalAbosOnInit() {
        // Each external abo decides by itself whether a check is due.
        for (ExternalAbo externalAbo : ExternalAbo.getAllAbos()) {
            if (externalAbo.needsCheck()) {
                externalAbo.check();
            }
        }
    }

    /**
     * Remembers this device in the backed-up preferences and marks the first start of the app on it.
     */
    protected void checkIsFirstStartOfTheApp() {
        SharedPreferences backupPrefs = getPreferencesBackup();
        // The set from getStringSet is copied because SharedPreferences forbids modifying the
        // returned instance; the copy is what gets written back.
        Set<String> knownDevices = new HashSet<>(
                backupPrefs.getStringSet(BACKED_PREF_APP_RUNNED_ON_DEVICES, new HashSet<>()));
        DeviceIdentificationHash deviceHash = new DeviceIdentificationHash(this);
        // A match by cmpEqualOrAssumedEqual ends the method without any change, so a device that
        // was recorded once never posts the first-start event again.
        for (String knownDevice : knownDevices) {
            if (DeviceIdentificationHash.cmpEqualOrAssumedEqual(knownDevice, deviceHash.getHash()))
                return;
        }

        knownDevices.add(deviceHash.getHash());
        // commit writes synchronously before BackupManager is told that the data changed;
        // afterwards the first-start flag is set and evAppFirstStartOnThisDevice posted.
        backupPrefs.edit().putStringSet(BACKED_PREF_APP_RUNNED_ON_DEVICES, knownDevices).commit();
        BackupManager.dataChanged(getPackageName());
        mIsAppFirstStart = true;
        EV.post("evAppFirstStartOnThisDevice", null);
    }

    public SharedPreferences getPreferencesBackup() {
        // Separate preference file from getPreferences; checkIsFirstStartOfTheApp keeps the device
        // hash set here.
        return getSharedPreferences("backup_appPreferences", Context.MODE_PRIVATE);
    }

    public boolean isAppFirstStart() {
        // True after checkIsFirstStartOfTheApp recorded a new device, until markAppFirstStartDone
        // clears it.
        return mIsAppFirstStart;
    }

    /**
     * Marks the first start as done.
     */
    public void markAppFirstStartDone() {
        mIsAppFirstStart = false;
    }

    @Override
    public String getUDID() {
        // Throws IllegalStateException instead of returning null while Settings is not
        // initialized.
        Settings settings = Settings.get();
        if (settings == null)
            throw new IllegalStateException();

        return settings.getUDID();
    }

    /**
     * Provides custom properties that will be automatically added to each P4P life event. Override to add more props
     *
     * @param props
     */
    @Override
    public void setupP4PLifeTrackingCustomParams(Map<String, Object> props) {
        // A missing Settings, app id or PushManager aborts with IllegalStateException before any
        // property is written.
        Settings settings = Settings.get();
        if (settings == null)
            throw new IllegalStateException();

        String appId = settings.getAppId();
        if (appId == null)
            throw new IllegalStateException();

        PushManager pushManager = PushManager.get();
        if (pushManager == null)
            throw new IllegalStateException();

        String ssoId = settings.getP4PSsoId();
        int isPushEnabled = PushManager.get().getCurrentPushState() ? 1 : 0;
        // The build type is sent as the fixed string "0"; the push and anonymity flags are sent as
        // "1" or "0".
        String buildType = Integer.toString(0);
        int isAnonymous = p4pTracking().isTrackingAnonymized() ? 1 : 0;

        props.put("app_type", "p4p");
        props.put("app_build_type", buildType);
        props.put("push_enabled", Integer.toString(isPushEnabled));
        props.put("app_id", appId);
        props.put("sso_id", ssoId);
        props.put("anonymous", Integer.toString(isAnonymous));

        DirectPushManager dpm = DirectPushManager.get();
        if (dpm != null) {
            List<DirectPushManager.PushChannel> channels = dpm.getCurrChannelList();
            if (channels != null && !channels.isEmpty()) {
                // Ids of subscribed channels are joined with commas and the trailing comma
                // removed: subscribed ids 3 and 7 give "3,7". If channels exist but none is
                // subscribed an empty string is put; with no channel list the key is left out.
                StringBuilder channelNames = new StringBuilder();
                for (DirectPushManager.PushChannel channel : channels) {
                    if (channel.isSubscribed()) {
                        channelNames.append(channel.getId()).append(",");
                    }
                }
                if (channelNames.length() > 0) {
                    channelNames.setLength(channelNames.length() - 1);
                }
                props.put("active_push_channels", channelNames.toString());
            }
        }
    }

    public boolean purchaseFreeIssue(final PdfDocument issue, final Object refObject, boolean forceRefresh,
                                     FreeIssuePurchaseListener purchaseListener) {
        // Returns false without starting anything when the issue has no free product; otherwise
        // PurchaseFreeIssueTask is started on the P4P executor and true only means it was started.
        if (!issue.hasFreeIssueProduct()) {
            return false;
        }

        PurchaseFreeIssueTask task = new PurchaseFreeIssueTask(issue, refObject, forceRefresh, purchaseListener);
        task.executeOnP4PExecutor((Void) null);
        return true;

    }

    public boolean ssoInit(AppState state) {
        // A new SSO is built from every state but replaces the current one only when not equal. If
        // construction throws, SSO is switched off: mSSO becomes null and ssoEnabled, ssoLoggedIn
        // and the login form all treat it as disabled.
        try {
            if (mSSO == null) {
                mSSO = new SSO(state);
            } else {
                SSO sso = new SSO(state);
                if (!sso.equals(mSSO))
                    mSSO = sso;
            }
            return true;
        } catch (Throwable e) {
            mSSO = null;
        }

        return false;
    }

    public boolean ssoEnabled() {
        return mSSO != null;
    }

    public SSO sso() {
        return mSSO;
    }

    public boolean ssoLoggedIn() {
        if (!ssoEnabled())
            return false;

        return sso().isLoggedIn();
    }

    public void ssoLogout() {
        if (!ssoEnabled())
            return;

        sso().logout();
    }

    /**
     * The login web view opens only when SSO is enabled and nobody is logged in.
     */
    public void ssoLoginForm(Activity activity) {
        if (!ssoEnabled())
            return;

        if (!ssoLoggedIn()) {
            SSOWebViewActivity.showWebView_Login(activity, false);
        }
    }

    /**
     * Set by checkIsFirstStartOfTheApp, cleared by markAppFirstStartDone.
     */
    protected boolean mIsAppFirstStart = false;

    public void resetShowLoadedFromCacheMessage() {
        // Sets the static activity flag again so the next cached-load result can show its message.
        P4PActivity.mShouldShowLoadedFromCacheMsg = true;
    }

    protected void fireAppActivated() {
        // Cloud data is synced only once CloudManager was initialized, which fireAppInit and the
        // id change handlers do; the subclass hook runs afterwards.
        if (C.USES_CLOUD && CloudManager.isInitialized())
            CloudManager.get().syncSaveAndUpdate();

        onAppActivated();

    }

    protected void fireAppDeactivated() {
        // Invalidating makes the next initApp find the state not valid and start a new init task
        // while still reporting the old state.
        mState.invalidate();
        Log.i(App.DBG_TAG_LIFECYCLE, "state invalidated");
        onAppDeactivated();

    }

    public synchronized void fireAppInit() {
        // Cancels the cold-start timeout dialog and drops the cached ignored-product list so
        // ignoreProductOnPurchase rereads it from the new main JSON.
        cancelAppInitTimeout();
        mIgnoredProducts = null;
        setupPayLibSkuMapping(mState);
        // For a state where isRestoredState() is true the task reference is kept, so initApp still
        // sees a running init and does not start another.
        if (mState != null && !mState.isRestoredState())
            mInitTask = null;

        // A missing state becomes an error state with status -1000; since this branch ends the
        // chain, it goes straight to the event and listener dispatch below without
        // handleINIT_ERROR.
        if (mState == null) {
            mState = new AppState(-1000);
        } else if (mState.getStatusCode() == 3) {
            try {
                appIdGetOldIdFromUserOrUnregister(mState.appIdGetResult.appId);
            } catch (IllegalStateException e) {
                if (e.getCause() instanceof NoSuchMethodException) {
                    throw e;
                }
            } catch (Throwable e) {
            }
            return;
        } else if (mState.getStatusCode() == 100 && getCurrActivity() != null) {
            MainJSON mainJson = mState.getMainJSON();
            String url = mainJson.getAndroidStoreLink();
            if (AMAZON_KINDLE())
                url = mainJson.getKindleStoreLink();
            else if (BLACKBERRY())
                url = mainJson.getBlackBerryStoreLink();
            getCurrActivity().launchForcedUpdateDialog(null, mainJson.getUpdateText(), url);
            return;
        } else if (mState.getStatusCode() == -1
                && getCurrActivity() != null) {
            getCurrActivity().handleINIT_ERROR_NO_NETWORK();
            return;
        } else if (mState.getStatusCode() == -1000
                && getCurrActivity() != null) {
            getCurrActivity().handleINIT_ERROR();
            return;
        } else if (mState.getStatusCode() == -1001
                && getCurrActivity() != null) {
            getCurrActivity().handleINIT_ERROR_AMAZON_ENV_MISSING();
            return;
        } else if (mState.getStatusCode() == 2 && getCurrActivity() != null) {
            getCurrActivity().handleINIT_OK_CACHED();
            if (C.USES_CLOUD && !CloudManager.isInitialized())
                CloudManager.init();
        } else if (mState.getStatusCode() == 1) {
            P4PActivity.mShouldShowLoadedFromCacheMsg = true;
            if (C.USES_CLOUD && !CloudManager.isInitialized())
                CloudManager.init();
        }

        // Posted for every state that reaches this point, including error states that found no
        // current activity.
        EV.post("evAppInitDone", mState);

        if (mInitListener == null) {
            if (getCurrActivity() != null) {
                getCurrActivity().fireOnApplicationInitDone(mState);
            }
        } else {
            mInitListener.onApplicationInitDone(mState);
        }

        // In-app messages are shown only when a dialog layout is configured, the activity is
        // resumed and the state asks for new messages; coupon messages are redeemed first, each in
        // its own task.
        if (C.INAPP_MESSAGE_DIALOG_LAYOUT != 0 && getCurrActivity() != null &&
                getCurrActivity().isResumedAux() && mState != null && mState.shouldShowNewInAppMessages()) {

            List<InappMessage> msgs = InappMsgService.get().getPendingMessages();
            for (int i = 0; i < msgs.size(); i++) {
                InappMessage inappMessage = msgs.get(i);
                if (inappMessage.getType().equals("COUPON")) {
                    processInappMessageCoupon(inappMessage);
                }
            }

            // The activity is looked up again inside the runnable because it may have been
            // replaced or cleared before the UI thread runs it.
            getCurrActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getCurrActivity() != null) {
                        getCurrActivity().layoutShowNewInappMessages(null);
                    }
                }
            });

        }


        // Hello messages need only a configured layout and a resumed activity, independent of the
        // state's message flag.
        if (C.HELLO_MESSAGE_DIALOG_LAYOUT != 0 && getCurrActivity() != null &&
                getCurrActivity().isResumedAux()) {
            getCurrActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getCurrActivity() != null) {
                        getCurrActivity().layoutShowNewHelloMessages(null);
                    }
                }
            });
        }
    }

    protected void processInappMessageCoupon(final InappMessage message) {
        // The coupon task is created on the UI thread and started there with executeOnP4PExecutor.
        getCurrActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InappMessageCouponTask task = new InappMessageCouponTask();
                task.executeOnP4PExecutor(message);
            }
        });
    }

    public synchronized void processCouponResult(Vector<Platform.CouponRedeemResult> couponResults) {
        // Abos are first rebuilt from the server so redeemed coupons exist locally; tracking only
        // happens when that restore saved successfully and at least one result exists.
        boolean restored = restoreAbos(getState(), abo(), archive(), true, true);
        if (couponResults != null) {
            try {
                if (couponResults.size() > 0 && restored) {
                    PdfPlaces places = getState().getPdfPlaces();
                    // Only the first result's code is used: the coupon prefix plus the code in
                    // upper case, matched case-insensitively against every local item, so code
                    // "abc12" matches an item whose product id is the prefix plus "ABC12".
                    String couponProductId = C.get.COUPON_PRODUCT_PREFFIX + couponResults.get(0).aboCode.toUpperCase();
                    Calendar c = Calendar.getInstance();
                    for (AboModel.Item item : abo().getAllAbos()) {
                        if (!item.getProductId().equalsIgnoreCase(couponProductId))
                            continue;

                        P4PTracking.PurchaseJson json = new P4PTracking.PurchaseJson(item.getTransactionId());
                        if (item instanceof AboModel.DocItem) {
                            AboModel.DocItem docItem = (AboModel.DocItem) item;
                            // A single-issue coupon is tracked as one day from its start date; an
                            // abo coupon is tracked with its own end date and the issue released
                            // on or after its start.
                            c.setTime(docItem.getStartDate());
                            c.add(Calendar.DAY_OF_YEAR, 1);
                            p4pTracking().trackPurchase(couponProductId, P4PTracking.PURCHASE_TYPE.COUPON,
                                    docItem.getIssueId(), docItem.getGroupId(), docItem.getStartDate(), c.getTime(), json);
                        } else if (item instanceof AboModel.AboItem) {
                            AboModel.AboItem aboItem = (AboModel.AboItem) item;
                            PdfDocument doc = places.findGroupById(aboItem.getGroupId())
                                    .getDocumentByDateOrClosestAfter(aboItem.getStartDate());
                            p4pTracking().trackPurchase(couponProductId, P4PTracking.PURCHASE_TYPE.COUPON,
                                    doc.getId(), aboItem.getGroupId(), aboItem.getStartDate(), aboItem.getEndDate(), json);
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    public void fireDocAccessUpdated() {
        // Posted by fireOnAppIdChanged and available to other callers whenever document access may
        // have changed.
        EV.post("evDocAccessUpdated", null);
    }

    protected void fireOnAppIdChanged(String oldId, String newId) {
        // Order: subclass hook, cloud re-init for the new id, evAppIdChanged carrying the old id,
        // then evDocAccessUpdated.
        onAppIdChanged(oldId, newId);
        if (C.USES_CLOUD) {
            CloudManager.init();
        }
        EV.post("evAppIdChanged", oldId);
        fireDocAccessUpdated();
    }

    protected void fireOnSsoIdChanged(String newSsoId) {
        // Same order as fireOnAppIdChanged, but the event carries the new SSO id and no access
        // update is posted.
        onSsoIdChanged(newSsoId);
        if (C.USES_CLOUD) {
            CloudManager.init();
        }
        EV.post("evSsoIdChanged", newSsoId);
    }

    @Override
    public void onRestoreError() {

    }

    @Override
    public void payLibRestoreFinished(boolean success, int errCode) {
        // After a successful store restore, downloaded issues no longer covered by the abo model
        // are deleted and unsynced items are sent to the payment server in the background; a
        // failed restore changes neither.
        if (success) {
            purgeInaccesiblePdfsFromDisc(abo());
            syncPaymentsToP2P(true);
        }
    }

    protected void onAppActivated() {

    }

    protected void onAppDeactivated() {

    }

    protected boolean webViewShouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    protected boolean webViewShouldOverrideUrlLoadingForNewWindow(WebView view, String url) {
        return false;
    }

    public void postOnUIThread(Runnable runnable) {
        // A new main-looper Handler per call; the runnable runs later on the main thread, even
        // when this is called from it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    public void onPushTokenReceived(String token) {
    }


    /**
     * Static, so every App instance in the process shares the same two worker threads.
     */
    private static ScheduledExecutorService P4P_TASK_EXECUTOR = Executors.newSingleThreadScheduledExecutor();
    private static ScheduledExecutorService P4P_REPORTING_TASK_EXECUTOR = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set in onCreate and returned by get().
     */
    private static App smSingleton = null;
    protected static int DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS = 7;
    /**
     * Bounds applied by setOldIssuesAutoDeleteDays.
     */
    public static int PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN = 3;
    public static int PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX = 90;
    protected static boolean DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED = false;

    private ActivityManager.RunningAppProcessInfo mProcessInfo;
    private AppInitListener mInitListener;
    private P4PActivity mActivity;

    /**
     * Non-null while an init is treated as running; initApp, fireAppInit and cancelInit clear it.
     */
    private P4PAsyncTask<Boolean, Void, AppState> mInitTask = null;
    /**
     * Guard for syncPaymentsToP2P: non-null while a background sync runs, cleared by
     * runP2PSync(Vector) when it finishes.
     */
    private Thread mP2PSyncThread = null;
    private P4PAsyncTask<Void, Void, Boolean> mP4PDownloadReportsSyncTask = null;
    private SSO mSSO;
    private Class<?> mStartActivityClass = null;
    /**
     * Handle of the periodic main JSON check, cancelled and replaced by startCyclicP4PUpdateCheck.
     */
    ScheduledFuture updateCheckFuture;

    private InitTimeoutTask mAppInitTimeout = null;

    private ArchiveModel mArchiveModel;
    private AboModel mAboModel;
    /**
     * Lazily parsed ignored product ids; null means not yet parsed for the current state.
     */
    private HashSet<String> mIgnoredProducts = null;
    private P4PTracking mP4PTracking = null;
    private P4PInstanceParams mP4PInstanceParams = null;
    private P4PHttp mP4PHttp = null;

    private DownloadPolicy mDownloadPolicy;

    public AboModel abo() {
        return mAboModel;
    }

    public String purchaseWithPayLib(Activity activity, PayLib.PayLibPurchaseListener listener, AboProduct product, SkuItem item, Object refObject) {
        // The SKU must name this product, compared case-insensitively, otherwise null is returned
        // and nothing is bought. Any transaction id on the SKU is cleared and the consumable flag
        // copied from the product before PayLib starts the purchase.
        if (item.getName().equalsIgnoreCase(product.getProductId())) {
            item.setConsumable(product.isConsumable());
            item.setTransactionId(null);

            return PayLib.get().purchaseItem(activity, listener, item, refObject);
        }

        return null;
    }

    public String purchaseWithPayLib(Activity activity, PayLib.PayLibPurchaseListener listener, PdfBundle bundle, SkuItem item, Object refObject) {
        // Bundle SKUs are bought as consumable whatever the product says.
        if (item.getName().equalsIgnoreCase(bundle.getProductId())) {
            item.setConsumable(true);
            item.setTransactionId(null);

            return PayLib.get().purchaseItem(activity, listener, item, refObject);
        }

        return null;
    }

    public boolean finalizePurchaseSuccess(PurchaseTag remote, String tid, boolean downloadBook) {
        // Shortcut for a new purchase, not a restore.
        return finalizePurchaseSuccess(remote, tid, downloadBook, false);
    }

    public boolean finalizePurchaseSuccess(PurchaseTag remote, String tid, boolean downloadBook, boolean isRestore) {
        AboModel.Item item = null;
        boolean synced = false;
        // A null tag is rejected before anything is recorded.
        if (remote == null)
            return false;

        // Without payment validation a purchase counts as synced at once; with it, synced only
        // becomes true once runP2PSync confirms an item.
        synced = !C.usesPaymentValidation();

        switch (remote.getAboProduct().getType()) {
            case ABO_XDAYS:
            case ABO_30:
            case ABO_60:
            case ABO_90:
            case ABO_180:
            case ABO_365:
                // A restore recreates the abo for dates computed from now and the tag's document,
                // keeping the tag's transaction id or building the restored prefix plus tid;
                // synced is not changed, so with validation a restore returns false and nothing is
                // downloaded or consumed.
                if (isRestore) {
                    AboModel.BuyDates restoreDates = AboModel.calcDateAndDays(remote.getAboProduct(), Settings.get().getTime(), remote.getDoc());
                    abo().restoreAbo(remote.getPdfGroup(), remote.getAboProduct(),
                            restoreDates.START_DATE,
                            restoreDates.END_DATE,
                            remote.getTransactionId() != null ? remote.getTransactionId() : C.get.RESTORED_ABO_TRANSACTION_PREFFIX + tid,
                            remote.getGooglePlayToken(),
                            remote.getOriginalStoreProductId());
                    break;
                } else {
                    // A new abo takes its dates from calcDateAndDays and the store price; with
                    // validation it is sent to the server at once and, if confirmed, its pending
                    // tag is removed and the model saved.
                    AboModel.BuyDates buyDates = AboModel.calcDateAndDays(remote.getAboProduct(), Settings.get().getTime(), remote.getDoc());
                    item = abo().addAbo(remote.getPdfGroup(), remote.getAboProduct(),
                            buyDates.START_DATE,
                            buyDates.END_DATE,
                            tid, remote.getGooglePlayToken(),
                            remote.getOriginalStoreProductId(),
                            remote.getPriceAmount(), remote.getPriceCurrency());
                    if (C.usesPaymentValidation()) {
                        synced = runP2PSync((AboModel.AboItem) item);
                        if (synced) {
                            abo().removePending(remote);
                            abo().save();
                        }
                    }
                    break;
                }
            case SINGLE_PURCHASE:
                if (isRestore) {

                    abo().restoreSinglePurchase(remote.getDoc(), remote.getAboProduct(),
                            remote.getTransactionId() != null ? remote.getTransactionId() : C.get.RESTORED_ABO_TRANSACTION_PREFFIX + tid,
                            remote.getGooglePlayToken(),
                            remote.getOriginalStoreProductId());
                } else {
                    item = abo().addSinglePurchase(remote.getDoc(), remote.getAboProduct(), tid, remote.getGooglePlayToken(),
                            remote.getOriginalStoreProductId(),
                            remote.getPriceAmount(), remote.getPriceCurrency());

                    if (C.usesPaymentValidation()) {
                        // A single purchase that addSinglePurchase already marks as synchronized
                        // counts as synced without another server call.
                        if (item.isSynchronized()) {
                            synced = true;
                        } else {
                            synced = runP2PSync(item);
                            if (synced) {
                                abo().removePending(remote);
                                abo().save();
                            }
                        }
                    }
                }

                // For bundle products, every other group offering the same product id also gets
                // its issue with the same release date, restored or added like the main issue;
                // with validation, synced then reflects the last related issue processed.
                if (C.USES_P4P_BUNDLE_PRODUCTS && isBundleProduct(remote.getAboProduct())
                        && remote.getDoc() != null && get().getState() != null &&
                        get().getState().getPdfPlaces() != null) {

                    for (PdfGroup group : get().getState().getPdfPlaces().getGroups()) {
                        if (group.hasProduct(remote.getAboProduct().getProductId())
                                && remote.getDoc().getGroupId() != group.getGroupId()) {
                            PdfDocument relDoc = group.getDocumentByDate(remote.getDoc().getReleaseDateFull());
                            if (relDoc != null) {
                                if (isRestore) {

                                    abo().restoreSinglePurchase(relDoc, remote.getAboProduct(),
                                            remote.getTransactionId() != null ? remote.getTransactionId() : C.get.RESTORED_ABO_TRANSACTION_PREFFIX + tid,
                                            remote.getGooglePlayToken(),
                                            remote.getOriginalStoreProductId());
                                } else {

                                    item = abo().addSinglePurchase(relDoc, remote.getAboProduct(), tid, remote.getGooglePlayToken(),
                                            remote.getOriginalStoreProductId(),
                                            remote.getPriceAmount(), remote.getPriceCurrency());

                                    if (C.usesPaymentValidation()) {
                                        if (item.isSynchronized()) {
                                            synced = true;
                                        } else {
                                            synced = runP2PSync(item);
                                            if (synced) {
                                                abo().removePending(remote);
                                                abo().save();
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
                break;
            default:
                break;
        }


        get().syncPaymentsToP2P(true);

        // All unsynced items were handed to a background sync just above; the issue is downloaded
        // only when this purchase counts as synced.
        if (downloadBook && synced)
            downloadDoc(remote.getDoc());

        // Consuming tells the store the purchase is handled and the pending tag is dropped; an
        // unsynced purchase keeps its tag, which runP2PSync consumes after a later full sync.
        if (synced) {
            //consume the purchase and remove pending tag
            List<PurchaseTag> consumables = new ArrayList<PurchaseTag>();
            consumables.add(remote);
            PayLib.get().consumePurchases(consumables);
            abo().removePending(remote);
        }

        return synced;
    }

    public void finalizeProbeAboSuccess(PdfDocument doc, Platform.ProbeAboResult probeResult, boolean downloadBook) {
        // The probe product is looked up by the server-returned id in the parent group, or in the
        // issue's own group when it has none.
        AboProduct probeProduct = doc.getGroup().getParentGroupOrSelf().getProductById(probeResult.productId);

        // The transaction id is "android.probeAbo." plus the parent or own group id and the
        // release date formatted with C.SDF_yyyy_MM_dd, so the same group and issue always yield
        // the same id.
        String trid = "android.probeAbo."
                + doc.getGroup().getParentGroupIdOrSelfId() + "."
                + C.SDF_yyyy_MM_dd.format(doc.getReleaseDateFull());


        // Dates are computed from the server's current date instead of the device clock; no token
        // or price is stored.
        AboModel.BuyDates buyDates = AboModel.calcDateAndDays(probeProduct, probeResult.currentDate, doc);
        App.get().abo().addAbo(doc.getGroup().getParentGroupOrSelf(), probeProduct,
                buyDates.START_DATE,
                buyDates.END_DATE,
                trid, null, null, null, null);

        App.get().syncPaymentsToP2P(true);

        if (downloadBook)
            downloadDoc(doc);
    }

    /**
     * DO NOT CALL unless have a bundle product
     *
     * @param bundle
     * @param sku
     * @return
     */
    public boolean finalizeBundlePurchase(PdfBundle bundle, SkuItem sku) {
        return finalizeBundlePurchase(bundle, sku.getTransactionId(), sku.getGooglePlayToken(),
                sku.getOriginalStoreProductId(), sku.getPriceVal(), sku.getCurrencyCode());
    }

    public boolean finalizeBundlePurchase(PdfBundle bundle, PurchaseTag remote) {
        return finalizeBundlePurchase(bundle, remote.getTransactionId(), remote.getGooglePlayToken(),
                remote.getOriginalStoreProductId(), remote.getPayloadPriceVal(),
                remote.getPayloadPriceCurrency());
    }

    /**
     * DO NOT CALL unless have a bundle product
     *
     * @param bundle
     * @param tid
     * @return
     */
    public boolean finalizeBundlePurchase(PdfBundle bundle, String tid, String googlePlayToken, String orignalStoreProductId
            , double priceVal, String curr) {
        // The purchase is registered with the server first; the local abo model is only updated
        // from the payments the server returns.
        Platform.PlatformResult<Platform.PaymentsBuyResult> buyResult = Platform.paymentsBuy(bundle,
                tid, mState.getMainJSON().getPaymentsBuy(), googlePlayToken, orignalStoreProductId, Double.toString(priceVal), curr);
        PdfPlaces places = getState() == null ? null : getState().getPdfPlaces();
        AboModel abo = App.get().abo();
        if (places != null && buyResult.comStatus && buyResult.result.status && buyResult.result.payments != null) {

            for (int i = 0; i < buyResult.result.payments.size(); i++) {
                Platform.PaymentsResult pr = buyResult.result.payments.get(i);

                PdfGroup group = places.findGroupById(pr.groupId);
                Calendar c = Calendar.getInstance();
                for (Platform.PaymentResultPurchase purchase : pr.purchases) {
                    // Each purchase spans its purchase date plus its days, e.g. 30 days from the
                    // purchase date, and that span is tracked as a bundle purchase.
                    c.setTime(purchase.purchaseDateParsed);
                    c.add(Calendar.DAY_OF_YEAR, purchase.days);

                    String priceValue = Double.toString(priceVal);
                    App.get().p4pTracking().trackPurchase(pr.productId, P4PTracking.PURCHASE_TYPE.BUNDLE, pr.issueId,
                            pr.groupId, purchase.purchaseDateParsed, c.getTime(),
                            new P4PTracking.PurchaseJson(tid).withPriceAmount(priceValue)
                                    .withPriceCurrency(curr).withOriginalStoreProduct(orignalStoreProductId).withGpToken(googlePlayToken));

                    // Subscription period 1 marks a single issue; any other period is restored as
                    // an abo into every group offering the product id.
                    if (pr.productSubscriptionPeriod != 1) {
                        for (PdfGroup grp : places.getGroups()) {
                            if (grp.hasProduct(pr.productId)) {
                                abo.restoreAbo(grp, pr.productId,
                                        pr.productSubscriptionPeriod,
                                        purchase.purchaseDateParsed,
                                        c.getTime(),
                                        tid,
                                        googlePlayToken,
                                        orignalStoreProductId);
                            }

                        }
                    } else {
                        // Issue lookup order: the group by id, the archive by id, then the group's
                        // issue on the purchase date if its single-purchase product has the same
                        // id. Without a match the purchase is kept as a historical entry only when
                        // C.P4P_RESTORE_HISTORICAL_SINGLE_PURCHASES is set.
                        PdfDocument doc = group.getDocumentById(pr.issueId);
                        if (doc == null) {
                            doc = App.get().archive().getDocument(pr.issueId);
                        }
                        if (doc == null) {
                            PdfDocument relDoc = group.getDocumentByDate(purchase.purchaseDateParsed);
                            if (relDoc != null) {
                                AboProduct product = relDoc.getSinglePurchaseProduct();
                                if (product != null && product.getProductId().equalsIgnoreCase(pr.productId))

                                    doc = relDoc;
                            }
                        }

                        if (doc != null) {
                            abo.restoreSinglePurchase(doc, pr.productId, tid, googlePlayToken,
                                    orignalStoreProductId);
                        } else if (C.P4P_RESTORE_HISTORICAL_SINGLE_PURCHASES) {

                            abo.restoreSinglePurchase(group, pr.issueId, purchase.purchaseDateParsed,
                                    pr.productId, tid, googlePlayToken, orignalStoreProductId);
                        }
                    }
                }
            }

            return true;
        } else {

            // Only a communication failure stores the bundle purchase as unsynced for a later
            // attempt; a rejection by the server is not stored.
            if (!buyResult.comStatus) {
                abo().addUnsyncedBundlePurchase(bundle, tid, googlePlayToken, orignalStoreProductId, Double.toString(priceVal), curr);
            }

            return false;
        }
    }

    public boolean isBundleProduct(AboProduct product) {

        // Product ids are compared case-sensitively; a null list, as returned without a state,
        // counts as not a bundle.
        Vector<BundleProduct> bundleProducts = getAllBundleProducts();
        if (bundleProducts != null) {
            for (BundleProduct bundleProduct : bundleProducts) {
                if (bundleProduct.getProductId().equals(product.getProductId()))
                    return true;
            }
        }

        return false;
    }

    /**
     * @return - Vektor von den Bundle-Produkten. Bei einem Fehler - returnt <b>null</b>
     */
    @Nullable
    public static Vector<BundleProduct> getAllBundleProducts() {
        // Returns an empty vector when the state has no bundle products, and null when reading
        // them throws, for example before any state exists.
        Vector<BundleProduct> allBundleProducts = new Vector<>();
        try {
            if (App.get().getState().getBundleProducts() != null) {
                allBundleProducts.addAll(App.get().getState().getBundleProducts().getAllProducts());
            }
        } catch (Throwable e) {
            //nix bundle products
            allBundleProducts = null;
        }

        return allBundleProducts;
    }

    @Override
    public void payLibItemRestored(String productId, String title, Object extraData, String transactionId,
                                   String GPtoken, String orignalStoreProductId) {
        // Store restore callback; ignored until a state exists.
        AppState state = get().getState();
        if (state == null) {
            return;
        }

        // The tag is rebuilt from the purchase data; without one, the product id alone decides and
        // restoreProduct only restores non-consumable single purchases.
        PurchaseTag tag = PurchaseTag.restore(transactionId, GPtoken, orignalStoreProductId, title);
        if (tag == null) {
            restoreProduct(productId, transactionId, GPtoken, orignalStoreProductId);
        } else if (tag.getPayloadPurchaseType() == PurchaseTag.PURCHASE_TYPE_BUNDLE) {
            if (get().abo().getItemByTransactionId(transactionId) == null) {
                PdfBundle bundle = state.getBundles().getBundleById(tag.getPayloadBundleId());

                if (bundle != null) {
                    finalizeBundlePurchase(bundle, tag);

                }
            }
        } else if (tag.getDoc() != null) {
            // For issue purchases an item is looked up by transaction id, then by product and
            // issue date; a missing item is finalized as a new purchase, an existing unsynced one
            // is only sent to the server.
            AboModel.Item item = get().abo().getItemByTransactionId(transactionId);
            if (item == null)
                item = get().abo().getItem(productId, tag.getDocDate());

            if (item == null) {
                finalizePurchaseSuccess(tag, transactionId, false);
            } else {
                if (!item.isSynchronized()) {
                    runP2PSync(item);
                }
            }
        } else {
            // Without an issue, the product must exist in the current places before restoreProduct
            // is tried.
            AboProduct product = state.getPdfPlaces().findAboProduct(productId);
            if (product != null) {
                restoreProduct(productId, transactionId, GPtoken, orignalStoreProductId);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        BuildTypeSettings.appOnCreate(this);

        final int appOsV = android.os.Build.VERSION.SDK_INT;

        // Application.onCreate runs once in every process of the app, so this code also runs in
        // secondary processes and has to tell them apart.
        ActivityManager.RunningAppProcessInfo mainProcess = AppsUtil.getRunningProcessInfo(this.getApplicationContext());

        Log.e(DBG_TAG_LIFECYCLE, "App.onCreate: " + mainProcess.processName);

        boolean isAppMainProcess = mainProcess.processName.equals(getAppMainProcessName());
        // From API 28 a WebView data directory cannot be shared between processes, so secondary
        // processes set a suffix before any WebView exists: main process "app" and current
        // "app:remote" give ":remote", while an unrelated name is used whole.
        if (appOsV >= android.os.Build.VERSION_CODES.P && !isAppMainProcess) {
            String mainProcessPrefix = getAppMainProcessName();
            String newDirSuffix;
            if (mainProcess.processName.startsWith(mainProcessPrefix))
                newDirSuffix = mainProcess.processName.substring(mainProcessPrefix.length());
            else
                newDirSuffix = mainProcess.processName;

            Log.i(DBG_TAG_LIFECYCLE, "WebView.setDataDirectorySuffix(" + newDirSuffix + ")");

            WebView.setDataDirectorySuffix(newDirSuffix);
        }

        // The constants object is created only once per process.
        if (P4PConsts.get == null)
            P4PConsts.create();

        // The singleton is set before setupConfig and the later inits, so code they run can
        // already call App.get().
        smSingleton = this;

        NetworkMonitor.init(this);
        C.get = setupConfig();
        C.ABO_PRODUCT_DESC_TEXTS = getAboDescriptionTexts();

        FLog.setupExceptionHandler(false);

        // Startup fails with IllegalArgumentException when the manifest version does not start
        // with the configured one: manifest "5.2.1" passes for config "5.2" and fails for "5.3".
        String appVersionInManifest = C.get.getAppVersionInManifest(this);
        String appVersion = C.get.getAppVersion(this);
        if (!appVersionInManifest.startsWith(appVersion)) {
            throw new IllegalArgumentException("app version IS: " + appVersion + " SHOULD BE: "
                    + appVersionInManifest);
        }

        InappBrowserActivity.checkManifest(this);

        ViewTarget.setTagId(R.id.glide_tag);
        mDownloadPolicy = createDownloadPolicy();

        TrackingManager.init(this);

        // Life tracking uses the configured application id, or the company app id when none is
        // set, with debug output on for non-live builds.
        P4PLifeTracker.Initializer p4PLifeTrackerInitializer = P4PLifeTracker.initializer(this, this
                , true)

                .setApplicationId(C.get.getApplicationId() == null ?
                        C.get.getCompanyAppId() : C.get.getApplicationId())

                .setDbgEnabled(!C.IS_LIVE_BUILD);

        // This test compares against the package name, whereas the WebView test above compares
        // against getAppMainProcessName.
        if (!this.getPackageName().equals(mainProcess.processName)) {
            Log.e(P4PLifeTracker.DBG_TAG, "setNotInMainProcess(), now is: " + mainProcess.processName);

            p4PLifeTrackerInitializer.setNotInMainProcess();
        }

        p4PLifeTrackerInitializer.init();


        // Tracking is created last; p4pTracking() returns null until this point.
        mP4PTracking = initP4PTracking();


    }

    public Date getTime() {
        // Device clock time; server time is only available through latestServerDate.
        return new Date();
    }

    public long getTimestampMillis() {
        return System.currentTimeMillis();
    }

    public long getUnixTimestamp() {
        // Milliseconds divided by 1000 and truncated: 12345999 ms gives 12345 s.
        return System.currentTimeMillis() / 1000L;
    }

    public boolean overrideTimeZoneWith(String timeZoneCode) {
        // Matches the code case-insensitively against every known id and sets the JVM default to
        // the exact id found, so "europe/berlin" selects the TIMEZONE_DE zone; an unknown code
        // returns false and keeps the current default.
        String[] ids = TimeZone.getAvailableIDs();
        for (int i = 0; i < ids.length; i++) {

            if (ids[i].equalsIgnoreCase(timeZoneCode)) {
                TimeZone.setDefault(TimeZone.getTimeZone(ids[i]));
                return true;
            }
        }

        return false;
    }

    public long latestServerTimeMillis() {
        return App.getPreferences().getLong(App.K_SERVER_TIME, -1);
    }

    public Date latestServerDate() {
        // -1 marks a server time that was never stored and maps to null.
        if (latestServerTimeMillis() == -1)
            return null;

        return new Date(latestServerTimeMillis());
    }

    public int getOldIssuesAutoDeleteDays() {
        // The defaults apply until a value is saved; stored day counts were already clamped by the
        // setter.
        return getPreferences().getInt(PREF_AUTO_DELETE_OLD_PDFS_DAYS, DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS);
    }

    public boolean oldIssuesAutoDeleteEnabled() {
        return getPreferences().getBoolean(PREF_AUTO_DELETE_OLD_PDFS_ENABLED, DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED);
    }

    /**
     * Stores the number of days after which old issues are deleted, clamped to the allowed range.
     *
     * @return the stored value
     */
    public int setOldIssuesAutoDeleteDays(int days) {
        // Clamped to the static bounds 3 to 90: 1 is stored as 3, 120 as 90, and 10 stays 10.
        int min = PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN;
        if (days < min)
            days = min;
        int max = PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX;
        if (days > max)
            days = max;
        editPreferences().putInt(PREF_AUTO_DELETE_OLD_PDFS_DAYS, days).commit();
        return days;
    }

    public void setOldIssuesAutoDeleteEnabled(boolean enabled) {
        editPreferences().putBoolean(PREF_AUTO_DELETE_OLD_PDFS_ENABLED, enabled).commit();
    }

    public void setShouldHideProbeAbo(boolean hide) {
        // Writes the same "probeAboUsed" key that shouldHideProbeAbo reads.
        editPreferences().putBoolean("probeAboUsed", hide).commit();
    }

    /**
     * With a once-per-app probe abo, remembers whether a probe abo was already used.
     */
    public boolean shouldHideProbeAbo() {
        try {
            // Only relevant when the main JSON limits probe abos to one per app; otherwise the
            // result is false.
            if (getState().getMainJSON().getProbeAboOncePerApp()) {
                SharedPreferences prefs = getPreferences();
                // If the flag was never written, it is derived from the abo model: any item with a
                // probe-abo product id stores true. Without such an item the key stays absent and
                // the scan repeats on the next call.
                if (!prefs.contains("probeAboUsed")) {
                    try {
                        for (AboModel.Item item : abo().getAllAbos()) {
                            if (AboProduct.productIdIsProbeAbo(item.getProductId())) {
                                prefs.edit().putBoolean("probeAboUsed", true).commit();
                                break;
                            }
                        }
                    } catch (Throwable e) {
                    }
                }
                return prefs.getBoolean("probeAboUsed", false);
            }
        } catch (Throwable e) {
        }
        // Reached when the once-per-app setting is off or an exception occurs, for example while
        // no state exists.
        return false;
    }

    public void setUiNightMode(boolean nightMode) {
        Configuration configuration = getResources().getConfiguration();
        int oldUiMode = configuration.uiMode;
        // The night bits are cleared with ~UI_MODE_NIGHT_MASK and the wanted value ORed in,
        // leaving the other uiMode bits intact: a mode with NIGHT_NO becomes the same mode with
        // NIGHT_YES.
        if (nightMode)
            configuration.uiMode = oldUiMode & ~Configuration.UI_MODE_NIGHT_MASK | Configuration.UI_MODE_NIGHT_YES;
        else
            configuration.uiMode = oldUiMode & ~Configuration.UI_MODE_NIGHT_MASK | Configuration.UI_MODE_NIGHT_NO;

        // Resources are updated and uiNightModeChange posted only on an actual change.
        if (oldUiMode != configuration.uiMode) {
            getResources().updateConfiguration(configuration, null);
            EV.post("uiNightModeChange", nightMode);
        }
    }

    public PendingIntent getSimpleAppStartPendingIntent(String launchUri) {
        Intent intent = null;
        // The explicit start activity is preferred; otherwise the package launch intent is used,
        // and without either null is returned.
        if (App.get().getStartActivityClass() != null) {
            intent = new Intent(App.get(), App.get().getStartActivityClass());

        } else {
            AppsUtil.AppProps props = AppsUtil.getThisAppProps();
            if (props.canLaunch()) {
                intent = props.getLaunchIntent();
            }
        }
        if (intent == null)
            return null;

        // A URI turns the intent into ACTION_VIEW with that data.
        if (launchUri != null) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(launchUri));
        }

        // Fixed request code -1 with FLAG_IMMUTABLE, so the system may hand back an existing
        // PendingIntent for an equal intent instead of creating a new one.
        return PendingIntent.getActivity(App.get(), -1, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Cancels the running init task.
     */
    public synchronized void cancelInit() {
        if (mInitTask != null) {
            // cancel(true) may interrupt the running task; clearing the reference lets initApp
            // start a new one.
            mInitTask.cancel(true);
            mInitTask = null;
        }
    }

    /**
     * Loads the abo, archive and push stores for the given file prefix.
     *
     * @param filePrefix
     */
    public synchronized void loadSS(final String filePrefix) {
        // File names are device-specific per prefix, and the store keys are derived from the
        // prefix plus the device identifier.
        String udid = Settings.getDeviceIdentifier();
        String amFileName = Settings.genDeviceSpecificFileName(filePrefix, "am");
        String archiveFileName = Settings.genDeviceSpecificFileName(filePrefix, "arch");

        File amFile = new File(App.get().getBaseStorageDir(), amFileName);
        File archiveFile = new File(App.get().getBaseStorageDir(), archiveFileName);

        mAboModel = new AboModel(amFile.getAbsolutePath(),
                C.get.ABO_STORE_SK(filePrefix + udid));

        // The abo model is loaded and its hook run before the archive is loaded, and PushManager
        // is set up before onArchivModelLoaded runs.
        mAboModel.loadData();

        onAboModelLoaded(mAboModel);

        mArchiveModel = new ArchiveModel(archiveFile.getAbsolutePath(),
                C.get.ARCHIVE_STORE_SK(filePrefix + udid));

        mArchiveModel.loadData();

        String pushStoreFileName = Settings.genDeviceSpecificFileName(filePrefix, "push");
        // The push store key uses the same ARCHIVE_STORE_SK derivation as the archive.
        byte[] pushStoreSk = C.get.ARCHIVE_STORE_SK(filePrefix + udid);

        PushManager.init(new File(App.get().getBaseStorageDir(), pushStoreFileName).getAbsolutePath(),
                pushStoreSk);

        onArchivModelLoaded(mArchiveModel);
    }

    public AppState setupRegionals(AppState state) {
        // Default clears the region model; subclasses may set one.
        state.setRegionModel(null);
        return state;
    }

    public Date getFirstPeriodStartDate(PdfDocument doc, Date purchaseDate) {
        // When the purchase follows the issue's release, the period starts at that release so the
        // current issue is covered: purchase on day 5 for an issue from day 3 starts on day 3. A
        // null doc or an earlier purchase keeps the purchase date.
        if (doc != null && purchaseDate.after(doc.getReleaseDateFull())) {
            return doc.getReleaseDateFull();
        } else {
            return purchaseDate;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            if (getState() != null) {
                // A changed locale invalidates the state so the next initApp reloads it; the
                // description texts are rebuilt at once, and failures are ignored.
                if (!newConfig.locale.toString().equals(getState().getLocaleCode())) {
                    getState().invalidate();
                }
            }

            C.ABO_PRODUCT_DESC_TEXTS = getAboDescriptionTexts();
        } catch (Throwable e1) {
        }
    }

    public AboProduct findAboProduct(String productId) {
        // Throws when no state or places exist; restoreSubscriptionProduct catches that.
        AboProduct product = getState().getPdfPlaces().findAboProduct(productId);
        return product;
    }

    /**
     * Gets the array of ABO-Products IDS for tracking purposes
     *
     * @param doc
     * @return
     */
    public String[] getProductsForTracking(PdfDocument doc) {
        // Product ids that grant access to this issue, as reported by the abo model.
        return get().abo().getDocAccessProducts(doc);
    }

    /**
     * Cold-start timeout task: shows a dialog offering to keep waiting or to exit, and
     * requestCancel reuses the same task to dismiss it.
     */
    class InitTimeoutTask extends UITask {
        boolean cancelled = false;
        AlertDialog dialog;

        public void requestCancel() {
            // Posting itself again with cancelled set makes doTask dismiss the dialog on the UI
            // thread instead of building one.
            cancelled = true;
            mActivity.runOnUiThread(this);
        }

        @Override
        protected void doTask() {
            try {
                // When cancelled, the dialog shown earlier is dismissed; if none was shown the
                // call throws and the catch below ends the task quietly.
                if (cancelled) {
                    dialog.cancel();
                    dialog = null;
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setMessage(R.string.appInitTimeoutPopupMsg);
                builder.setPositiveButton(R.string.appInitTimeoutPopupWaitOpt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Waiting posts the same task again after another full timeout
                                    // period.
                                    getCurrActivity().runOnUIThreadDelayed(mAppInitTimeout, C.APP_COLD_START_TIMEOUT_MILLIS);
                                } catch (Throwable e) {
                                }
                            }
                        });
                builder.setNegativeButton(R.string.appInitTimeoutPopupExitOpt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Exiting takes the init task's monitor before System.exit, so
                                    // it waits for code synchronized on that task; nothing happens
                                    // when no init task is set.
                                    P4PAsyncTask task = mInitTask;
                                    if (task != null) {
                                        synchronized (task) {
                                            System.exit(0);
                                        }
                                    }
                                } catch (Throwable e) {
                                }
                            }
                        });

                dialog = builder.create();
                // Touches outside do not dismiss the dialog, but the back key can.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(true);
                dialog.show();
            } catch (Throwable e) {
            }
        }
    }

    public boolean ignoreProductOnPurchase(String productId) {
        try {
            // The list is parsed once per state from a JSON array of ids. The set is created
            // before the null check, so with no list configured later calls find an empty set and
            // return false; a parse error keeps the ids read so far.
            if (mIgnoredProducts == null) {
                mIgnoredProducts = new HashSet<>();
                String ignoredProducts = getState().getMainJSON().getGooglePlayIgnoredProducts();
                if (ignoredProducts == null)
                    return false;
                JSONArray productIds = new JSONArray(ignoredProducts);
                for (int i = 0; i < productIds.length(); i++) {
                    mIgnoredProducts.add(productIds.getString(i));
                }
            }
            return mIgnoredProducts.contains(productId);
        } catch (Throwable e) {
        }
        return false;
    }

    public boolean restoreAbos(AppState state, AboModel aboModel, ArchiveModel archiveModel,
                               boolean setAllDocsVisible, boolean includePrintAbos) {
        // Fetches the payments list from the URL in the main JSON; a communication failure returns
        // false and leaves the abo model untouched.
        Platform.PlatformResult result = Platform.paymentsList(state.getMainJSON().getPaymentsList());
        if (result.comStatus)
            return restoreAbosFromList((List<Platform.PaymentsResult>) result.result, state, aboModel, archiveModel,
                    setAllDocsVisible, includePrintAbos);

        return false;
    }

    /**
     * Rebuilds the abo model from the payments list of the server.
     */
    public synchronized boolean restoreAbosFromList(List<Platform.PaymentsResult> payments, AppState state,
                                                    AboModel aboModel, ArchiveModel archiveModel,
                                                    boolean setAllDocsVisible, boolean includePrintAbos) {
        // Abo, single-issue and temporary entries are all dropped and rebuilt from the payments
        // list; print abos are rebuilt only when includePrintAbos is set. The old print abos are
        // copied first so unchanged ones can be reused.
        aboModel.clearTmpAbos();
        aboModel.clearTmpSingleDocs();
        aboModel.clearAbos();
        aboModel.clearSingleDocs();
        aboModel.clearTmpAccessFilters();
        ArrayList previousPrintAbos = new ArrayList<>(aboModel.getPrintAbos());
        if (includePrintAbos)
            aboModel.clearPrintAbos();
        // setAllDocsVisible only turns visibility on here.
        if (setAllDocsVisible)
            archiveModel.setAllDocsVisible(true);

        for (Platform.PaymentsResult payment : payments) {
            PdfGroup group = state.getPdfPlaces().findGroupById(payment.groupId);
            // Payments for groups missing from the current places are skipped.
            if (group == null)
                continue;

            AboProduct product = group.getProductById(payment.productId);
            if (product == null) {
                Vector<Platform.PaymentResultPurchase> purchases = payment.purchases;
                // A product unknown to the group is still restored when its id is a coupon id and
                // it has purchases; only the first purchase is used, spanning its purchase date
                // plus its days.
                if (purchases != null && !purchases.isEmpty() && AboProduct.productIdIsCoupon(payment.productId)) {
                    Platform.PaymentResultPurchase purchase = payment.purchases.firstElement();
                    Calendar c = Calendar.getInstance();
                    c.setTime(purchase.purchaseDateParsed);
                    c.add(Calendar.DAY_OF_YEAR, purchase.days);
                    AboProduct couponProduct = new AboProduct(group, payment.productId, payment.productSubscriptionPeriod);
                    // A non-negative issue id marks a single-issue coupon, looked up in the group
                    // and then in the archive; a negative one is restored as an abo for the group.
                    if (payment.issueId >= 0) {
                        PdfDocument doc = group.getDocumentById(payment.issueId);
                        if (doc == null)
                            doc = mArchiveModel.getDocument(payment.issueId);
                        if (doc != null) {
                            // A missing transaction id becomes the restored prefix plus the
                            // product id for coupons and abos, or plus the issue id for single
                            // purchases, so issue 4711 gives the prefix plus "4711".
                            String transactionId = purchase.transactionId;
                            if (transactionId == null)
                                transactionId = C.get.RESTORED_ABO_TRANSACTION_PREFFIX + couponProduct.getProductId();
                            aboModel.restoreSinglePurchase(doc, couponProduct, transactionId, purchase.gpToken,
                                    purchase.orignalStoreProductId);
                        }
                        continue;
                    }

                    String transactionId = purchase.transactionId;
                    if (transactionId == null)
                        transactionId = C.get.RESTORED_ABO_TRANSACTION_PREFFIX + couponProduct.getProductId();
                    aboModel.restoreAbo(group, couponProduct, purchase.purchaseDateParsed, c.getTime(), transactionId,
                            purchase.gpToken, purchase.orignalStoreProductId);
                    continue;
                }

                // Ids starting with "PrintAbo." are split into codes; an unsplittable id or a
                // print abo already added in this pass is skipped, and an old entry for the same
                // product and group is reused as is instead of being restored from the first
                // purchase date.
                if (payment.productId.startsWith("PrintAbo.") && includePrintAbos) {
                    String[] printAboCodes = Platform.getPrintAboCodesFromProduct(payment.productId);
                    if (printAboCodes == null || aboModel.getPrintAboByProduct(payment.productId) != null)
                        continue;

                    AboModel.Item previousPrintAbo = aboModel.getPrintAboByProduct(payment.productId, previousPrintAbos);
                    if (previousPrintAbo != null && previousPrintAbo.getGroupId() == payment.groupId) {
                        ((List) aboModel.getPrintAbos()).add(previousPrintAbo);
                        continue;
                    }

                    aboModel.restorePrintAbo(group, printAboCodes[0], printAboCodes[1],
                            payment.purchases.firstElement().purchaseDateParsed);
                }
                // Other products unknown to the group are ignored.
                continue;
            }

            Calendar c = Calendar.getInstance();
            // The calendar is reset per purchase so each end date is that purchase's date plus its
            // own days.
            for (Platform.PaymentResultPurchase purchase : payment.purchases) {
                c.setTime(purchase.purchaseDateParsed);
                c.add(Calendar.DAY_OF_YEAR, purchase.days);
                switch (product.getType()) {
                    case SINGLE_PURCHASE: {
                        // Issue lookup falls back from group to archive to the group's issue on
                        // the purchase date whose single-purchase product has the same id.
                        PdfDocument doc = group.getDocumentById(payment.issueId);
                        if (doc == null)
                            doc = mArchiveModel.getDocument(payment.issueId);
                        if (doc == null) {
                            PdfDocument relDoc = group.getDocumentByDate(purchase.purchaseDateParsed);
                            if (relDoc != null) {
                                AboProduct singlePurchaseProduct = relDoc.getSinglePurchaseProduct();
                                if (singlePurchaseProduct != null
                                        && singlePurchaseProduct.getProductId().equalsIgnoreCase(payment.productId))
                                    doc = relDoc;
                            }
                        }

                        if (doc != null) {
                            String transactionId = purchase.transactionId;
                            if (transactionId == null)
                                transactionId = C.get.RESTORED_ABO_TRANSACTION_PREFFIX + payment.issueId;
                            aboModel.restoreSinglePurchase(doc, product, transactionId, purchase.gpToken,
                                    purchase.orignalStoreProductId);
                        } else if (C.P4P_RESTORE_HISTORICAL_SINGLE_PURCHASES) {
                            String transactionId = purchase.transactionId;
                            if (transactionId == null)
                                transactionId = C.get.RESTORED_ABO_TRANSACTION_PREFFIX + payment.issueId;
                            aboModel.restoreSinglePurchase(group, payment.issueId, purchase.purchaseDateParsed,
                                    product.getProductId(), transactionId, purchase.gpToken, purchase.orignalStoreProductId);
                        }

                        // Single purchases of bundle products are mirrored onto the same-date
                        // issue of every other group offering the product.
                        if (C.USES_P4P_BUNDLE_PRODUCTS && isBundleProduct(product) && doc != null
                                && state.getPdfPlaces() != null) {
                            for (PdfGroup otherGroup : state.getPdfPlaces().getGroups()) {
                                if (otherGroup.hasProduct(product.getProductId())
                                        && doc.getGroupId() != otherGroup.getGroupId()) {
                                    PdfDocument relDoc = otherGroup.getDocumentByDate(doc.getReleaseDateFull());
                                    if (relDoc != null) {
                                        String transactionId = purchase.transactionId;
                                        if (transactionId == null)
                                            transactionId = C.get.RESTORED_ABO_TRANSACTION_PREFFIX + payment.issueId;
                                        aboModel.restoreSinglePurchase(relDoc, product, transactionId,
                                                purchase.gpToken, purchase.orignalStoreProductId);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    default:
                        // Abo products are restored in every group that offers the product id, not
                        // only in the payment's group.
                        for (PdfGroup otherGroup : state.getPdfPlaces().getGroups()) {
                            if (otherGroup.hasProduct(product.getProductId())) {
                                String transactionId = purchase.transactionId;
                                if (transactionId == null)
                                    transactionId = C.get.RESTORED_ABO_TRANSACTION_PREFFIX + product.getProductId();
                                aboModel.restoreAbo(otherGroup, product, purchase.purchaseDateParsed, c.getTime(),
                                        transactionId, purchase.gpToken, purchase.orignalStoreProductId);
                            }
                        }
                        break;
                }
            }
        }

        // External abos are merged in, print abos are rechecked against mState rather than the
        // passed state, and the save result is returned.
        ExternalAbo.addValidAbos(aboModel);
        if (includePrintAbos)
            aboModel.checkPrintAbos(mState);

        return aboModel.save();
    }

    public void restoreManagedItemsFromStoreAndPurgeInaccesibleContent() {
        // Without non-consumable items nothing is restored from the store and the purge runs now;
        // otherwise payLibRestoreFinished purges and syncs once the store restore has finished.
        if (!USES_NONCONSUMABLE_IAP_ITEMS()) {
            get().purgeInaccesiblePdfsFromDisc(abo());
            return;
        }
        PayLib.get().restoreManagedItems(this, null);
    }

    public synchronized void runP2PSync(Vector<AboModel.Item> unsyncedItems) {
        try {
            // Overall success needs a non-empty list and every item synced; an empty list counts
            // as not synced.
            boolean synced = unsyncedItems.size() > 0;
            for (int i = 0; i < unsyncedItems.size(); i++) {
                AboModel.Item item = unsyncedItems.get(i);
                if (!runP2PSync(item)) {
                    synced = false;
                }
            }

            // After a full sync, pending consumable tags with a non-empty Google Play token are
            // consumed, each tag once; when no tag qualifies, the pending list is cleared instead.
            if (synced && abo().getPendingPurchaseTags() != null
                    && abo().getPendingPurchaseTags().size() > 0) {
                List<PurchaseTag> tags = new ArrayList<>();
                for (PurchaseTag tag : abo().getPendingPurchaseTags()) {
                    String googlePlayToken = tag.getGooglePlayToken();
                    if (googlePlayToken != null && googlePlayToken.length() > 0
                            && tag.isConsumable() && !tags.contains(tag)) {
                        tags.add(tag);
                    }
                }

                if (tags.size() > 0) {
                    PayLib.get().consumePurchases(tags);
                } else {
                    abo().cleaPendingPurchaseTags();
                }
            }
        } catch (Throwable e) {
        }

        // Saved and the guard cleared even after an exception, so syncPaymentsToP2P can start the
        // next sync.
        mAboModel.save();
        mP2PSyncThread = null;
    }

    /**
     * Sends the item to the payment server.
     *
     * @return true if the item was confirmed and verified; print abos and items of unknown groups always return true
     */
    public synchronized boolean runP2PSync(AboModel.Item item) {
        boolean synced = false;
        if (item instanceof AboModel.AboItem) {
            AboModel.AboItem abo = (AboModel.AboItem) item;
            // The number of days between the abo's start and end is sent to the server.
            int days = AboModel.calcDays(abo.getStartDate(), abo.getEndDate());

            PdfGroup group = mState.getPdfPlaces().findGroupById(abo.getGroupId());
            // An abo whose group is no longer in the places counts as synced, so it does not hold
            // back the batch result.
            if (group == null)
                return true;

            PdfDocument doc = group.getDocumentByDateOrClosestAfter(abo.getStartDate());
            // The issue released on or after the abo start is reported, or 0 when there is none.
            int issueId = doc != null ? doc.getId() : 0;


            Platform.PlatformResult<Platform.PaymentsBuyResult> syncResult =
                    Platform.paymentsBuy(abo.getProductId(), days,
                            abo.getGroupId(), issueId, abo.getStartDate(), abo.getTransactionId(),
                            mState.getMainJSON().getPaymentsBuy(),
                            abo.getGooglePlayToken(), abo.getOriginalStoreProduct(), abo.getPriceAmount(),
                            abo.getPriceCurrency());
            if (syncResult.comStatus && syncResult.result.status) {

                P4PTracking.PurchaseJson json = new P4PTracking.PurchaseJson(item.getTransactionId())
                        .withPriceAmount(item.getPriceAmount()).withPriceCurrency(item.getPriceCurrency())
                        .withOriginalStoreProduct(item.getOriginalStoreProduct()).withGpToken(item.getGooglePlayToken());
                // A server answer of 0 days for a local abo longer than one day is tracked with
                // the local dates and the sandbox flag; otherwise the server's dates are tracked.
                if (syncResult.result.days == 0 && days > 1) {
                    json = json.withIsSandboxFlag(true);
                    p4pTracking().trackPurchase(abo.getProductId(), null, syncResult.result.issueId,
                            syncResult.result.groupId, abo.getStartDate(), abo.getEndDate(), json);

                } else {
                    p4pTracking().trackPurchase(abo.getProductId(), null, syncResult.result.issueId,
                            syncResult.result.groupId, syncResult.result.startDate, syncResult.result.endDate, json);
                }
                abo.confirmSync(syncResult.result);
                synced = syncResult.result.verified();
            }

            if (syncResult.comStatus && syncResult.result.status) {
                abo.confirmSync(syncResult.result);
                synced = syncResult.result.verified();
            } else if (syncResult.comStatus && !syncResult.result.verified() && !syncResult.result.tryAgain) {
                // When the server answered without verifying and without asking for a retry, the
                // result is still passed to confirmSync.
                abo.confirmSync(syncResult.result);
            }

            onPaymentSyncResult(syncResult);

        } else if (item instanceof AboModel.DocItem) {
            AboModel.DocItem doc = (AboModel.DocItem) item;

            // Single issues are sent with 1 day and their own issue id.
            Platform.PlatformResult<Platform.PaymentsBuyResult> syncResult =
                    Platform.paymentsBuy(doc.getProductId(),
                            1,
                            doc.getGroupId(),
                            doc.getIssueId(), doc.getStartDate(), doc.getTransactionId(),
                            mState.getMainJSON().getPaymentsBuy(),
                            doc.getGooglePlayToken(), doc.getOriginalStoreProduct(), doc.getPriceAmount(),
                            doc.getPriceCurrency());
            if (syncResult.comStatus && syncResult.result.status) {

                P4PTracking.PurchaseJson json = new P4PTracking.PurchaseJson(item.getTransactionId())
                        .withPriceAmount(item.getPriceAmount()).withPriceCurrency(item.getPriceCurrency())
                        .withOriginalStoreProduct(item.getOriginalStoreProduct()).withGpToken(item.getGooglePlayToken());
                p4pTracking().trackPurchase(doc.getProductId(), null, syncResult.result.issueId,
                        syncResult.result.groupId, syncResult.result.startDate, syncResult.result.endDate, json);
                doc.confirmSync(syncResult.result);
                synced = syncResult.result.verified();

            } else if (syncResult.comStatus && !syncResult.result.verified() && !syncResult.result.tryAgain) {
                doc.confirmSync(syncResult.result);
            }

            onPaymentSyncResult(syncResult);

        } else if (item instanceof AboModel.PrintAboItem) {
            AboModel.PrintAboItem pabo = (AboModel.PrintAboItem) item;

            // Print abos carry 0 days and no store data, and count as synced whatever the server
            // answers.
            Platform.PlatformResult<Platform.PaymentsBuyResult> syncResult =
                    Platform.paymentsBuy(pabo.getProductId(), 0,
                            pabo.getGroupId(), pabo.getIssueId(), pabo.getStartDate(), pabo.getTransactionId(),
                            mState.getMainJSON().getPaymentsBuy(), null, null, null, null);


            if (syncResult.comStatus && syncResult.result.status) {

                P4PTracking.PurchaseJson json = new P4PTracking.PurchaseJson(item.getTransactionId());
                p4pTracking().trackPurchase(pabo.getProductId(), P4PTracking.PURCHASE_TYPE.PRINTABO, syncResult.result.issueId,
                        syncResult.result.groupId, syncResult.result.startDate, syncResult.result.endDate, json);
                pabo.confirmSync();
            }

            onPaymentSyncResult(syncResult);
            return true;

        } else {
            // Item types other than the three handled ones are reported as not synced.
            return false;
        }


        return synced;
    }

    protected void onPaymentSyncResult(Platform.PlatformResult<Platform.PaymentsBuyResult> result) {

    }

    public synchronized boolean syncPaymentsToP2P(boolean async) {
        // Nothing to send, or a background sync still running, returns false; true means a sync
        // ran or was started.
        final Vector<AboModel.Item> unsyncedItems = mAboModel.getUnsyncedItems();

        if (unsyncedItems.size() == 0)
            return false;

        if (mP2PSyncThread != null)
            return false;

        if (async) {
            // The thread's runP2PSync waits until this synchronized method has released the
            // instance monitor.
            mP2PSyncThread = new Thread() {
                @Override
                public void run() {
                    runP2PSync(unsyncedItems);
                }
            };
            mP2PSyncThread.start();
        } else {
            runP2PSync(unsyncedItems);
        }

        return true;
    }

    public synchronized void purgeInaccesiblePdfsFromDisc(DocAccessFilter filter) {
        ZipDlManager zdman = ZipDlManager.get();

        Vector<ZipDir> zipDirs = zdman.getAllZipDirs();

        for (ZipDir zipDir : zipDirs) {
            try {

                // Zip dir names are issue ids; a non-numeric name throws and that dir is kept.
                int docId = Integer.parseInt(zipDir.getName());

                // A known issue is removed from archive, disk and bookmarks when the filter denies
                // access, and a dir whose id is found nowhere is deleted. Without a state every
                // lookup throws and nothing is deleted.
                PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(docId);
                if (doc == null) {
                    doc = App.get().archive().getDocument(docId);
                }

                if (doc != null) {
                    //check if is accessible
                    if (!filter.hasDocAccess(doc)) {
                        App.get().archive().removeDocument(doc);
                        zipDir.delete();
                        if (BookmarksManager.get() != null) {
                            BookmarksManager.get().removeBookmarksForDoc(doc.getId());
                        }
                    }
                } else {
                    zipDir.delete();
                }

            } catch (Throwable e) {
            }
        }
    }

    /**
     * Periodically checks with a HEAD request whether the main JSON changed on the server and re-inits the app if so.
     */
    public synchronized boolean startCyclicP4PUpdateCheck(int initialDelaySeconds, int periodSeconds) {
        // Any earlier check is cancelled first so only one runs; the task shares the single-thread
        // P4P executor with other P4P tasks.
        stopCyclicP4PUpdateCheck();
        updateCheckFuture = getP4PTaskExecutor().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    if (App.get().getState() != null && App.get().getState().getMainJSON() != null) {
                        C config = C.get;
                        String mainJsonUrl = config.MAIN_JSON_URL;
                        // A HEAD request with the configured credentials and user agent fetches
                        // only the headers.
                        Response response = HttpHelper.getAuthorizedHttpClient(config.HTTP_USERNAME, config.HTTP_PASSWORD)
                                .newCall(new Request.Builder().url(mainJsonUrl).header("User-Agent", C.get.getHttpUserAgent())
                                        .head().build()).execute();
                        if (response.code() == 200) {
                            Date knownLastModified = getState().getMainJSON().getServerLastModified();
                            Date serverLastModified = response.headers().getDate("Last-Modified");
                            // A Last-Modified newer than the one stored with the main JSON forces
                            // a full init; a missing header changes nothing.
                            if (serverLastModified != null && serverLastModified.after(knownLastModified)) {
                                App.get().initApp(true);
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Catching here matters: an exception escaping a scheduleAtFixedRate task
                    // stops all later runs.
                    e.printStackTrace();
                }
            }
        }, initialDelaySeconds, periodSeconds, TimeUnit.SECONDS);
        // scheduleAtFixedRate either returns a future or throws, so true means the check is
        // scheduled.
        return updateCheckFuture != null;
    }

    public synchronized void stopCyclicP4PUpdateCheck() {
        ScheduledFuture future = updateCheckFuture;
        if (future != null) {
            try {
                // cancel(true) also interrupts a check that is running at the moment.
                future.cancel(true);
                updateCheckFuture = null;
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public void payLibSubscriptionPeriodRestored(String productId, String title, Object extraData, String transactionId,
                                                 Date startDate, Date endDate, String GPtoken, String orignalStoreProductId) {
        // Store callback for one subscription; title and extraData are not passed on.
        restoreSubscriptionProduct(productId, transactionId, startDate, endDate, GPtoken, orignalStoreProductId);
    }

    public synchronized boolean restoreProduct(String productId, String transactionId, String gpToken, String originalStoreProduct) {
        try {
            // An already owned product counts as restored.
            if (mAboModel.hasProduct(productId))
                return true;

            AppState state = get().getState();
            AboProduct product = state.getPdfPlaces().findAboProduct(productId);
            if (product == null) {
                return false;
            }

            // Only non-consumable single purchases are restored here; other types and unknown ids
            // return false.
            if (product.getType() != AboProduct.TYPE.SINGLE_PURCHASE) {
                return false;
            }

            if (product.isConsumable()) {
                return false;
            }

            // The issue carrying this single-purchase product is tracked as a restore from its
            // release day to the next day and then finalized through the regular purchase path.
            PdfDocument doc = product.getGroup().getDocumentWithSinglePurchaseProduct(product);
            if (doc != null) {

                P4PTracking.PurchaseJson json = new P4PTracking.PurchaseJson(transactionId)
                        .withIsRestoredFlag(true).withOriginalStoreProduct(originalStoreProduct)
                        .withGpToken(gpToken);
                p4pTracking().trackPurchase(product.getProductId(), null, doc.getId(), doc.getGroupId(),
                        doc.getReleaseDateFull(), DateUtils.addDay(doc.getReleaseDateFull(), 1), json);
                finalizePurchaseSuccess(new PurchaseTag(product, doc, gpToken, originalStoreProduct),
                        transactionId, false);
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
    }

    public synchronized boolean restoreSubscriptionProduct(String productId, String transactionId,
                                                           Date startDate, Date endDate, String gpToken, String originalStoreProduct) {
        // Without a start date nothing is restored.
        if (startDate == null) {
            return false;
        }

        try {
            AboProduct product = findAboProduct(productId);
            if (product != null) {

                // Only subscription types are handled; these types return false.
                switch (product.getType()) {
                    case INVALID:
                    case SINGLE_PURCHASE:
                    case COUPON_PURCHASE:
                    case PROBE_ABO:
                        return false;

                    default: {
                        // bestStart moves the first period back to the latest issue's release when
                        // the subscription started after it, as in getFirstPeriodStartDate.
                        Date bestStart = getFirstPeriodStartDate(product.getGroup().getLatestDoc(), startDate);
                        if (endDate != null) {


                            // With a known end date a single abo from bestStart to that end is
                            // restored and marked unsynced; an end before bestStart is rejected.
                            if (endDate.before(bestStart))
                                return false;
                            try {
                                final P4PTracking.PurchaseJson json = new P4PTracking.PurchaseJson(transactionId)
                                        .withIsRestoredFlag(true).withOriginalStoreProduct(originalStoreProduct)
                                        .withGpToken(gpToken);

                                PdfDocument doc = product.getGroup().getDocumentByDateOrClosestAfter(startDate);
                                p4pTracking().trackPurchase(product.getProductId(), null, doc.getId(), product.getGroup().getGroupId(),
                                        startDate, endDate, json);
                            } catch (Throwable e) {
                                ///
                            }

                            abo().restoreAbo(product.getGroup(), product,
                                    bestStart, endDate,
                                    transactionId, gpToken, originalStoreProduct).setUnsynced();
                            return abo().save();
                        }

                        // Without an end date, periods from the start until now are computed from
                        // the product's subscription period; the first is restored from bestStart,
                        // later ones only where no valid abo covers them, and each is tracked, the
                        // later ones as auto-renewals.
                        List<AutoAboPeriod> periods = AutoAboPeriod.calcPeriods(startDate,
                                App.get().getTime(), product.getSubscribtionPeriod());

                        //check if restore is needed, if yes, do the restore of first and all the following items
                        if (!abo().hasValidAboForPeriod(product.getGroup(), product, bestStart, periods.get(0).end)) {

                            try {
                                final P4PTracking.PurchaseJson json = new P4PTracking.PurchaseJson(transactionId)
                                        .withIsRestoredFlag(true).withOriginalStoreProduct(originalStoreProduct)
                                        .withGpToken(gpToken);

                                PdfDocument doc = product.getGroup().getDocumentByDateOrClosestAfter(bestStart);
                                p4pTracking().trackPurchase(product.getProductId(), null, doc.getId(), product.getGroup().getGroupId(),
                                        bestStart, periods.get(0).end, json);
                            } catch (Throwable e) {
                                ///
                            }

                            abo().restoreAbo(product.getGroup(), product,
                                    bestStart, periods.get(0).end,
                                    transactionId, gpToken, originalStoreProduct).setUnsynced();
                        }

                        for (int i = 1; i < periods.size(); i++) {
                            AutoAboPeriod period = periods.get(i);
                            if (!abo().hasValidAboForPeriod(product.getGroup(), product, period.start, period.end)) {

                                try {
                                    final P4PTracking.PurchaseJson json = new P4PTracking.PurchaseJson(transactionId)
                                            .withIsRestoredFlag(true).withIsRenewalFlag(true)
                                            .withOriginalStoreProduct(originalStoreProduct).withGpToken(gpToken);

                                    PdfDocument doc = product.getGroup().getDocumentByDateOrClosestAfter(period.start);
                                    p4pTracking().trackPurchase(product.getProductId(), P4PTracking.PURCHASE_TYPE.AUTORENEWAL,
                                            doc.getId(), product.getGroup().getGroupId(),
                                            period.start, period.end, json);

                                } catch (Throwable e) {
                                    ///
                                }

                                abo().restoreAbo(product.getGroup(), product,
                                        period.start, period.end,
                                        transactionId, gpToken, originalStoreProduct).setUnsynced();
                            }
                        }

                        // Returns whether saving the abo model succeeded; any exception above
                        // returns false.
                        return abo().save();
                    }
                }
            } else {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
    }
}
