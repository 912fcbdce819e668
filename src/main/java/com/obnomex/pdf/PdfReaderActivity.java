/*
 * Shows a downloaded issue in a pager and ties rendering, downloads, bookmarks and adverts to the
 * page the user is on. onCreate reads the extras and opens the pdf. openPdf picks a PPDCore when
 * the dir holds the pages map file and a PDFCore on the dir's pdf file otherwise, and it must
 * succeed before assignLogicalPages numbers the raw pages and buildViewPages groups them into
 * pager pages, with advert pages added by the injected controller. The state shared by most
 * methods is mRawPages, mViewPages, mCurrentViewPage and mCurrRawPageIdx; onViewPageSelected keeps
 * the last two in step with the pager and pushes the change to downloads, the last-read page, the
 * overlay and the page fragments. Bookmarks go to the cloud bookmarks when those are enabled and
 * to this device's DocBookmarks otherwise, and the static get() exposes the open reader to other
 * code.
 */
package com.obnomex.pdf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.epaper.reader.MOLAdvertsController;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.bookmarks.DocBookmarks;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfArticleJson;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tracking.PdfMediaGestureTracker;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PPDCore;
import com.obnomex.pdf.engine.PPDPagesMap;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager;
import com.obnomex.util.download.zip.ZipDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import dagger.hilt.android.AndroidEntryPoint;

/**
 * The pdf reader: shows the pages of a downloaded issue (the pdf in its zip dir, or the page pdfs of a
 * page-by-page download) in a pager, single pages in portrait and pairs of pages in landscape, with the
 * overlay (thumbnails, bookmarks, sharing, cutting out, text search).
 * <p>
 * Extras: EXTRA_PDF_DIR (required), the issue (id, group id, release date, title), the first raw page,
 * the zoom flags of the pdf group, preview mode, the bookmarks preffix (null: no bookmarks) and for a
 * page-by-page issue the url templates of the pages (PdfPPDService extras).
 * <p>
 * Advert pages (MOLAdvertsController, injected by Hilt) go between the pages at the indexes of the asset ad_unit_ids.json.
 */
@AndroidEntryPoint
public class PdfReaderActivity extends Hilt_PdfReaderActivity implements PdfPPDService.PPDListener {

    public static final String TAG = "PdfReaderActivity";

    /**
     * Reuses the dir extra key of PdfPPDService, so one path extra serves both the reader and the
     * page-by-page download service.
     */
    public static final String EXTRA_PDF_DIR = PdfPPDService.PPD_PDF_DIR_PATH_EXTRA;
    public static final String EXTRA_ISSUE_ID = "pdfIssueId";
    public static final String EXTRA_GROUP_ID = "pdfGroupId";
    public static final String EXTRA_RELEASE_DATE = "pdfReleaseDate";
    public static final String EXTRA_TITLE = "pdfTitle";
    public static final String EXTRA_RAW_PAGE_IDX = "pdfRawPageIdx";
    public static final String EXTRA_PORTRAIT_50_ZOOM = "pdfPortrait50Zoom";
    public static final String EXTRA_LANDSCAPE_50_ZOOM = "pdfLandscape50Zoom";
    public static final String EXTRA_PREVIEW_MODE = "pdfPreviewMode";
    public static final String EXTRA_BOOKMARKS_PREFFIX = "pdfBookmarksPreffix";

    /**
     * Bundle key of the first raw page shown, so a recreated reader (for example after rotation)
     * reopens that page instead of the intent's start page.
     */
    private static final String STATE_RAW_PAGE_IDX = "pdfCurrRawPageIdx";
    /**
     * Upper bound of the tile cache: 96 MiB, that is 100,663,296 bytes; onCreate takes the smaller
     * of this and a quarter of the heap limit.
     */
    private static final int MAX_TILE_CACHE_BYTES = 96 * 1024 * 1024;
    private static final int PDF_CORE_CACHE_SIZE = 16;

    /**
     * Set at the start of onCreate and cleared in onDestroy only if it still points to this
     * reader, so a newer reader created before the old one is destroyed keeps its reference.
     */
    private static PdfReaderActivity smInstance;

    protected File mPdfDir;
    protected File mPdfFile;
    protected PdfLib mPdfLib;
    protected PPDCore mPPDCore;
    /**
     * Pages as returned by mPdfLib.getAllPages(); an index into this array is the raw page idx
     * used for bookmarks, the last-read page, interactive pages and (plus one) the page-by-page
     * download numbers.
     */
    protected PdfRawPage[] mRawPages;
    /**
     * Pager pages in pager order, advert pages included (those with custom page data); an index
     * into this list is a pager position, so removePage and notifyPagesDataChanged must be used
     * together.
     */
    protected List<PdfViewPage> mViewPages = new ArrayList<PdfViewPage>();
    protected PdfViewPage mCurrentViewPage;
    /**
     * Raw pages of the last pdf pager page selected, one or two entries; it stays unchanged while
     * an advert page is selected, so the overlay and bookmarks keep acting on the last pdf pages.
     */
    protected int[] mCurrRawPageIdx;
    protected PdfTileManager mTileManager;
    protected PdfOverlayController mOverlay;
    protected PdfTextSearchController mTextSearch;
    protected PdfMedia mPdfMedia;
    protected PdfMediaGestureTracker mGestureTracker;
    protected DocBookmarks mDocBookmarks;
    /**
     * Indexed by raw page; filled once in onCreate by findInteractivePages.
     */
    protected boolean[] mInteractivePages;
    protected ViewPager mPager;
    protected PagesAdapter mPagesAdapter;
    /**
     * Last insets dispatched to the root layout; null until the first dispatch.
     */
    protected WindowInsetsCompat mCurrentWindowInsets;
    protected ProgressDialog mBlockingProgress;
    /**
     * Registered only in page-by-page mode and unregistered in onDestroy.
     */
    protected PdfPPDService.PPDBroadcastReceiver mPPDReceiver;

    protected int mIssueId;
    protected int mGroupId;
    protected long mReleaseDate;
    protected String mTitle;
    protected boolean mPortrait50Zoom;
    protected boolean mLandscape50Zoom;
    protected boolean mPreviewMode;
    protected String mBookmarksPreffix;
    /**
     * The three download settings come only with a page-by-page issue; while the template is null
     * no page downloads are requested.
     */
    protected String mPPDUrlTemplate;
    protected String mPPDAkamaiUrlTemplate;
    protected boolean mPPDSecureDownload;

    /** the adverts between the pages */
    @Inject
    MOLAdvertsController mAdvertsController;

    /** the open reader; null if there is none */
    public static PdfReaderActivity get() {
        return smInstance;
    }

    /**
     * @param zipDir the downloaded dir of the document (or of its preview)
     * @param rawPageIdx the page to show first
     */
    public static Intent createIntent(Context context, PdfDocument doc, ZipDir zipDir, int rawPageIdx, boolean preview, boolean portrait50Zoom, boolean landscape50Zoom) {
        Intent intent = new Intent(context, PdfReaderActivity.class);
        intent.putExtra(EXTRA_PDF_DIR, zipDir.getDir().getAbsolutePath());
        intent.putExtra(EXTRA_ISSUE_ID, doc.getId());
        intent.putExtra(EXTRA_GROUP_ID, doc.getGroupId());
        // The release date goes in only when known; onCreate then falls back to 0, which becomes
        // the date of a new DocBookmarks.
        if (doc.getReleaseDateFull() != null) {
            intent.putExtra(EXTRA_RELEASE_DATE, doc.getReleaseDateFull().getTime());
        }
        String title = doc.getName();
        // An empty or missing issue name falls back to the group name; the title can still end up
        // null.
        if ((title == null || title.length() == 0) && doc.getGroup() != null) {
            title = doc.getGroup().getName();
        }
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_RAW_PAGE_IDX, rawPageIdx);
        intent.putExtra(EXTRA_PORTRAIT_50_ZOOM, portrait50Zoom);
        intent.putExtra(EXTRA_LANDSCAPE_50_ZOOM, landscape50Zoom);
        intent.putExtra(EXTRA_PREVIEW_MODE, preview);
        // A preview gets no bookmarks preffix, so getDocBookmarks and cloudPageBookmarks return
        // null and all bookmarking is off.
        if (!preview) {
            intent.putExtra(EXTRA_BOOKMARKS_PREFFIX, doc.getDirName());
        }
        // The templates go in only when the zip url is the page-by-page first page url; without
        // them onCreate reads null templates and requests no downloads.
        if (PdfDocument.isPPDUrlFirstPageUrl(zipDir.getUrl())) {
            intent.putExtra(PdfPPDService.PPD_URL_TEMPLATE_EXTRA, doc.getPdfZipPPDUrlTemplate());
            intent.putExtra(PdfPPDService.PPD_AKAMAI_URL_TEMPLATE_EXTRA, doc.getPdfAkamaiZipPPDUrlTemplate());
            intent.putExtra(PdfPPDService.PPD_URL_SECURE_DOWNLOAD, zipDir.isSecureDownload());
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so get() already returns this reader while super.onCreate
        // restores the saved fragments.
        smInstance = this;
        super.onCreate(savedInstanceState);
        // Clears static PdfView state and the active fullscreen gallery that a previous reader may
        // have left; onDestroy does the same on the way out.
        PdfView.resetStatics();
        GalleryRect.setActiveFullscreenGallery(null);

        Intent intent = getIntent();
        String pdfDirPath = intent.getStringExtra(EXTRA_PDF_DIR);
        mIssueId = intent.getIntExtra(EXTRA_ISSUE_ID, -1);
        mGroupId = intent.getIntExtra(EXTRA_GROUP_ID, -1);
        mReleaseDate = intent.getLongExtra(EXTRA_RELEASE_DATE, 0);
        mTitle = intent.getStringExtra(EXTRA_TITLE);
        mPortrait50Zoom = intent.getBooleanExtra(EXTRA_PORTRAIT_50_ZOOM, false);
        mLandscape50Zoom = intent.getBooleanExtra(EXTRA_LANDSCAPE_50_ZOOM, false);
        mPreviewMode = intent.getBooleanExtra(EXTRA_PREVIEW_MODE, false);
        mBookmarksPreffix = intent.getStringExtra(EXTRA_BOOKMARKS_PREFFIX);
        mPPDUrlTemplate = intent.getStringExtra(PdfPPDService.PPD_URL_TEMPLATE_EXTRA);
        mPPDAkamaiUrlTemplate = intent.getStringExtra(PdfPPDService.PPD_AKAMAI_URL_TEMPLATE_EXTRA);
        mPPDSecureDownload = intent.getBooleanExtra(PdfPPDService.PPD_URL_SECURE_DOWNLOAD, false);

        // On a missing dir or a failed open the reader finishes before the tile manager, pager and
        // overlay exist, which is why onDestroy, onSaveInstanceState and onPostCreate check those
        // for null.
        if (pdfDirPath == null || !openPdf(new File(pdfDirPath))) {
            Toast.makeText(this, R.string.pdf_openError, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Must follow openPdf: it needs mRawPages and, through isPPDMode, mPPDCore.
        assignLogicalPages();
        mPdfMedia = PdfMediaManager.get().getPdfMedia(mPdfDir);
        mInteractivePages = findInteractivePages();
        mGestureTracker = createPdfMediaGestureTracker();

        int rawPageIdx = intent.getIntExtra(EXTRA_RAW_PAGE_IDX, 0);
        if (savedInstanceState != null) {
            rawPageIdx = savedInstanceState.getInt(STATE_RAW_PAGE_IDX, rawPageIdx);
        }
        // Clamps into the pages the pdf has, e.g. with 40 raw pages a requested 57 becomes 39 and
        // -3 becomes 0; openPdf guaranteed at least one page, so the range is never empty.
        rawPageIdx = Math.max(0, Math.min(rawPageIdx, mRawPages.length - 1));
        // the region codes of the pdf groups for the adverts' targeting (MainJSON parameter adsMapping)
        if (App.get().getState() != null && App.get().getState().getMainJSON() != null && App.get().getState().getMainJSON().getParameter("adsMapping") != null) {
            mAdvertsController.setupAdsMapping(App.get().getState().getMainJSON().getParameter("adsMapping"));
        }
        // Must run before buildViewPages, which asks this controller to add its advert pages.
        mAdvertsController.initialize(this);
        mViewPages = buildViewPages();
        // The pager page holding the raw page wins, e.g. in landscape with all single pages raw
        // page 4 lies on the pager page {3, 4}, so mCurrRawPageIdx becomes {3, 4}.
        mCurrentViewPage = getViewPageOfRawPage(rawPageIdx);
        mCurrRawPageIdx = mCurrentViewPage.getRawPageIdx();

        setContentView(R.layout.pdf_reader_activity);
        // The listener only keeps the insets for getCurrentWindowInsets and returns them
        // unconsumed, so the views below still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.pdfReaderRootLayout), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                mCurrentWindowInsets = insets;
                return insets;
            }
        });

        // E.g. with a 256 MiB heap limit a quarter is 64 MiB, under the 96 MiB bound, so the cache
        // gets 64 MiB and the second argument 32 MiB.
        int maxCacheBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 4, MAX_TILE_CACHE_BYTES);
        mTileManager = new PdfTileManager(mPdfDir, maxCacheBytes, maxCacheBytes / 2);
        mTileManager.requestPreRenderAllThumbs();

        // Without search support mTextSearch stays null, so getTextSearch can return null.
        if (mPdfLib.isSearchAvailable()) {
            mTextSearch = new PdfTextSearchController(this, mPdfLib);
        }

        mPager = (ViewPager) findViewById(R.id.pdfReaderViewPager);
        mPagesAdapter = new PagesAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagesAdapter);
        // The page is set before the change listener is added, so the listener does not fire for
        // it; the explicit onViewPageSelected call at the end of onCreate covers that.
        mPager.setCurrentItem(mViewPages.indexOf(mCurrentViewPage), false);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onViewPageSelected(position);
            }
        });

        // Created after the pager; onViewPageSelected and the other overlay calls check it for
        // null.
        mOverlay = new PdfOverlayController();

        // In page-by-page mode the receiver is registered to hear of downloaded pages, and a full
        // verify and download is requested only when a url template came with the intent.
        if (isPPDMode()) {
            mPPDReceiver = PdfPPDService.registerPPDBroadcastReceiver(this, mPdfDir, this);
            if (mPPDUrlTemplate != null) {
                PdfPPDService.requestVerifyAndDownloadPagePdfs(this, mPdfDir, mPPDAkamaiUrlTemplate, mPPDUrlTemplate, mPPDSecureDownload, true);
            }
        }
        // Runs the page selection steps for the first page: current page downloads, last-read
        // page, overlay state and page invalidation.
        onViewPageSelected(mViewPages.indexOf(mCurrentViewPage));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // mPagesAdapter is null when onCreate stopped on an open error, so nothing is restored
        // then.
        if (savedInstanceState != null && mPagesAdapter != null) {
            // the pages restored by the pager may be those of the other orientation
            mPagesAdapter.notifyDataSetChanged();
            mPager.setCurrentItem(mViewPages.indexOf(mCurrentViewPage), false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCurrRawPageIdx != null) {
            // Only the first raw page of a pair is saved; on restore it is mapped to whichever
            // pager page holds it in the new orientation.
            outState.putInt(STATE_RAW_PAGE_IDX, mCurrRawPageIdx[0]);
        }
    }

    @Override
    protected void onDestroy() {
        if (mTextSearch != null) {
            mTextSearch.cancel();
        }
        if (mPPDReceiver != null) {
            try {
                // A failing unregister is ignored so the rest of the teardown still runs.
                unregisterReceiver(mPPDReceiver);
            } catch (Throwable t) {
            }
        }
        hideBlockingProgress();
        // The tile manager is destroyed before the pdf is closed, and the field is nulled so later
        // calls see no manager.
        if (mTileManager != null) {
            mTileManager.destroy();
            mTileManager = null;
        }
        if (mPdfLib != null) {
            mPdfLib.closeFile(false);
        }
        PdfView.resetStatics();
        GalleryRect.setActiveFullscreenGallery(null);
        // Another reader may have taken the static reference already; only this reader's own
        // reference is cleared.
        if (smInstance == this) {
            smInstance = null;
        }
        super.onDestroy();
    }

    /** opens the page-by-page pdf (PagesMap.json) or the pdf file of the dir */
    protected boolean openPdf(File pdfDir) {
        // Kept even when opening fails.
        mPdfDir = pdfDir;
        // The pages map file alone selects page-by-page mode: the PPDCore serves as mPdfLib too,
        // mPdfFile is the dir itself, and isPPDMode depends on mPPDCore being set here.
        if (new File(pdfDir, PdfPPDService.PAGES_MAP_FILE).isFile()) {
            mPPDCore = new PPDCore(pdfDir);
            mPdfLib = mPPDCore;
            mPdfFile = pdfDir;
        } else {
            mPdfFile = findPdfFile(pdfDir);
            if (mPdfFile == null) {
                return false;
            }
            mPdfLib = new PDFCore(null, mPdfFile, PDF_CORE_CACHE_SIZE);
        }
        // Both paths need a successful load and at least one page, so later code can index
        // mRawPages[0] and clamp into a non-empty range.
        if (!mPdfLib.load()) {
            return false;
        }
        mRawPages = mPdfLib.getAllPages();
        return mRawPages != null && mRawPages.length > 0;
    }

    /** the pdf of the dir: "&lt;dir name&gt;.pdf", else the first pdf in it */
    protected File findPdfFile(File pdfDir) {
        // E.g. for a dir "issue7" the file "issue7/issue7.pdf" is preferred; otherwise the first
        // file ending in ".pdf" in any letter case, in the order listFiles returns, which is not
        // guaranteed to be sorted.
        File named = new File(pdfDir, pdfDir.getName() + ".pdf");
        if (named.isFile()) {
            return named;
        }
        File[] files = pdfDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().toLowerCase().endsWith(".pdf")) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Numbers the pages: a double page has two logical pages. A page-by-page pdf has the numbers of its
     * pages map.
     */
    protected void assignLogicalPages() {
        // The pages map is read only in page-by-page mode; for other pdfs and for raw pages past
        // the map's page count the numbering is derived here.
        PPDPagesMap pagesMap = isPPDMode() ? PdfPPDService.loadPagesMap(mPdfDir) : null;
        int logicalIdx = 0;
        for (int i = 0; i < mRawPages.length; i++) {
            int[] numbers = null;
            if (pagesMap != null && i < pagesMap.getPageCount()) {
                numbers = pagesMap.getPageAt(i).getLogicalPageNumber();
            }
            if (numbers == null) {
                // Fallback numbering: for raw pages single, double, single the numbers are {1},
                // {2, 3}, {4} and the logical indexes {0}, {1, 2}, {3}; mapped numbers can differ,
                // but each raw page still gets one logical index per number and the indexes run on
                // without gaps.
                numbers = mRawPages[i].isSinglePage() ? new int[]{logicalIdx + 1} : new int[]{logicalIdx + 1, logicalIdx + 2};
            }
            int[] idx = new int[numbers.length];
            for (int n = 0; n < idx.length; n++) {
                idx[n] = logicalIdx++;
            }
            mRawPages[i].assingLogicalPageIdx(idx);
            mRawPages[i].assingLogicalPageNumber(numbers);
        }
    }

    /** the raw pages with crosswords etc.: those with a file in the interactive objects dir of the issue */
    protected boolean[] findInteractivePages() {
        boolean[] ret = new boolean[mRawPages.length];
        File dir = new File(mPdfDir, InteractiveObjectsManager.INTERACTIVE_OBJECTS_DATA_DIR_NAME);
        for (int i = 0; i < ret.length; i++) {
            // Data file names are 1-based: raw page 0 has "1.json".
            ret[i] = new File(dir, (i + 1) + ".json").isFile();
        }
        return ret;
    }

    /**
     * The pages of the pager: in landscape (and in portrait with the portrait 50 zoom flag) two single
     * pages side by side, the title page and double pages alone.
     */
    protected List<PdfViewPage> buildViewPages() {
        // Landscape always pairs; portrait pairs only with the portrait 50 zoom flag.
        boolean paired = isPortrait() ? mPortrait50Zoom : true;
        List<PdfViewPage> pages = new ArrayList<PdfViewPage>();
        int i = 0;
        while (i < mRawPages.length) {
            PdfRawPage page1 = mRawPages[i];
            PdfRawPage page2 = null;
            // Raw page 0 always stays alone, a double page or a single next to a double stays
            // alone, and a trailing single stays alone; e.g. six singles give {0}, {1, 2}, {3, 4},
            // {5}, and with raw page 2 a double they give {0}, {1}, {2}, {3, 4}, {5}.
            if (paired && i > 0 && i + 1 < mRawPages.length && page1.isSinglePage() && mRawPages[i + 1].isSinglePage()) {
                page2 = mRawPages[i + 1];
            }
            // The index given is the position before adverts are added.
            pages.add(new PdfViewPage(pages.size(), page1, page2));
            i += page2 == null ? 1 : 2;
        }
        // The returned list, with any advert pages, is what the pager shows.
        return mAdvertsController.applyAdvertPagesTo(pages);
    }

    /** the page fragment of a pager page; subclasses create other pages (adverts) for custom pages */
    protected PageFragment createPageFragment(int position, PdfViewPage page) {
        // The adverts controller decides first; a non-null fragment means the position is an
        // advert page.
        PageFragment advert = mAdvertsController.createAdvertFragment(position, page);
        if (advert != null) {
            return advert;
        }
        return PageFragment.newInstance(position);
    }

    /** apps track the rich media gestures with their own tracker; none by default */
    protected PdfMediaGestureTracker createPdfMediaGestureTracker() {
        return null;
    }

    protected void onViewPageSelected(int position) {
        // Out-of-range positions are ignored.
        if (position < 0 || position >= mViewPages.size()) {
            return;
        }
        PdfViewPage page = mViewPages.get(position);
        mCurrentViewPage = page;
        // An advert page keeps the previous raw pages: no downloads and no last-read update, but
        // the overlay is still told the previous pages and every page fragment is invalidated.
        if (page.getCustomPageData() == null) {
            mCurrRawPageIdx = page.getRawPageIdx();
            requestPPDCurrentPages();
            // Previews never move the last-read page.
            if (!mPreviewMode) {
                setLastReadRawPageIdx(mIssueId, mCurrRawPageIdx[0]);
            }
        }
        if (mOverlay != null) {
            mOverlay.onPdfPageChanged(mCurrRawPageIdx);
        }
        invalidatePages();
    }

    /**
     * @return the raw page the issue was last read on: from the cloud bookmarks, else with
     * C.USES_LOCAL_LAST_READ_PAGE from this device; 0 if none is known
     */
    public static int getLastReadRawPageIdx(int issueId) {
        if (cloudBookmarks() != null) {
            // Cloud bookmarks take precedence; negative answers are clamped to 0.
            return Math.max(0, cloudBookmarks().getLastReadRawPageIdx(issueId));
        }
        if (C.USES_LOCAL_LAST_READ_PAGE) {
            // The preferences keep a 1-based page number with default 1, e.g. a stored 12 gives
            // raw page 11 and nothing stored gives 0.
            return App.getPreferences().getInt(String.format(CloudBookmarksManager.LAST_READ_PAGE_KEY_FORMAT, issueId), 1) - 1;
        }
        return 0;
    }

    protected static void setLastReadRawPageIdx(int issueId, int rawPageIdx) {
        if (cloudBookmarks() != null) {
            cloudBookmarks().setLastReadPage(issueId, rawPageIdx);
        } else if (C.USES_LOCAL_LAST_READ_PAGE) {
            // Stored 1-based, matching the read in getLastReadRawPageIdx.
            App.editPreferences().putInt(String.format(CloudBookmarksManager.LAST_READ_PAGE_KEY_FORMAT, issueId), rawPageIdx + 1).apply();
        }
    }

    protected void requestPPDCurrentPages() {
        if (!isPPDMode() || mPPDUrlTemplate == null) {
            return;
        }
        // Download page numbers are 1-based, e.g. raw pages {3, 4} are requested as pages 4 and 5.
        int[] pageNumbers = new int[mCurrRawPageIdx.length];
        for (int i = 0; i < pageNumbers.length; i++) {
            pageNumbers[i] = mCurrRawPageIdx[i] + 1;
        }
        PdfPPDService.requestDownloadCurrentPages(this, mPdfDir, mPPDAkamaiUrlTemplate, mPPDUrlTemplate, mPPDSecureDownload, pageNumbers);
    }

    @Override
    public void ppdPagePdfReady(int page, int pageIndex, boolean[] pagesAvailable) {
        if (mPPDCore != null && pagesAvailable != null) {
            // The availability map is updated before the redraw so freshly downloaded pages are
            // drawn from their files.
            mPPDCore.updateSingleFilesAvailabilityMap(pagesAvailable);
        }
        if (mOverlay != null) {
            mOverlay.refreshState();
        }
        invalidatePages();
    }

    public void invalidatePages() {
        // Every PageFragment the fragment manager holds is invalidated, not just the current one,
        // so pager neighbours also redraw.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof PageFragment) {
                ((PageFragment) f).invalidatePage();
            }
        }
    }

    protected PageFragment getCurrentPageFragment() {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            // Matched by identity with mCurrentViewPage; returns null when that page's fragment is
            // not added, e.g. during a rebuild.
            if (f instanceof PageFragment && f.isAdded() && ((PageFragment) f).getViewPage() == mCurrentViewPage) {
                return (PageFragment) f;
            }
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // Back goes first to the page fragment (for example a running mode), then closes the
        // overlay, and only then leaves the reader.
        PageFragment f = getCurrentPageFragment();
        if (f != null && f.onBackPressed()) {
            return;
        }
        if (isOverlayShown()) {
            mOverlay.onBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The overlay gets the first chance at results of activities it started.
        if (mOverlay != null && mOverlay.handleOnActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //--------------------------------- pages

    public PdfLib getPdfLib() {
        return mPdfLib;
    }

    public PdfRawPage[] getAllPdfRawPages() {
        return mRawPages;
    }

    public PdfTileManager getTileManager() {
        return mTileManager;
    }

    public PdfTextSearchController getTextSearch() {
        return mTextSearch;
    }

    /** the pager page at the index; null if there is none */
    public PdfViewPage getViewPage(int idx) {
        if (idx < 0 || idx >= mViewPages.size()) {
            return null;
        }
        return mViewPages.get(idx);
    }

    public PdfViewPage getCurrentViewPage() {
        return mCurrentViewPage;
    }

    /** the pager page showing the raw page; null if there is none */
    public PdfViewPage getViewPageOfRawPage(int rawPageIdx) {
        // Advert pages are skipped and the first pager page holding the raw page wins; null when
        // no pdf pager page holds it.
        for (PdfViewPage page : mViewPages) {
            if (page.getCustomPageData() != null) {
                continue;
            }
            for (int idx : page.getRawPageIdx()) {
                if (idx == rawPageIdx) {
                    return page;
                }
            }
        }
        return null;
    }

    /** removes a page from the pager (call notifyPagesDataChanged() afterwards) */
    public void removePage(PdfViewPage page) {
        int idx = mViewPages.indexOf(page);
        if (idx < 0) {
            return;
        }
        mViewPages.remove(idx);
        // When the current page is removed, the page that moves into its position takes over, or
        // the new last page if it was last, e.g. removing position 7 of 8 makes position 6
        // current; an emptied list leaves the removed page as current.
        if (page == mCurrentViewPage && !mViewPages.isEmpty()) {
            mCurrentViewPage = mViewPages.get(Math.min(idx, mViewPages.size() - 1));
        }
    }

    public void notifyPagesDataChanged() {
        // getItemPosition answers POSITION_NONE, so every fragment is rebuilt, then the pager
        // jumps back to the current page.
        mPagesAdapter.notifyDataSetChanged();
        mPager.setCurrentItem(mViewPages.indexOf(mCurrentViewPage), false);
    }

    /** the raw pages shown */
    public int[] getCurrRawPageIdx() {
        return mCurrRawPageIdx;
    }

    /** the numbers (as printed) of the pages shown */
    public int[] getCurrLogicalPageNo() {
        // Flattens the numbers of the raw pages shown, e.g. raw pages with numbers {2} and {3}
        // give {2, 3}, and a single double page gives its two numbers.
        List<Integer> numbers = new ArrayList<Integer>();
        for (int idx : mCurrRawPageIdx) {
            for (int n : mRawPages[idx].getLogicalPageNumber()) {
                numbers.add(n);
            }
        }
        int[] ret = new int[numbers.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = numbers.get(i);
        }
        return ret;
    }

    public boolean selectRawPage(int rawPageIdx, boolean animateScroll) {
        PdfViewPage page = getViewPageOfRawPage(rawPageIdx);
        if (page == null) {
            return false;
        }
        // False only when no pdf pager page holds the raw page.
        mPager.setCurrentItem(mViewPages.indexOf(page), animateScroll);
        return true;
    }

    /** shows the page holding the first of the logical pages */
    public boolean selectLogicalPageIdx(int[] logicalPageIdx, boolean animateScroll) {
        if (logicalPageIdx == null || logicalPageIdx.length == 0) {
            return false;
        }
        // Only the first logical index counts, e.g. with raw pages single, double, single the
        // logical index 2 lies on raw page 1, which is then selected.
        for (PdfRawPage page : mRawPages) {
            for (int idx : page.getLogicalPageIdx()) {
                if (idx == logicalPageIdx[0]) {
                    return selectRawPage(page.getIdx(), animateScroll);
                }
            }
        }
        return false;
    }

    public int getPdfPageThumbWidth() {
        return getResources().getDimensionPixelSize(R.dimen.pdfPageThumbWidth);
    }

    public int getPdfDoublePageThumbWidth() {
        return getPdfPageThumbWidth() * 2;
    }

    public int getPdfPageThumbHeight() {
        return getResources().getDimensionPixelSize(R.dimen.pdfPageThumbHeight);
    }

    public boolean isPortrait() {
        // Any orientation other than landscape, undefined included, counts as portrait.
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /** the 50 zoom flag of the pdf group for the current orientation */
    public boolean getWidth50zoomFlag() {
        return isPortrait() ? mPortrait50Zoom : mLandscape50Zoom;
    }

    public boolean getPdfPortraitFitWidthOnly() {
        return getResources().getBoolean(R.bool.pdfPortraitFitPageWidthOnly);
    }

    //--------------------------------- the issue

    public File getPdfDir() {
        return mPdfDir;
    }

    /** the pdf file; the dir of a page-by-page pdf */
    public File getPdfFile() {
        return mPdfFile;
    }

    public boolean isPPDMode() {
        return mPPDCore != null;
    }

    public int getPdfIssueId() {
        return mIssueId;
    }

    public int getPdfGroupId() {
        return mGroupId;
    }

    public String getPdfTitle() {
        return mTitle;
    }

    public boolean isPdfPreviewMode() {
        return mPreviewMode;
    }

    public boolean getPdfSendPageByEmail() {
        // Sending a page by email is never offered in a preview.
        return !mPreviewMode && getResources().getBoolean(R.bool.pdfSendPageByEmail);
    }

    /** null: the issue has no bookmarks */
    public String getPdfBookmarksPreffix() {
        return mBookmarksPreffix;
    }

    public boolean hasInteractiveObjects(int rawPageIdx) {
        // Out-of-range indexes and a missing array answer false instead of failing.
        return mInteractivePages != null && rawPageIdx >= 0 && rawPageIdx < mInteractivePages.length && mInteractivePages[rawPageIdx];
    }

    //--------------------------------- rich media

    public PdfMedia getPdfMedia() {
        return mPdfMedia;
    }

    public List<PdfMediaItem> getPdfMediaForPage(int rawPageIdx) {
        return mPdfMedia == null ? null : mPdfMedia.getMediaForPage(rawPageIdx);
    }

    public boolean trackPdfMediaEvent(List<PdfMediaItem> mediaItems, String event) {
        if (mGestureTracker == null) {
            return false;
        }
        boolean tracked = false;
        for (PdfMediaItem item : mediaItems) {
            // The non-short-circuit or sends every item to the tracker even after one was tracked.
            tracked |= mGestureTracker.trackGesture(item, event);
        }
        return tracked;
    }

    /** opens the first tapped article (in the article view) or item that has a web page or file to show */
    public boolean handlePdfMediaClick(List<PdfMediaItem> mediaItems) {
        // The first item that is an article or has a non-empty url wins, so list order decides
        // between them; articles open in the article view activity chosen by PdfReader.
        for (PdfMediaItem item : mediaItems) {
            if (item instanceof PdfArticleJson) {
                Intent intent = new Intent(this, PdfReader.get().getArticleViewActivityClass());
                intent.putExtra(PdfArticleViewActivity.EXTRA_PDF_DIR, mPdfDir.getAbsolutePath());
                intent.putExtra(PdfArticleViewActivity.EXTRA_PDF_ID, mIssueId);
                intent.putExtra(PdfArticleViewActivity.EXTRA_GROUP_ID, mGroupId);
                intent.putExtra(PdfArticleViewActivity.EXTRA_ARTICLE_ID, ((PdfArticleJson) item).getArticleId());
                startActivity(intent);
                return true;
            }
            String url = item.getMediaUrl();
            if (url != null && url.length() > 0) {
                // Only url items are tracked here; opening an article is not.
                if (mGestureTracker != null) {
                    mGestureTracker.trackRichMedia(item, false);
                }
                InappBrowserActivity.openUrl(this, url, null, true);
                return true;
            }
        }
        return false;
    }

    //--------------------------------- overlay, bookmarks, cutting

    public boolean isOverlayShown() {
        return mOverlay != null && mOverlay.isShown();
    }

    public void showOverlay() {
        if (mOverlay != null) {
            mOverlay.show(mCurrRawPageIdx);
        }
    }

    public void hideOverlay() {
        if (mOverlay != null) {
            mOverlay.hideClouds();
            mOverlay.hide();
        }
    }

    protected DocBookmarks getDocBookmarks() {
        if (mBookmarksPreffix == null) {
            return null;
        }
        // Created once and cached: the manager's bookmarks of the issue if it has them, else a new
        // DocBookmarks with the group, issue and release date.
        if (mDocBookmarks == null) {
            BookmarksManager manager = BookmarksManager.get();
            if (manager == null) {
                return null;
            }
            mDocBookmarks = manager.getBookmarksByDocId(mIssueId);
            if (mDocBookmarks == null) {
                mDocBookmarks = new DocBookmarks(manager, mGroupId, mIssueId, new Date(mReleaseDate));
            }
        }
        return mDocBookmarks;
    }

    /**
     * @return the cloud bookmarks when the app keeps its bookmarks in the cloud of its App ID / SSO id, else null
     * (the bookmarks of this device)
     */
    protected static CloudBookmarksManager cloudBookmarks() {
        // Cloud bookmarks apply only with the cloud bookmarks flag and an initialized
        // CloudManager.
        return C.USES_CLOUD_BOOKMARKS && CloudManager.isInitialized() ? CloudBookmarksManager.get() : null;
    }

    /** the cloud bookmarks for the pages of this issue, null in preview mode or if the bookmarks are this device's */
    protected CloudBookmarksManager cloudPageBookmarks() {
        return mBookmarksPreffix != null ? cloudBookmarks() : null;
    }

    public boolean hasBookmark(int[] rawPageIdx) {
        CloudBookmarksManager cloud = cloudPageBookmarks();
        // A pair counts as bookmarked when any of its raw pages is.
        if (cloud != null && rawPageIdx != null) {
            for (int idx : rawPageIdx) {
                if (cloud.hasBookmark(mIssueId, idx)) {
                    return true;
                }
            }
            return false;
        }
        DocBookmarks bookmarks = getDocBookmarks();
        if (bookmarks == null || rawPageIdx == null) {
            return false;
        }
        for (int idx : rawPageIdx) {
            if (bookmarks.hasBookmark(idx)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasBookmark(PdfRawPage page) {
        if (cloudPageBookmarks() != null) {
            return cloudPageBookmarks().hasBookmark(mIssueId, page.getIdx());
        }
        DocBookmarks bookmarks = getDocBookmarks();
        return bookmarks != null && bookmarks.hasBookmark(page.getIdx());
    }

    /** bookmarks the first of the pages, its thumbnail as image */
    public void setBookmark(int[] rawPageIdx) {
        if (cloudPageBookmarks() != null && rawPageIdx != null && rawPageIdx.length > 0) {
            // Only the first raw page of a pair is bookmarked, while unsetBookmark clears every
            // page of the pair; the overlay is then told the current pages so its bookmark state
            // refreshes.
            cloudPageBookmarks().setBookmark(mIssueId, rawPageIdx[0], new Date(mReleaseDate), rawPageIdx[0]);
            mOverlay.onPdfPageChanged(mCurrRawPageIdx);
            return;
        }
        DocBookmarks bookmarks = getDocBookmarks();
        if (bookmarks == null || rawPageIdx == null || rawPageIdx.length == 0) {
            return;
        }
        // The thumbnail copy may be null when no thumbnail is rendered or cached yet.
        bookmarks.putBookmark(getThumbCopy(rawPageIdx[0]), rawPageIdx[0]);
        mOverlay.onPdfPageChanged(mCurrRawPageIdx);
    }

    public void unsetBookmark(int[] rawPageIdx) {
        CloudBookmarksManager cloud = cloudPageBookmarks();
        // Every raw page of the pair is unset in the cloud, while locally only pages that hold a
        // bookmark are removed.
        if (cloud != null && rawPageIdx != null) {
            for (int idx : rawPageIdx) {
                cloud.unsetBookmark(mIssueId, idx);
            }
            mOverlay.onPdfPageChanged(mCurrRawPageIdx);
            return;
        }
        DocBookmarks bookmarks = getDocBookmarks();
        if (bookmarks == null || rawPageIdx == null) {
            return;
        }
        for (int idx : rawPageIdx) {
            if (bookmarks.hasBookmark(idx)) {
                bookmarks.removeBookmark(idx);
            }
        }
        mOverlay.onPdfPageChanged(mCurrRawPageIdx);
    }

    /** keeps a cut out of the page as bookmark */
    public void setBookmark(PdfRawPage page, Bitmap cutBitmap) {
        DocBookmarks bookmarks = getDocBookmarks();
        if (bookmarks == null || page == null || cutBitmap == null) {
            return;
        }
        // Cut outs always go to this device's DocBookmarks, even when page bookmarks are in the
        // cloud; the toast shows only when the bookmark was stored.
        if (bookmarks.putScreenCutBookmark(cutBitmap, page.getIdx()) != null) {
            Toast.makeText(this, R.string.pdf_cutBookmarked, Toast.LENGTH_SHORT).show();
        }
    }

    /** a copy of the thumbnail of the page (tiles are recycled); null if there is none yet */
    protected Bitmap getThumbCopy(int rawPageIdx) {
        try {
            // Falls back to the disk cache when the thumbnail tile has no usable bitmap; any error
            // gives null, so bookmarking still works without an image.
            PdfTileManager.Tile thumb = mTileManager.requestThumbTile(rawPageIdx, null);
            Bitmap bitmap = thumb != null ? thumb.getBitmap() : null;
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
            return mTileManager.getDiskCache().loadTileBitmap(rawPageIdx);
        } catch (Throwable t) {
            return null;
        }
    }

    public boolean initCutRectMode() {
        PageFragment f = getCurrentPageFragment();
        // true starts the rectangle cut, false the free shape cut; false as well when no page
        // fragment is showing.
        return f != null && f.startCutMode(true);
    }

    public boolean initCutFreeShapeMode() {
        PageFragment f = getCurrentPageFragment();
        return f != null && f.startCutMode(false);
    }

    /** called when a cut mode ended; the overlay stays hidden */
    public void onPdfViewCutModeFinished() {
    }

    /**
     * Lets subclasses handle the buttons of the cut mode.
     *
     * @param button 0 cancel, 1 to bookmarks, 2 share
     * @return true if handled
     */
    public boolean pdfViewCutModeBtnOverride(int button) {
        return false;
    }

    /** lets subclasses handle a two finger tap; true if handled */
    public boolean pdfView2FingerTapOverride(PdfView pdfView) {
        return false;
    }

    /** lets subclasses handle a long press; true if handled */
    public boolean pdfViewLongPressOverride(PdfView pdfView) {
        return false;
    }

    public void showBlockingProgress(int msgResId, DialogInterface.OnCancelListener cancelListener) {
        // The previous dialog is dismissed first so only one shows; the dialog is cancelable only
        // when a cancel listener is given.
        hideBlockingProgress();
        mBlockingProgress = new ProgressDialog(this);
        mBlockingProgress.setMessage(getString(msgResId));
        mBlockingProgress.setIndeterminate(true);
        mBlockingProgress.setCancelable(cancelListener != null);
        mBlockingProgress.setOnCancelListener(cancelListener);
        mBlockingProgress.show();
    }

    public void hideBlockingProgress() {
        // Dismiss errors are ignored, and the field is cleared in any case.
        try {
            if (mBlockingProgress != null) {
                mBlockingProgress.dismiss();
            }
        } catch (Throwable t) {
        }
        mBlockingProgress = null;
    }

    //--------------------------------- keyboard (crosswords)

    /** true: the window resizes for the keyboard only while a crossword is edited */
    public boolean windowSoftInputAdjustResizeCrosswordsPageOnly() {
        return getResources().getBoolean(R.bool.pdfSoftInputAdjustResizeCrosswordsPageOnly);
    }

    public WindowInsetsCompat getCurrentWindowInsets() {
        return mCurrentWindowInsets;
    }

    public void updateSoftInputMode(boolean adjustResize) {
        getWindow().setSoftInputMode(adjustResize ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // When resizing is meant for crossword editing only, hiding the keyboard returns the
        // window to pan mode.
        if (windowSoftInputAdjustResizeCrosswordsPageOnly()) {
            updateSoftInputMode(false);
        }
    }

    //--------------------------------- pager

    protected class PagesAdapter extends FragmentStatePagerAdapter {

        public PagesAdapter(FragmentManager fm) {
            // Only the current page fragment is resumed; the others the pager keeps are held at
            // the started state.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Goes through createPageFragment so advert pages and subclasses can supply their own
            // fragments.
            return createPageFragment(position, mViewPages.get(position));
        }

        @Override
        public int getCount() {
            return mViewPages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // pages are removed (adverts) or rebuilt: the fragments are made anew
            return POSITION_NONE;
        }
    }
}
