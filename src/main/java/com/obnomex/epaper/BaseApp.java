package com.obnomex.epaper;

import android.util.Log;

import androidx.work.Configuration;

import com.obnomex.epaper.gui.PopupsHelper;
import com.obnomex.epaper.model.AdTagManager;
import com.obnomex.epaper.model.BaseRegionModel;
import com.obnomex.epaper.model.ErasmoExternalAbo;
import com.obnomex.epaper.model.ErasmoV4ExternalAbo;
import com.obnomex.epaper.model.GA;
import com.obnomex.epaper.model.IVW;
import com.obnomex.epaper.model.MOLSimpleExternalAbo;
import com.obnomex.epaper.reader.MOLArticleActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppIdRegisterTask;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.autodownload.AutoDownloadActionFactory;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.RegionModel;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.paylib.PayLib;
import com.obnomex.pdf.PdfReader;

import de.sollazo.weekliwebwidgets.services.WISSollazoService;

import java.util.List;

/**
 * Die Application der E-Paper-App: P4P-Konfiguration (C), Regionen, Login beim externen Abo-System,
 * Tracking (GA, IVW) und die Werte der Marke (res/values/appsvc.xml).
 */
public class BaseApp extends HiltAppBase implements Configuration.Provider {

    public static final String APP_VERSION = "1.0";

    /**
     * 3600 seconds is one hour; this is handed to the config as its re-init interval.
     */
    private static final int REINIT_INTERVAL_SECONDS = 3600;

    /**
     * Store keys: renaming one leaves the data stored under the old name behind.
     */
    private static final String SS_SETTINGS_SK = "EpaperSettingsStore";
    private static final String ABO_STORE_SK = "EpaperAboStore";
    private static final String ARCHIVE_STORE_SK = "EpaperArchiveStore";

    private final PopupsHelper mPopups = new PopupsHelper();
    private RegionModel mRegionModel;
    private GA mGA;
    private IVW mIVW;

    public static BaseApp get() {
        return (BaseApp) App.get();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AutoDownloadService.setActionFactory(new AutoDownloadActionFactory());
        PdfReader.get().setArticleViewActivityClass(MOLArticleActivity.class);
        // the ad tags (asset getAdTagsFilename(), MainJSON parameter adsMapping after each init)
        AdTagManager.get();
        // Lesezeichen in der Cloud, TMGS-Suche, Themenmonitor und Merkzettel
        CloudBookmarksManager.init(this);
        TMGSManager.init(new MOLTMGSAppCallback());
        // Each call to isLoggedIn checks the stored abos anew, so a login or logout shows without
        // registering again.
        WISSollazoService.getInstance().setApplicationContext(new WISSollazoService.ApplicationContext() {
            @Override
            public boolean isLoggedIn() {
                return isExternalAboLoggedIn();
            }

            @Override
            public String sollazoAccessTokenSecret() {
                return getString(R.string.sollazo_access_token_secret);
            }

            @Override
            public String uniqueUserId() {
                // The Sollazo user id is the device's UDID from Settings.
                return Settings.get().getUDID();
            }

            @Override
            public void setAccessTokenFailedWithError(int errorCode, String errorMessage) {
                Log.w("Sollazo", "access token failed: " + errorCode + " " + errorMessage);
            }
        });
    }

    /**
     * WorkManager (the auto-download's worker) initializes itself with this on its first use
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Default configuration: no custom worker factory is set.
        return new Configuration.Builder().build();
    }

    @Override
    protected String getAppMainProcessName() {
        // Android names the default process after the package, so this is the main process.
        return getPackageName();
    }

    @Override
    protected C setupConfig() {
        C.USES_PAGE_BY_PAGE_PDF = true;
        C.USES_LOCAL_LAST_READ_PAGE = true;
        C.USES_CLOUD = true;
        C.USES_CLOUD_BOOKMARKS = true;
        C.USE_APPID = usesAppId();
        // The printabo URL keeps its three %@ placeholders (ticket, appid, object) unfilled here.
        return new C(getPackageName(), APP_VERSION, getString(R.string.app_name), SS_SETTINGS_SK,
                getString(R.string.p4p_http_username), getString(R.string.p4p_http_password), null,
                getString(R.string.p4p_base_url), REINIT_INTERVAL_SECONDS,
                getString(R.string.p4p_base_url) + "/api/printabo?ticket=%@&appid=%@&object=%@", null,
                ABO_STORE_SK, ARCHIVE_STORE_SK, null, null, null, null, null);
    }

    /**
     * Purchases go through the store (PayLib's Google Play adapter); a purchase gives access once the payment server verified it.
     */
    @Override
    protected void initOnMainActivityCreate() {
        // Set before PayLib is initialised.
        C.USE_GP_VALIDATION = true;
        PayLib.initGoogleApi3(this, null, false);
    }

    /**
     * The regions come from the pdf places of each new state; the probe abo of the selected region is looked for.
     */
    @Override
    public AppState setupRegionals(AppState state) {
        // Regions first, so the probe abo search below sees the region of the new state.
        regionModel().setupRegionals(state);
        regionModel().setupProbeAbo(abo());
        return state;
    }

    /**
     * The region model gives access to Prospekte and Beilagen (BaseRegionModel.hasDocAccess), the stored logins to their
     * subscriptions (until their next check)
     */
    @Override
    protected void onAboModelLoaded(AboModel model) {
        model.addTmpAccessFilter(regionModel());
        ExternalAbo.addValidAbos(model);
    }

    /** the restore starts the temporary access anew (stored logins again): the region model gives its access again */
    @Override
    public synchronized boolean restoreAbosFromList(List<Platform.PaymentsResult> payments, AppState state, AboModel aboModel,
                                                    ArchiveModel archiveModel, boolean setAllDocsVisible, boolean includePrintAbos) {
        // The result is super's; adding the filter again does not change it.
        boolean saved = super.restoreAbosFromList(payments, state, aboModel, archiveModel, setAllDocsVisible, includePrintAbos);
        aboModel.addTmpAccessFilter(regionModel());
        return saved;
    }

    /**
     * Hook: the user chose another region (the model has saved it and posted evRegionChanged).
     */
    public void onRegionChanged(BaseRegionModel regionModel, PdfGroup pdfGroup) {
    }

    public PopupsHelper popups() {
        return mPopups;
    }

    public synchronized BaseRegionModel regionModel() {
        // Created on the first call; synchronized so that concurrent callers get the same model.
        if (mRegionModel == null)
            mRegionModel = new RegionModel(getString(R.string.brand_main_group_prefix));
        return mRegionModel;
    }

    public boolean supportsMultipleRegions() {
        return getResources().getBoolean(R.bool.brand_supports_multiple_regions);
    }

    public String getAppPreffix() {
        return getString(R.string.brand_app_preffix);
    }

    ///////////////////////////////  tracking

    public synchronized GA getGA() {
        // Created on the first call and then reused; synchronized so only one instance is made.
        if (mGA == null)
            mGA = new GA(this);
        return mGA;
    }

    public synchronized IVW getIVW() {
        // Created on the first call and then reused; synchronized so only one instance is made.
        if (mIVW == null)
            mIVW = new IVW(this);
        return mIVW;
    }

    public String getIVWOfferIdentifier() {
        return getString(R.string.brand_ivw_offer_identifier);
    }

    /**
     * @return true if the brand counts with IVW (has an offer identifier)
     */
    public boolean hasIVWTrackingLib() {
        // An empty brand_ivw_offer_identifier switches IVW counting off.
        return getIVWOfferIdentifier().length() > 0;
    }

    ///////////////////////////////  external abo

    /**
     * @return true if users log in with the external abo system of the brand
     */
    public boolean hasExternalSSO() {
        // An empty login path means the brand has no external login.
        return getString(R.string.brand_ext_abo_login_path).length() > 0;
    }

    /** the abo systems a brand may name (brand_ext_abo_system) */
    public static final String EXT_ABO_MOL_SIMPLE = "molsimple";
    public static final String EXT_ABO_ERASMO = "erasmo";
    public static final String EXT_ABO_ERASMO_V4 = "erasmo_v4";

    /**
     * @return the brand's abo system: EXT_ABO_MOL_SIMPLE, EXT_ABO_ERASMO or EXT_ABO_ERASMO_V4
     */
    public String getExtAboSystem() {
        return getString(R.string.brand_ext_abo_system);
    }

    /**
     * @param login    user name, or the authorization code of the web login (Erasmo V4)
     * @param password password, or the code verifier of the web login (Erasmo V4)
     * @return a new abo of the brand's abo system, to be checked (logged in) by ExternalAboTask
     */
    public ExternalAbo createExternalAbo(String login, String password) {
        String system = getExtAboSystem();
        // Any value other than the two Erasmo names, unknown ones included, falls back to
        // MOLSimple.
        if (EXT_ABO_ERASMO_V4.equals(system))
            return new ErasmoV4ExternalAbo(login, password);
        if (EXT_ABO_ERASMO.equals(system))
            return new ErasmoExternalAbo(login, password);
        return new MOLSimpleExternalAbo(login, password);
    }

    /**
     * @return the stored abo of the brand's abo system, a new (logged out) one if there is none
     */
    public ExternalAbo createExternalAboFromCache() {
        String system = getExtAboSystem();
        Class<? extends ExternalAbo> cls = EXT_ABO_ERASMO_V4.equals(system) ? ErasmoV4ExternalAbo.class
                : EXT_ABO_ERASMO.equals(system) ? ErasmoExternalAbo.class : MOLSimpleExternalAbo.class;
        // Only an exact class match counts; a stored instance of a subclass of cls is not
        // returned.
        for (ExternalAbo abo : ExternalAbo.getAllAbos()) {
            if (abo.getClass() == cls)
                return abo;
        }
        try {
            // Each abo class needs an accessible no-arg constructor; without one this throws
            // IllegalStateException.
            return cls.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return true if the user is logged in with the brand's abo system
     */
    public boolean isExternalAboLoggedIn() {
        // True when a stored abo of this system exists; with none, the fresh instance is compared
        // against the stored list through equals.
        return ExternalAbo.getAllAbos().contains(createExternalAboFromCache());
    }

    /**
     * Logs out of the brand's abo system: the abo and the access it gave are gone.
     */
    public void logoutExternalAbo() {
        ExternalAbo abo = createExternalAboFromCache();
        // ErasmoExternalAbo and its subclasses log out through logout(); other abos are only
        // removed.
        if (abo instanceof ErasmoExternalAbo)
            ((ErasmoExternalAbo) abo).logout();
        else
            abo.remove();
    }

    /**
     * @return true if the brand's devices share their purchases through an AppID (C.USE_APPID)
     */
    protected boolean usesAppId() {
        return getResources().getBoolean(R.bool.brand_uses_appid);
    }

    /**
     * The AppID server knows this device under another AppID than the app has stored (e.g. after a reinstall):
     * the device goes on with that AppID, then the app inits again.
     */
    @Override
    public void appIdGetOldIdFromUserOrUnregister(String oldId) {
        // The app inits again once the register task reports back, whatever its result.
        new AppIdRegisterTask(oldId, result -> initApp(true)).execute();
    }

    @Override
    public void appIdUnregisterCompleted(boolean success) {
        // A failed unregister leaves the app as it is, with no new init.
        if (success)
            initApp(true);
    }

    public String getLoginUrl() {
        return brandUrl(R.string.brand_ext_abo_login_path);
    }

    /**
     * @return the server of the abo system, the brand's (the main JSON's externalAbo is where the abo status is reported)
     */
    public String getExtAboBaseUrl() {
        return brandUrl(R.string.brand_ext_abo_base_path);
    }

    public String getExtAboClientId() {
        return getString(R.string.brand_ext_abo_client_id);
    }

    public String getExtAboPasswordRemindUrl() {
        return brandUrl(R.string.brand_ext_abo_password_remind_path);
    }

    public boolean showForgetPassword() {
        AppState state = getState();
        // The main JSON's forgottenPWUrl wins; without it, the brand's remind path decides.
        if (state != null && state.getMainJSON() != null) {
            String url = state.getMainJSON().getParameter("forgottenPWUrl");
            if (url != null && url.length() > 0)
                return true;
        }
        return getExtAboPasswordRemindUrl().length() > 0;
    }

    /**
     * @return the base URL plus the path of the resource, empty if the path is empty
     */
    private String brandUrl(int pathResId) {
        String path = getString(pathResId);
        // Joined as stored, with no separator added; an empty path gives an empty URL, not the
        // bare base URL, so callers can test length().
        return path.length() == 0 ? "" : C.get.BASE_URL + path;
    }

    ///////////////////////////////  push, ads

    public String getPushPdfChannel() {
        return getString(R.string.brand_push_pdf_channel);
    }

    public String getPushAutoDownloadChannel() {
        return getString(R.string.brand_push_autodownload_channel);
    }

    public String getAdTagsFilename() {
        return getString(R.string.brand_ad_tags_filename);
    }
}
