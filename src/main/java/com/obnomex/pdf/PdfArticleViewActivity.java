/*
 * Opens the unpacked issue named in the intent through PdfMediaManager and finishes at once if it
 * cannot be loaded. Its article items feed a ViewPager through ArticlesPagerAdapter, which renders
 * each article into a WebView with PdfArticleJsonHtmlLoader at the current font size index. That
 * index is clamped, stored in the app preferences, and reloads the visible pages when it changes.
 * The time tracker follows the current article: it is started on resume and on each page change,
 * and stopped on pause. The read-aloud engine and the share dialog's print option answer through
 * EV events, which are registered on first use and handled in uiEvent.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.html.HtmlInterface;
import com.obnomex.html.WebViewBasePagerAdapter;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.pdfmedia.PdfArticleJsonHtmlLoader;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfArticleJson;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfGallery;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfPhoto;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tracking.PdfMediaItemArticleTimeTracker;
import com.obnomex.p4plib.R;
import com.obnomex.util.TextUtils;
import com.obnomex.util.gallery.GalleryFragment;
import com.obnomex.util.print.PrintUtils;
import com.obnomex.util.share.Share;
import com.obnomex.util.tts.TTS;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reading mode of an issue: its articles (PdfMedia article items) one per page as html, made from the
 * article view template (of the pdf group, else of the app, else the built-in one); font size, share, print, read-aloud
 * and the photos of the article's page in the gallery.
 */
public class PdfArticleViewActivity extends P4PActivity implements HtmlInterface, EvReceiver, View.OnClickListener {

    /** true: relative urls in the article html are resolved against the template dir, else against the issue dir */
    public static boolean USE_HTML_TEMPLATE_DIR_AS_BASE_URL = false;

    /** the unpacked issue dir (String) */
    public static final String EXTRA_PDF_DIR = "pdfArticleViewPdfDir";
    /** the document id of the issue (int) */
    public static final String EXTRA_PDF_ID = "pdfArticleViewPdfId";
    /** the pdf group of the issue (int), for the group's template */
    public static final String EXTRA_GROUP_ID = "pdfArticleViewGroupId";
    /** the article shown first (int, its articleId) */
    public static final String EXTRA_ARTICLE_ID = "pdfArticleViewArticleId";
    /** without EXTRA_ARTICLE_ID: the first article of this page is shown first (int, raw page idx) */
    public static final String EXTRA_RAW_PAGE_IDX = "pdfArticleViewRawPageIdx";

    /**
     * Preference key of the font size index, an index into the pdf_article_view_font_sizes array.
     */
    protected static final String PREF_FONT_SIZE_IDX = "pdfArticleViewFontSizeIdx";
    /**
     * Clamped to the array bounds when read in onCreate.
     */
    protected static final int DEFAULT_FONT_SIZE_IDX = 1;
    protected static final String GALLERY_FRAGMENT_TAG = "pdfArticleViewGallery";

    /**
     * Cache subdir that receives the built-in template when neither the group nor the app has one.
     */
    protected static final String DEFAULT_TEMPLATE_DIR_NAME = "avDefaultTemplate";
    /**
     * getTemplateDir writes this to the cache dir as PdfArticleJsonHtmlLoader.TEMPLATE_FILE_NAME.
     */
    protected static final String DEFAULT_TEMPLATE_HTML = "<html><head><meta charset=\"utf-8\"/>"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
            + "<style type='text/css'>body { margin:16px; font-family:serif; color:#222; } img { max-width:100%; }"
            + " .resort { color:#888; text-transform:uppercase; font-size:0.8em; } .author { font-style:italic; }</style>"
            + "</head><body><p class=\"resort\">{{resort}}</p><h1>{{title}}</h1><h3>{{subheadline}}</h3>"
            + "<p><img src=\"{{image}}\"/></p><div class=\"text\">{{text}}</div><p class=\"author\">{{author}}</p>"
            + "</body></html>";

    protected PdfMedia mPdfMedia;
    /**
     * Each element is cast to PdfArticleJson throughout, so the list must hold only article items.
     */
    protected List<PdfMediaItem> mArticles = new ArrayList<>();
    protected PdfArticleJsonHtmlLoader mLoader;
    protected String[] mFontSizes;
    protected int mFontSizeIdx;
    protected int mPdfId;
    /**
     * Index into mArticles and into the pager's pages; -1 until onCreate chooses the start
     * article.
     */
    protected int mCurrArticleIdx = -1;
    protected PdfMediaItemArticleTimeTracker mTimeTracker;
    /** the read-aloud engine, once its init is done */
    protected TTS mTTS;

    protected ViewPager mPager;
    protected ArticlesPagerAdapter mAdapter;
    protected View mCloseBtn;
    protected View mFontDecBtn;
    protected View mFontIncBtn;
    protected View mShareBtn;
    protected View mPrintBtn;
    protected View mSpeechBtn;
    protected View mGalleryBtn;
    protected View mGalleryContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_article_view_activity);

        Intent intent = getIntent();
        String pdfDir = intent.getStringExtra(EXTRA_PDF_DIR);
        mPdfId = intent.getIntExtra(EXTRA_PDF_ID, -1);
        // Without a dir, mPdfMedia stays null and the activity finishes. The lifecycle methods
        // null-check mTimeTracker and mAdapter because of this early return.
        if (pdfDir != null) {
            mPdfMedia = PdfMediaManager.get().getPdfMedia(new File(pdfDir));
        }
        if (mPdfMedia == null) {
            finish();
            return;
        }
        mArticles = mPdfMedia.getArticles();

        mFontSizes = getResources().getStringArray(R.array.pdf_article_view_font_sizes);
        // Clamped to the array: a stored 7 with 4 sizes gives 3, and a negative value gives 0.
        mFontSizeIdx = Math.max(0, Math.min(App.getPreferences().getInt(PREF_FONT_SIZE_IDX, DEFAULT_FONT_SIZE_IDX), mFontSizes.length - 1));
        mLoader = new PdfArticleJsonHtmlLoader(getTemplateDir(intent.getIntExtra(EXTRA_GROUP_ID, -1)), mPdfMedia.getDir(), mFontSizes, mFontSizeIdx);
        mTimeTracker = new PdfMediaItemArticleTimeTracker(mArticles, mPdfId);

        mPager = findViewById(R.id.articleView_pager);
        mCloseBtn = findViewById(R.id.articleView_closeBtn);
        mFontDecBtn = findViewById(R.id.articleView_fontDecBtn);
        mFontIncBtn = findViewById(R.id.articleView_fontIncBtn);
        mShareBtn = findViewById(R.id.articleView_shareBtn);
        mPrintBtn = findViewById(R.id.articleView_printBtn);
        mSpeechBtn = findViewById(R.id.articleView_speechBtn);
        mGalleryBtn = findViewById(R.id.articleView_galleryBtn);
        mGalleryContainer = findViewById(R.id.articleView_galleryContainer);
        mCloseBtn.setOnClickListener(this);
        mFontDecBtn.setOnClickListener(this);
        mFontIncBtn.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);
        mPrintBtn.setOnClickListener(this);
        mSpeechBtn.setOnClickListener(this);
        mGalleryBtn.setOnClickListener(this);
        // Printing that is not available hides the button rather than disabling it.
        mPrintBtn.setVisibility(PrintUtils.isPrintingAvailable() ? View.VISIBLE : View.GONE);

        // The start index is chosen before the adapter attaches, so the pager opens on it.
        // updateButtons comes after, since the gallery button depends on the current article.
        mCurrArticleIdx = getStartArticleIdx(intent);
        mAdapter = new ArticlesPagerAdapter();
        mAdapter.attach(mPager, mCurrArticleIdx);
        updateButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Time spent paused is not counted, because onPause stops the tracker and resuming starts
        // a fresh measurement.
        if (mTimeTracker != null && mCurrArticleIdx >= 0) {
            mTimeTracker.startTracking(mCurrArticleIdx);
        }
    }

    @Override
    protected void onPause() {
        if (mTimeTracker != null) {
            mTimeTracker.stopTracking();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mAdapter != null) {
            mAdapter.destroyCache();
        }
        // The engine exists only after the first read-aloud request has finished its init.
        if (mTTS != null) {
            mTTS.release();
        }
        super.onDestroy();
    }

    @Override
    public Activity getHtmlReaderActivity() {
        return this;
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseBtn) {
            finish();
        } else if (v == mFontDecBtn) {
            mAdapter.decFontSize();
        } else if (v == mFontIncBtn) {
            mAdapter.incFontSize();
        } else if (v == mShareBtn) {
            mAdapter.sharePage(mAdapter.getCurrPageIdx());
        } else if (v == mPrintBtn) {
            mAdapter.printPage(mAdapter.getCurrPageIdx());
        } else if (v == mSpeechBtn) {
            toggleSpeech();
        } else if (v == mGalleryBtn) {
            showGallery();
        }
    }

    @Override
    public void onBackPressed() {
        // While the gallery is open, back closes the gallery instead of the activity.
        if (mGalleryContainer != null && mGalleryContainer.getVisibility() == View.VISIBLE) {
            hideGallery();
            return;
        }
        super.onBackPressed();
    }

    /**
     * @return the photos on the page of the article (its photos and the photos of its galleries)
     */
    protected List<PdfPhoto> getArticlePhotos(PdfArticleJson article) {
        List<PdfPhoto> ret = new ArrayList<>();
        // Takes every photo and gallery photo on the article's raw page, not only those of the
        // article itself. A null article gives an empty list.
        List<PdfMediaItem> items = article != null ? mPdfMedia.getMediaForPage(article.getRawPageIdx()) : null;
        if (items != null) {
            for (PdfMediaItem item : items) {
                if (item instanceof PdfPhoto) {
                    ret.add((PdfPhoto) item);
                } else if (item instanceof PdfGallery) {
                    ret.addAll(((PdfGallery) item).getPhotos());
                }
            }
        }
        return ret;
    }

    /**
     * Shows the photos of the current article in the gallery, over the article.
     */
    public void showGallery() {
        List<PdfPhoto> photos = getArticlePhotos(getCurrentArticle());
        // With no photos, nothing opens; updateButtons also hides the button in that case.
        if (photos.isEmpty()) {
            return;
        }
        GalleryFragment.ArgBundleBuilder args = GalleryFragment.newArgBundleBuilder();
        for (int i = 0; i < photos.size(); i++) {
            PdfPhoto photo = photos.get(i);
            // The caption comes from pdf_article_view_gallery_number with a 1-based number and the
            // total, for example 2 and 5 for the second of five photos.
            args.addPicture("file://" + photo.getImageFile().getAbsolutePath(), getString(R.string.pdf_article_view_gallery_number, i + 1, photos.size()),
                    photo.getCredit(), photo.getDescription());
        }
        GalleryFragment gallery = new GalleryFragment();
        gallery.setArguments(args.build());
        // The container is made visible before the fragment goes in. commitAllowingStateLoss lets
        // the change happen even after the state has been saved.
        mGalleryContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.articleView_galleryContainer, gallery, GALLERY_FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    public void hideGallery() {
        // Hides the container and removes the fragment, if one is there, so the next showGallery
        // starts fresh.
        mGalleryContainer.setVisibility(View.GONE);
        Fragment gallery = getSupportFragmentManager().findFragmentByTag(GALLERY_FRAGMENT_TAG);
        if (gallery != null) {
            getSupportFragmentManager().beginTransaction().remove(gallery).commitAllowingStateLoss();
        }
    }

    /**
     * Reads the current article aloud; stops if it is being read. The engine is made on the first use.
     */
    protected void toggleSpeech() {
        // First press: listen for the init event and build the engine. Reading then starts in
        // uiEvent once init is done. Later presses stop playback if it is running, else read the
        // current page.
        if (mTTS == null) {
            EV.register(TTS.EV_TTS_INIT_DONE, this);
            TTS.newBuilder(this, "de").build();
        } else if (mTTS.getCurrentSynthetizer() != null && mTTS.getCurrentSynthetizer().isPlaying()) {
            mTTS.releaseSynthetizer();
        } else {
            speakPage(mAdapter.getCurrPageIdx());
        }
    }

    protected void speakPage(int pageIdx) {
        // speechEnabled checks that the index is in range before the article cast below.
        if (mTTS != null && mAdapter.speechEnabled(pageIdx)) {
            // The article id, as a string, is the second argument to the synthetizer.
            mTTS.newSynthetizer(mAdapter.getSpeechTextData(pageIdx), String.valueOf(((PdfArticleJson) mArticles.get(pageIdx)).getArticleId())).play();
        }
    }

    /**
     * The print option of the share dialog; the read-aloud engine ready (data: the engine, null if it failed).
     */
    @Override
    public boolean uiEvent(String event, Object data) {
        // If init failed, data is not a TTS, so mTTS stays null and the next press builds the
        // engine again.
        if (TTS.EV_TTS_INIT_DONE.equals(event) && data instanceof TTS && !isFinishing()) {
            mTTS = (TTS) data;
            speakPage(mAdapter.getCurrPageIdx());
        } else if (Share.EV_SHARE_PRINT.equals(event) && !isFinishing() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            mAdapter.printPage(mAdapter.getCurrPageIdx());
        }
        return false;
    }

    public PdfArticleJson getCurrentArticle() {
        // With an empty article list, index 0 is out of range and null is returned, which hides
        // the gallery button.
        if (mCurrArticleIdx < 0 || mCurrArticleIdx >= mArticles.size()) {
            return null;
        }
        return (PdfArticleJson) mArticles.get(mCurrArticleIdx);
    }

    public PdfMedia getPdfMedia() {
        return mPdfMedia;
    }

    public void setCurrentArticle(PdfArticleJson article) {
        // indexOf compares with equals; an article that is not in the list changes nothing.
        int idx = mArticles.indexOf(article);
        if (idx >= 0) {
            mPager.setCurrentItem(idx);
        }
    }

    /**
     * Called when the pager shows another article.
     */
    protected void onArticleSelected(int articleIdx) {
        // Selecting the current index again is ignored, so its timer is not restarted.
        if (articleIdx == mCurrArticleIdx) {
            return;
        }
        mCurrArticleIdx = articleIdx;
        // startTracking itself reports the time of the previously shown article.
        mTimeTracker.startTracking(articleIdx);
        updateButtons();
    }

    protected String getArticleTitle(PdfArticleJson article) {
        // The "title" content is preferred over the item's title. Tags are stripped, and null
        // gives "".
        String title = article.getContent("title");
        if (title == null || title.length() == 0) {
            title = article.getTitle();
        }
        return title != null ? TextUtils.removeHtmlTags(title) : "";
    }

    protected int getStartArticleIdx(Intent intent) {
        int articleId = intent.getIntExtra(EXTRA_ARTICLE_ID, -1);
        int rawPageIdx = intent.getIntExtra(EXTRA_RAW_PAGE_IDX, -1);
        for (int i = 0; i < mArticles.size(); i++) {
            PdfArticleJson article = (PdfArticleJson) mArticles.get(i);
            // A given article id (>= 0) wins. Otherwise the first article whose raw page equals
            // EXTRA_RAW_PAGE_IDX is chosen; when both extras are missing, that means one with raw
            // page -1.
            if (articleId >= 0 ? article.getArticleId() == articleId : article.getRawPageIdx() == rawPageIdx) {
                return i;
            }
        }
        // No match opens the first article.
        return 0;
    }

    /**
     * @return the dir with the template of the group, else the app's template, else the built-in template
     */
    protected File getTemplateDir(int groupId) {
        // The group's dir is used only for a groupId >= 0 and only if a template file is present
        // in it.
        if (groupId >= 0 && hasTemplate(PdfReader.getArticleViewHtmlTemplateDir(groupId))) {
            return PdfReader.getArticleViewHtmlTemplateDir(groupId);
        }
        if (hasTemplate(PdfReader.getArticleViewHtmlTemplateDir())) {
            return PdfReader.getArticleViewHtmlTemplateDir();
        }
        File dir = new File(getCacheDir(), DEFAULT_TEMPLATE_DIR_NAME);
        File file = new File(dir, PdfArticleJsonHtmlLoader.TEMPLATE_FILE_NAME);
        // Written only once; later starts reuse the cached file.
        if (!file.exists()) {
            dir.mkdirs();
            try {
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(DEFAULT_TEMPLATE_HTML.getBytes("UTF-8"));
                } finally {
                    fos.close();
                }
            } catch (Throwable t) {
                // A failed write deletes the partial file so the next call tries again. The dir is
                // still returned.
                file.delete();
            }
        }
        return dir;
    }

    protected static boolean hasTemplate(File dir) {
        // Either template file name counts as a template.
        return new File(dir, PdfArticleJsonHtmlLoader.TEMPLATE_FILE_NAME_INDEX).exists()
                || new File(dir, PdfArticleJsonHtmlLoader.TEMPLATE_FILE_NAME).exists();
    }

    protected void setFontSizeIdx(int idx) {
        mFontSizeIdx = idx;
        // Saved at once. apply writes in the background.
        App.editPreferences().putInt(PREF_FONT_SIZE_IDX, idx).apply();
        // Visible pages are reloaded to apply the new size. Other pages pick it up when loaded,
        // since loadContentToView reads mFontSizeIdx.
        mAdapter.requestReloadVisiblePages();
        updateButtons();
    }

    protected void updateButtons() {
        mFontDecBtn.setEnabled(mFontSizeIdx > 0);
        // With 4 sizes, increase is disabled at index 3 and decrease at index 0.
        mFontIncBtn.setEnabled(mFontSizeIdx < mFontSizes.length - 1);
        mShareBtn.setEnabled(!mArticles.isEmpty());
        mPrintBtn.setEnabled(!mArticles.isEmpty());
        mSpeechBtn.setEnabled(!mArticles.isEmpty());
        // The gallery button shows only when the current article's page has photos.
        mGalleryBtn.setVisibility(getArticlePhotos(getCurrentArticle()).isEmpty() ? View.GONE : View.VISIBLE);
    }

    protected class ArticlesPagerAdapter extends WebViewBasePagerAdapter {

        public ArticlesPagerAdapter() {
            super(PdfArticleViewActivity.this, false);
        }

        @Override
        public int getPageCount() {
            return mArticles.size();
        }

        @Override
        protected void loadContentToView(View view, int page) {
            // The current font size index is read at load time, so reloads pick up changes.
            mLoader.loadToWebView((PdfArticleJson) mArticles.get(page), findWebView(view), mFontSizeIdx);
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // The base adapter handles the page change first, then the activity moves the tracker
            // and buttons.
            onArticleSelected(position);
        }

        @Override
        public boolean fontSizeAdjustEnabled(int pageIdx) {
            return true;
        }

        @Override
        public int getFontSizeAdjustCurrLvl() {
            return mFontSizeIdx;
        }

        @Override
        public int getFontSizeAdjustLvlCount() {
            return mFontSizes.length;
        }

        @Override
        public boolean incFontSize() {
            // At either bound, nothing changes and false is returned.
            if (mFontSizeIdx >= mFontSizes.length - 1) {
                return false;
            }
            setFontSizeIdx(mFontSizeIdx + 1);
            return true;
        }

        @Override
        public boolean decFontSize() {
            if (mFontSizeIdx <= 0) {
                return false;
            }
            setFontSizeIdx(mFontSizeIdx - 1);
            return true;
        }

        @Override
        public boolean printPageEnabled(int pageIdx) {
            return PrintUtils.isPrintingAvailable();
        }

        /**
         * Prints the article shown (pageIdx must be the current page).
         */
        @Override
        public boolean printPage(int pageIdx) {
            // Before the pager has shown a view, mCurrView is null and nothing prints.
            if (pageIdx < 0 || pageIdx >= getPageCount() || mCurrView == null) {
                return false;
            }
            // The WebView comes from the current view, whatever pageIdx is; only the title comes
            // from pageIdx.
            WebView webView = findWebView(getCurrentView());
            String title = getArticleTitle((PdfArticleJson) mArticles.get(pageIdx));
            // True only when PrintUtils returns a non-null result.
            return PrintUtils.printHTMLContent(title, PdfArticleViewActivity.this, webView) != null;
        }

        @Override
        public boolean speechEnabled(int pageIdx) {
            return pageIdx >= 0 && pageIdx < getPageCount();
        }

        /**
         * The title and the text of the article, without html.
         */
        @Override
        public String getSpeechTextData(int pageIdx) {
            PdfArticleJson article = (PdfArticleJson) mArticles.get(pageIdx);
            String text = article.getContent("text");
            // The title, a newline, then the text without tags, for example "Title\nBody". A
            // missing text gives the title and a newline.
            return getArticleTitle(article) + "\n" + (text != null ? TextUtils.removeHtmlTags(text) : "");
        }

        @Override
        public boolean sharePageEnabled(int pageIdx) {
            return true;
        }

        @Override
        public boolean sharePage(int pageIdx) {
            if (pageIdx < 0 || pageIdx >= getPageCount()) {
                return false;
            }
            PdfArticleJson article = (PdfArticleJson) mArticles.get(pageIdx);
            // Registers for the print event, so the dialog's print option arrives in uiEvent.
            EV.register(Share.EV_SHARE_PRINT, PdfArticleViewActivity.this);
            // A plain text share: the title without tags, the subheadline and the "text" content
            // as stored, without the tag removal used for reading aloud.
            Share.newBuilder()
                    .setType(Share.MIME_TYPE_PLAIN)
                    .setSubject(getArticleTitle(article))
                    .setSubtitle(article.getContent("subheadline"))
                    .setMessage(article.getContent("text"))
                    .addPrintOption(PrintUtils.isPrintingAvailable(), true)
                    .show(PdfArticleViewActivity.this);
            return true;
        }
    }
}
