/*
 * Holds a snapshot of one application initialization: a status code from the constants below, the
 * creation time, and the default locale and country code at that moment, plus the loaded models
 * (main JSON, regions, adverts, categories, bundles, start page docs, places). Nothing here loads
 * models; they are set through the setters after construction and read back through the getters. A
 * state starts valid and can be made invalid with invalidate, with no way back. The two-argument
 * constructor can flag a state as restored, and a restored state suppresses new in-app messages.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.Advertisements;
import com.obnomex.p4p.model.AvCategories;
import com.obnomex.p4p.model.BundleProductsModel;
import com.obnomex.p4p.model.Categories;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfBundles;
import com.obnomex.p4p.model.PdfCategories;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.model.RegionModel;

import java.util.Locale;
import java.util.Vector;

/**
 * Base-class with all info on current application state and its loaded models, status and validity
 */
public class AppState
{
    /**
     * Error codes are negative and success codes are small positives, with FORCED_UPDATE at 100;
     * statusCodeToString maps each of these seven back to its name.
     */
    public static final int INIT_ERROR = -1000;
    public static final int INIT_ERROR_AMAZON_ENV_MISSING = -1001;
    public static final int INIT_ERROR_NO_NETWORK = -1;
    public static final int FORCED_UPDATE = 100;
    public static final int INIT_OK = 1;
    public static final int INIT_OK_CACHED = 2;
    public static final int INIT_OK_OLD_APPID_REQUESTED = 3;

    /**
     * Creation time from App.get().getTimestampMillis(); timeSinceInit subtracts it from
     * System.currentTimeMillis().
     */
    private long mTimestamp;
    /**
     * Captured once from Locale.getDefault(), in a form such as "de_DE", and never updated
     * afterwards.
     */
    private String mLocaleCode;
    private int mStatusCode; // one of INIT_OK, INIT_ERROR_*     ...
    private String mInitCountryCode; // Country Code App was initialized with

    private MainJSON mMainJSON;
    private BundleProductsModel mBundleProducts;

    private RegionModel mRegionModel = null;
    private Advertisements mAdverts = null;
    private Categories mCategories = null;
    private AvCategories mAvCategories = null;
    private PdfCategories mPdfCategories = null;
    private PdfBundles mPdfBundles;

    private Vector<PdfDocument> mStartPageDocs;
    private PdfDocument mStartPageLatestDoc;
    private PdfPlaces mPdfPlaces;

    /**
     * Starts true; only invalidate changes it, and only to false.
     */
    private boolean mValid = true;
    Platform.AppIdGetResult appIdGetResult;

    /**
     * Only the two-argument constructor can set this; the one-argument form leaves it false.
     */
    private boolean mIsRestoredState = false;

    /**
     * Delegates first so that the timestamp, locale and country code are captured exactly as for a
     * non-restored state, then applies the restored flag.
     */
    public AppState(int statusCode, boolean isRestoredState) {
        this(statusCode);
        mIsRestoredState = isRestoredState;
    }

    public AppState(int statusCode) {
        mStatusCode = statusCode;
        mTimestamp = App.get().getTimestampMillis();
        mLocaleCode = Locale.getDefault().toString();
        // Settings may not exist yet when a state is built; in that case mInitCountryCode stays
        // null until setInitCountryCode is called.
        if (Settings.get() != null) {
            setInitCountryCode(Settings.get().getCountryCode());
        }
    }

    public Advertisements getAdverts()
    {
        return mAdverts;
    }

    public AvCategories getAvCategories()
    {
        return mAvCategories;
    }

    public BundleProductsModel getBundleProducts()
    {
        return mBundleProducts;
    }

    public PdfBundles getBundles()
    {
        return mPdfBundles;
    }

    public Categories getCategories()
    {
        return mCategories;
    }

    public String getInitCountryCode() {
        return mInitCountryCode;
    }

    public String getLocaleCode() {
        return mLocaleCode;
    }

    public MainJSON getMainJSON()
    {
        return mMainJSON;
    }

    public PdfCategories getPdfCategories()
    {
        return mPdfCategories;
    }

    public PdfPlaces getPdfPlaces()
    {
        return mPdfPlaces;
    }

    public RegionModel getRegionModel()
    {
        return mRegionModel;
    }

    public Vector<PdfDocument> getStartPageDocs() {
        return mStartPageDocs;
    }

    public PdfDocument getStartPageLatestDoc() {
        return mStartPageLatestDoc;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * One-way: no method sets mValid back to true.
     */
    public void invalidate() {
        mValid = false;
    }

    public boolean isRestoredState()
    {
        return mIsRestoredState;
    }

    public boolean isValid() {
        return mValid;
    }

    public void setAdverts(Advertisements adverts)
    {
        mAdverts = adverts;
    }

    public void setAvCategories(AvCategories avCategories)
    {
        mAvCategories = avCategories;
    }

    public void setBundleProducts(BundleProductsModel prodinf)
    {
        mBundleProducts = prodinf;
    }

    public void setCategories(Categories categories)
    {
        mCategories = categories;
    }

    public void setInitCountryCode(String mInitCountryCode) {
        this.mInitCountryCode = mInitCountryCode;
    }

    public void setMainJSON(MainJSON mainJson)
    {
        mMainJSON = mainJson;
    }

    public void setPdfBundles(PdfBundles bundles)
    {
        mPdfBundles = bundles;
    }

    public void setPdfCategories(PdfCategories pdfCats)
    {
        mPdfCategories = pdfCats;
    }

    public void setPdfPlaces(PdfPlaces places)
    {
        mPdfPlaces = places;
    }

    public void setRegionModel(RegionModel model)
    {
        mRegionModel = model;
    }

    public void setStartPageDocs(Vector<PdfDocument> startPageDocs) {
        mStartPageDocs = startPageDocs;
    }

    public void setStartPageLatestDoc(PdfDocument startPageLatestDoc) {
        mStartPageLatestDoc = startPageLatestDoc;
    }

    /**
     * Any int is accepted here; values outside the constants print as "UNDEFINED" in
     * statusCodeToString.
     */
    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean shouldShowNewInAppMessages()
    {
        // a restored state does NOT display new InApp messages
        return !isRestoredState();
    }

    /**
     * Example: a state stamped at 1000 and queried when the clock reads 4000 returns 3000
     * milliseconds.
     */
    public long timeSinceInit() {
        return System.currentTimeMillis() - mTimestamp;
    }

    public String statusCodeToString() {
        return statusCodeToString(mStatusCode);
    }

    @Override
    public String toString()
    {
        // Only the scalar fields are printed, so logging a state never dumps the loaded models.
        return "AppState{" +
                "mTimestamp=" + mTimestamp +
                ", mLocaleCode='" + mLocaleCode + '\'' +
                ", mStatusCode=" + mStatusCode +
                ", mInitCountryCode='" + mInitCountryCode + '\'' +
                ", mValid=" + mValid +
                ", mIsRestoredState=" + mIsRestoredState +
                '}';
    }

    /**
     * Any value other than the seven constants, such as 0 or 4, returns "UNDEFINED" instead of
     * throwing.
     */
    public static String statusCodeToString(int statusCode)
    {
        switch(statusCode) {
            case INIT_ERROR:
                return "INIT_ERROR";
            case INIT_ERROR_AMAZON_ENV_MISSING:
                return "INIT_ERROR_AMAZON_ENV_MISSING";
            case INIT_ERROR_NO_NETWORK:
                return "INIT_ERROR_NO_NETWORK";
            case FORCED_UPDATE:
                return "FORCED_UPDATE";
            case INIT_OK:
                return "INIT_OK";
            case INIT_OK_CACHED:
                return "INIT_OK_CACHED";
            case INIT_OK_OLD_APPID_REQUESTED:
                return "INIT_OK_OLD_APPID_REQUESTED";
            default:
                return "UNDEFINED";
        }
    }
}
