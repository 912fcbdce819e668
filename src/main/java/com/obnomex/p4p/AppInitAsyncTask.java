/*
 * Builds the AppState on a background thread. doInBackground picks an error state when no user or
 * no parameter is given. Otherwise it loads the user's stores if needed, and loadState fetches the
 * main JSON and each JSON it points to, choosing per JSON between the P4PCache copy and a download
 * by comparing update dates. A failure before the state is built falls back to loadCachedState. A
 * usable state is post-processed by App and applied; only after a fresh online load does App ID,
 * external subscription, push, in-app message and HTML template work follow, before onPostExecute
 * fires App's init event.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.model.Advertisements;
import com.obnomex.p4p.model.AvCategories;
import com.obnomex.p4p.model.BundleProductsModel;
import com.obnomex.p4p.model.Categories;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.P4PCache;
import com.obnomex.p4p.model.PdfBundles;
import com.obnomex.p4p.model.PdfCategories;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.VersionComparator;

import java.io.IOException;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Initialisiert den AppState: laedt das Main-JSON (C.MAIN_JSON_URL) und die darin genannten JSONs
 * (Places, Produkte, Kategorien, Werbung, Bundles) vom Server, sonst aus dem P4PCache.
 *
 * Parameter: null - kein Benutzer (Amazon-Umgebung fehlt), TRUE - Settings wurden fuer den Benutzer
 * neu initialisiert (Abo-, Archiv- und Push-Stores laden), FALSE - nur den State neu laden.
 */
class AppInitAsyncTask extends P4PAsyncTask<Boolean, Void, AppState> {

    /**
     * Base name of the cache files, also passed to C.get.SS_SETTINGS_SK to derive the cache key.
     */
    private static final String CACHE_FILE_NAME_BASE = "p4pcache";

    private final String mUserId;
    /**
     * Decides in doInBackground whether an error state replaces the current one or is dropped.
     */
    private final boolean mHasUsableState;

    /**
     * @param userId         the PayLib user, null if no user is known
     * @param hasUsableState true: App keeps its current state if this init fails
     */
    AppInitAsyncTask(String userId, boolean hasUsableState) {
        mUserId = userId;
        mHasUsableState = hasUsableState;
    }

    @Override
    protected void onPreExecute() {
        // The timeout is set up on the UI thread before doInBackground runs.
        App.get().setupAppInitTimeout();
    }

    @Override
    protected AppState doInBackground(Boolean... params) {
        // A missing or empty parameter list yields null, which is treated like a missing user
        // below.
        Boolean settingsInitialized = params == null || params.length == 0 ? null : params[0];

        AppState state;
        try {
            if (mUserId == null || settingsInitialized == null) {
                state = new AppState(AppState.INIT_ERROR_AMAZON_ENV_MISSING);
            } else {
                // settingsInitialized is non-null here, so the unboxing cannot throw; the stores
                // are loaded for a freshly initialised user or when no subscription store exists
                // yet.
                if (settingsInitialized || App.get().abo() == null)
                    App.get().loadSS(mUserId);
                state = loadState();

                // Both the online and the cached result are post-processed; each App step returns
                // the state the next one works on.
                if (state.getStatusCode() == AppState.INIT_OK || state.getStatusCode() == AppState.INIT_OK_CACHED) {
                    state = App.get().processPdfPlaces(state);
                    state = App.get().setupProducts(state);
                    state = App.get().setupRegionals(state);
                }
            }
        } catch (Throwable e) {
            // Any failure, also one from the App post-processing, becomes a plain INIT_ERROR.
            state = new AppState(AppState.INIT_ERROR);
        }

        // Example: offline with no cache gives INIT_ERROR_NO_NETWORK; with mHasUsableState true
        // that state is returned without applyState, so the app keeps its current data, while
        // onPostExecute still fires the init event. FORCED_UPDATE and INIT_OK_CACHED are not
        // errors and are applied.
        if (isError(state) && mHasUsableState)
            return state; // App keeps the current state

        App.get().applyState(state);

        // The follow-up work below runs only after a fresh online load, not for INIT_OK_CACHED,
        // FORCED_UPDATE or errors.
        if (state.getStatusCode() == AppState.INIT_OK) {
            if (C.USE_APPID) {
                try {
                    // A result asking for the old App ID switches the status so the UI can ask the
                    // user; failures here are ignored and leave INIT_OK.
                    Platform.AppIdGetResult appIdResult = App.get().appIdGet(false);
                    if (appIdResult != null && appIdResult.isRequestOldAppId) {
                        state.appIdGetResult = appIdResult;
                        state.setStatusCode(AppState.INIT_OK_OLD_APPID_REQUESTED);
                    }
                } catch (Throwable e) {
                }
            }

            try {
                // A failing external subscription check does not stop the init.
                App.get().checkExternalAbosOnInit();
            } catch (Throwable e) {
            }

            // push: registers the token and syncs the channels (DirectPushManager starts the PushService)
            DirectPushManager.init(state);
            // the in-app messages: fireAppInit finds them pending
            InappMsgService.get().fetchOnInit(state);

            // Both update tasks are started after the state is applied, the template task with the
            // groups of the loaded places.
            new HtmlFilesUpdateTask().start();
            new AvHtmlTemplateUpdateTask(state.getPdfPlaces().getGroups()).start();
        }

        return state;
    }

    @Override
    protected void onPostExecute(AppState state) {
        // Runs for every state doInBackground returns, also when an error state was dropped in
        // favour of the current one.
        App.get().fireAppInit();
    }

    /**
     * Only these three statuses count as failure; any other status is applied.
     */
    private static boolean isError(AppState state) {
        return state.getStatusCode() == AppState.INIT_ERROR
                || state.getStatusCode() == AppState.INIT_ERROR_NO_NETWORK
                || state.getStatusCode() == AppState.INIT_ERROR_AMAZON_ENV_MISSING;
    }

    /**
     * Loads the state from the server, from the cache if the server can't be reached.
     */
    private AppState loadState() throws Throwable {
        // The country selects the cache contents and the per-country JSON URLs.
        String countryCode = Settings.get().getCountryCode();
        // The cache is created once, keyed from CACHE_FILE_NAME_BASE; later calls reuse it and
        // only switch to or load the country.
        if (P4PCache.get() == null)
            P4PCache.init(CACHE_FILE_NAME_BASE, countryCode, C.get.SS_SETTINGS_SK(CACHE_FILE_NAME_BASE));
        // isLoaded(..) switches the cache to the country
        if (!P4PCache.get().isLoaded(countryCode))
            P4PCache.get().load();
        P4PCache cache = P4PCache.get();

        OkHttpClient client = HttpHelper.getAuthorizedHttpClient(C.get.HTTP_USERNAME, C.get.HTTP_PASSWORD);

        String mainJsonText;
        Date lastModified;
        try {
            // A non-200 answer counts as a server error, an IOException as no network; both fall
            // back to the cached state of the last successful init.
            Response response = client.newCall(new Request.Builder().url(C.get.MAIN_JSON_URL)
                    .header("User-Agent", C.get.getHttpUserAgent()).build()).execute();
            try {
                if (response.code() != 200)
                    return loadCachedState(cache, AppState.INIT_ERROR);
                mainJsonText = response.body().string();
                // Last-Modified is kept on the main JSON; the server's Date header is stored as
                // server time in the preferences.
                lastModified = response.headers().getDate("Last-Modified");
                Date serverDate = response.headers().getDate("Date");
                if (serverDate != null)
                    App.editPreferences().putLong(App.K_SERVER_TIME, serverDate.getTime()).apply();
            } finally {
                response.close();
            }
        } catch (IOException e) {
            return loadCachedState(cache, AppState.INIT_ERROR_NO_NETWORK);
        }

        // Parsed first for the company app ID, then, if that gives nothing and a company ID is
        // configured, for that ID; an unparsable main JSON is INIT_ERROR without the cache
        // fallback.
        MainJSON mainJson = MainJSON.parse(mainJsonText, C.get.getCompanyAppId());
        if (mainJson == null && C.get.COMPANY_ID != 0)
            mainJson = MainJSON.parse(mainJsonText, C.get.COMPANY_ID);
        if (mainJson == null)
            return new AppState(AppState.INIT_ERROR);
        if (lastModified != null)
            mainJson.setServerLastModified(lastModified);

        // A forced update returns at once with only the main JSON, so nothing else is downloaded
        // or cached.
        if (isForcedUpdate(mainJson)) {
            AppState state = new AppState(AppState.FORCED_UPDATE);
            state.setMainJSON(mainJson);
            return state;
        }

        // Null when the main JSON has no entry for the country; the global URLs are used then.
        MainJSON.CountryPdfPlaceJSON country = mainJson.getCountryPdfPlaceJSON(countryCode);

        // pdf places: from the cache while its update date is the one of the main JSON
        String placesUrl = country != null ? country.getUrlPubPdfPlacesJSON() : mainJson.getPubPdfPlacesJSON();
        PdfPlaces places = null;
        // Cache rule used for every JSON: the cached copy is taken when its update date is not
        // before the main JSON's, e.g. both at the same date gives the cached copy; an older cache
        // date, or no cached object, leads to a download.
        if (!cache.getPdfPlacesUpdateDate().before(mainJson.getPdfPlacesJSONUpdateDate()))
            places = cache.getPdfPlaces();
        if (places == null) {
            try {
                places = PdfPlaces.fromJSON(get(client, placesUrl));
            } catch (HttpStatusException e) {
                // Places are required: unlike the optional JSONs below, a failed download ends the
                // load with the cached state.
                return loadCachedState(cache, AppState.INIT_ERROR);
            } catch (IOException e) {
                return loadCachedState(cache, AppState.INIT_ERROR_NO_NETWORK);
            }
            cache.put(places);
            // The update date is stored only after a successful download, so the next init can
            // match it against the main JSON.
            cache.putPdfPlacesUpdate(mainJson.getPdfPlacesJSONUpdate());
        }

        AppState state = new AppState(AppState.INIT_OK);
        state.setMainJSON(mainJson);
        state.setPdfPlaces(places);
        // The main JSON is cached once the places are known, so loadCachedState can rebuild a
        // state from both.
        cache.put(mainJson);

        // the other JSONs are optional: on errors the cached version (or none) is used
        String productsUrl = mainJson.getProductsJSON();
        BundleProductsModel products = null;
        if (!cache.getBundleProductsUpdate().before(mainJson.getProductsJSONUpdateDate()))
            products = cache.getBundleProducts(places);
        // A null or empty URL skips the download and leaves the products null; any failure falls
        // back to the cached copy even if it is older.
        if (products == null && isUrl(productsUrl)) {
            try {
                products = BundleProductsModel.fromJSON(get(client, productsUrl), places);
                cache.put(products);
                cache.putBundleProductsUpdate(mainJson.getProductsJSONUpdate());
            } catch (Throwable e) {
                products = cache.getBundleProducts(places);
            }
        }
        state.setBundleProducts(products);

        String categoriesUrl = country != null ? country.getUrlCategoriesJSON() : mainJson.getCategoriesJSON();
        Categories categories = null;
        if (!cache.getCategoriesUpdateDate().before(mainJson.getCategoriesJSONUpdateDate()))
            categories = cache.getCategories();
        if (categories == null && isUrl(categoriesUrl)) {
            try {
                categories = Categories.fromJSON(get(client, categoriesUrl));
                cache.put(categories);
                cache.putCategoriesUpdate(mainJson.getCategoriesJSONUpdate());
            } catch (Throwable e) {
                categories = cache.getCategories();
            }
        }
        state.setCategories(categories);

        // PDF categories use the country URL only when C.USES_P4P_PDF_CATEGORIES_BY_COUNTRY is
        // set.
        String pdfCategoriesUrl = C.USES_P4P_PDF_CATEGORIES_BY_COUNTRY && country != null
                ? country.getUrlPdfCategoriesJSON() : mainJson.getPdfCategoriesJSON();
        PdfCategories pdfCategories = null;
        if (!cache.getPdfCategoriesUpdateDate().before(mainJson.getPdfCategoriesJSONUpdateDate()))
            pdfCategories = cache.getPdfCategories();
        if (pdfCategories == null && isUrl(pdfCategoriesUrl)) {
            try {
                pdfCategories = PdfCategories.fromJSON(get(client, pdfCategoriesUrl));
                cache.put(pdfCategories);
                cache.putPdfCategoriesUpdate(mainJson.getPdfCategoriesJSONUpdate());
            } catch (Throwable e) {
                pdfCategories = cache.getPdfCategories();
            }
        }
        state.setPdfCategories(pdfCategories);

        // AV categories come only from a country entry; without one the URL is null and only a
        // still-current cached copy can be used.
        String avCategoriesUrl = country != null ? country.getUrlAvCategoriesJSON() : null;
        AvCategories avCategories = null;
        if (!cache.getAvCategoriesUpdateDate().before(mainJson.getAvCategoriesJSONUpdateDate()))
            avCategories = cache.getAvCategories();
        if (avCategories == null && isUrl(avCategoriesUrl)) {
            try {
                avCategories = new AvCategories(get(client, avCategoriesUrl));
                cache.put(avCategories);
                cache.putAvCategoriesUpdate(mainJson.getAvCategoriesJSONUpdate());
            } catch (Throwable e) {
                avCategories = cache.getAvCategories();
            }
        }
        state.setAvCategories(avCategories);

        String advertsUrl = country != null ? country.getUrlAdvertisementsJSON() : mainJson.getAdvertisementsJSON();
        Advertisements adverts = null;
        if (!cache.getAdvertisementsUpdate().before(mainJson.getAdvertisementsJSONUpdateDate()))
            adverts = cache.getAdvertisments();
        if (adverts == null && isUrl(advertsUrl)) {
            try {
                adverts = Advertisements.fromJSON(get(client, advertsUrl));
                cache.put(adverts);
                cache.putAdvertisementsUpdate(mainJson.getAdvertisementsJSONUpdate());
            } catch (Throwable e) {
                adverts = cache.getAdvertisments();
            }
        }
        state.setAdverts(adverts);

        String bundlesUrl = mainJson.getBundlesJSONUrl();
        PdfBundles bundles = null;
        if (!cache.getPdfBundlesUpdate().before(mainJson.getBundlesJSONUpdateDate()))
            bundles = cache.getBundles();
        if (bundles == null && isUrl(bundlesUrl)) {
            try {
                bundles = PdfBundles.fromJSON(get(client, bundlesUrl));
                cache.put(bundles);
                cache.putPdfBundlesUpdate(mainJson.getBundlesJSONUpdate());
            } catch (Throwable e) {
                bundles = cache.getBundles();
            }
        }
        state.setPdfBundles(bundles);

        // The save runs only when the load gets this far; an exception above propagates before it.
        cache.save();

        return state;
    }

    /**
     * The state of the last successful init, if the cache has one.
     *
     * @param errorStatus the status if the cache has no state
     */
    private AppState loadCachedState(P4PCache cache, int errorStatus) {
        // Both the main JSON and the places are needed; without either, the given error status is
        // returned with no data.
        MainJSON mainJson = cache.getMainJson();
        PdfPlaces places = cache.getPdfPlaces();
        if (mainJson == null || places == null)
            return new AppState(errorStatus);

        // The optional JSONs come from the cache as they are, and any of them may be null.
        AppState state = new AppState(AppState.INIT_OK_CACHED);
        state.setMainJSON(mainJson);
        state.setPdfPlaces(places);
        state.setBundleProducts(cache.getBundleProducts(places));
        state.setCategories(cache.getCategories());
        state.setPdfCategories(cache.getPdfCategories());
        state.setAvCategories(cache.getAvCategories());
        state.setAdverts(cache.getAdvertisments());
        state.setPdfBundles(cache.getBundles());
        return state;
    }

    private static boolean isUrl(String url) {
        // Only null and empty count as no URL; the text is not checked further.
        return url != null && url.length() > 0;
    }

    /**
     * @throws HttpStatusException when the server answers with an error
     * @throws IOException         when the server can't be reached
     */
    private static String get(OkHttpClient client, String url) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url)
                .header("User-Agent", C.get.getHttpUserAgent()).build()).execute();
        try {
            // Any status but 200 is thrown as HttpStatusException, which the places download in
            // loadState tells apart from other IOExceptions to choose INIT_ERROR over
            // INIT_ERROR_NO_NETWORK.
            if (response.code() != 200)
                throw new HttpStatusException("Bad HTTP response-" + response.code() + " " + url);
            return response.body().string();
        } finally {
            response.close();
        }
    }

    /**
     * Extends IOException so get's throws clause covers it; catch blocks must list it before
     * IOException.
     */
    private static class HttpStatusException extends IOException {
        HttpStatusException(String msg) {
            super(msg);
        }
    }

    // the minimum app version of the main JSON for this platform is newer than the app
    private static boolean isForcedUpdate(MainJSON mainJson) {
        // The Android minimum is the default; Kindle and BlackBerry builds use their own field.
        String minVersion = mainJson.getMinAndroidAppVersion();
        if (App.get().AMAZON_KINDLE())
            minVersion = mainJson.getMinKindleAppVersion();
        else if (App.get().BLACKBERRY())
            minVersion = mainJson.getMinBlackBerryAppVersion();

        // No forced update when either version is missing; otherwise the result comes from
        // VersionComparator comparing the app version with the minimum.
        String appVersion = C.get.getAppVersion(App.get());
        // the main JSON's minimum version is newer than this app
        return minVersion != null && appVersion != null && VersionComparator.compare(appVersion, minVersion) > 0;
    }
}
