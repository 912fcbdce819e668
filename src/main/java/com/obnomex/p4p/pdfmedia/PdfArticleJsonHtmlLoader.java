/*
 * Fills an HTML template with per-article values and loads the result into a WebView, keeping each
 * filled article in a cache keyed by the provider's unique key. The constructor reads the
 * template, swaps in the base URL and collects every {{...}} placeholder as a TemplateBlock in
 * template order. An Article walks those blocks, asks the provider for each key, and then either
 * substitutes the value, points an image at a URL, applies a custom tag, or strips the
 * placeholder. The font size is applied by putting a style element in place of "</html>", and the
 * index last applied becomes the loader's current size, which new Articles start with.
 */
package com.obnomex.p4p.pdfmedia;

import android.util.Log;
import android.webkit.WebView;

import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfArticleJsonHtmlLoader {

    /**
     * Put in place of "</html>" with %1$s taken from mFontSizes, so "16px" yields a body font-size
     * of 16px and the document is closed again.
     */
    public static String TEMPLATE_FONT_SIZE = "<style type='text/css'>body { font-size:%1$s; }</style></html>";

    public class Article {
        protected String mHtml;
        protected String mHtmlWithFontSize;
        protected int mFontSizeUsed = -1;

        public Article(PdfArticleJsonHtmlContentProvider p) {
            mHtml = mTemplateHtml;

            // A key that appears twice gives two blocks; the first pass already replaces every
            // occurrence, so the second finds nothing left to change.
            for (int i = 0; i < mTemplateHtmlBlocks.size(); i++) {
                TemplateBlock b = mTemplateHtmlBlocks.get(i);
                String val = p.getContent(b.jsonKey);

                // A missing or empty image value removes every img element whose src is {{image}},
                // not just the placeholder text.
                if (b.htmlKey.equals(TEMPLATE_IMAGE)) {
                    if (val == null || val.isEmpty()) {
                        mHtml = mHtml.replaceAll(TEMPLATE_IMAGE_P_REGEX, "");
                    } else if (val.startsWith("http://") || val.startsWith("https://") || val.startsWith("data:image")) {
                        // just replace with remote path
                        mHtml = mHtml.replace(b.htmlKey, val);
                    } else {
                        File f = new File(mPdfMediaDir, val);
                        boolean replaced = false;

                        if (f.exists()) {
                            String url = "file://" + f.getAbsolutePath();
                            mHtml = mHtml.replace(b.htmlKey, url);
                            replaced = true;
                        }

                        if (!replaced) {
                            mHtml = mHtml.replaceAll(TEMPLATE_IMAGE_P_REGEX, "");
                        }
                    }

                } else if (val == null) {
                    // With no provider value, a custom tag mapping wins over removal; a key mapped
                    // to null is replaced with an empty string. The replacement goes through
                    // replaceAll, so '$' and '\' in a mapped value are read as regex replacement
                    // syntax.
                    if (customTagHashMap != null && customTagHashMap.containsKey(b.jsonKey)) {
                        mHtml = mHtml.replaceAll(String.format(TEMPLATE_PARAM_BLOCK_REGEX, b.jsonKey), (customTagHashMap.get(b.jsonKey) != null) ? customTagHashMap.get(b.jsonKey) : "");
                    } else {
                        mHtml = mHtml.replaceAll(b.htmlBlockRegex, "");
                    }
                } else {
                    mHtml = mHtml.replace(b.htmlKey, val);
                }
            }
            // Builds mHtmlWithFontSize right away, so getHtml(true) is usable without a separate
            // call.
            setFontSize(mCurrFontSize);
        }

        public String getHtml(boolean withFontSize) {
            return withFontSize ? mHtmlWithFontSize : mHtml;
        }

        public void setFontSize(int fontSizeIdx) {
            // Rebuilds only when the index changes or nothing is built yet. An index outside
            // mFontSizes throws ArrayIndexOutOfBoundsException.
            if (mFontSizeUsed != fontSizeIdx || mHtmlWithFontSize == null) {
                // If the filled HTML has no "</html>", no style is added.
                mHtmlWithFontSize = mHtml.replace("</html>", String.format(TEMPLATE_FONT_SIZE, mFontSizes[fontSizeIdx]));
                mFontSizeUsed = fontSizeIdx;
                mCurrFontSize = fontSizeIdx;
            }
        }
    }

    class TemplateBlock {
        String jsonKey;
        String htmlKey;
        String htmlBlockRegex;

        TemplateBlock(Matcher m) {
            super();
            this.htmlKey = m.toMatchResult().group();
            // For a match "{{title}}", two braces are cut from each end, giving jsonKey "title"
            // and the regex \{\{title\}\}.
            this.jsonKey = this.htmlKey.substring(2, this.htmlKey.length()-2);
            this.htmlBlockRegex = String.format(TEMPLATE_PARAM_BLOCK_REGEX, this.jsonKey);
        }

        @Override
        public String toString() {
            return "Block [jsonKey=" + jsonKey + ", htmlKey=" + htmlKey + ", htmlBlockRegex=" + htmlBlockRegex + "]";
        }
    }

    /**
     * getUniqueKey is the cache key for the filled article; getContent returning null means the
     * key has no value.
     */
    public interface PdfArticleJsonHtmlContentProvider {
        Object getUniqueKey();
        String getContent(String jsonKey);
    }

    private static final String LOG_TAG = PdfArticleJsonHtmlLoader.class.getSimpleName();

    public static final String TEMPLATE_IMAGE = "{{image}}";
    /**
     * Matches an img tag whose src is exactly "{{image}}", plus an optional run of text up to a
     * closing </img>.
     */
    public static final String TEMPLATE_IMAGE_P_REGEX = "<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?";
    /**
     * Double braces with no '<', '>', '{' or '}' inside, so a placeholder cannot span tags.
     */
    public static final String TEMPLATE_PARAM_REGEX = "\\{\\{[^<>{}]*\\}\\}";
    public static final String TEMPLATE_PARAM_BLOCK_REGEX = "\\{\\{%1$s\\}\\}";

    public static final String TEMPLATE_FILE_NAME = "template.html";
    public static final String TEMPLATE_FILE_NAME_INDEX = "index.html";

    protected Pattern mBlockPattern = null;

    protected File mTemplateDir, mTemplateFile, mPdfMediaDir;
    protected String mTemplateHtml, mPathToTemplate, mPathToPdfMediaDir;
    protected List<TemplateBlock> mTemplateHtmlBlocks;
    protected int mCurrFontSize = 0;
    protected String[] mFontSizes;
    protected String mImgTemplateHtml;
    protected HashMap<Object, Article> mArticlesCache = new HashMap();
    private HashMap<String, String> customTagHashMap = null;

    public PdfArticleJsonHtmlLoader(File templateDir, File pdfMediaDir, String[] fontSizes, int currFontSize) {
        mTemplateDir = templateDir;
        mPathToTemplate = "file://" + mTemplateDir.getAbsolutePath()+"/";
        // index.html is preferred; template.html is used without checking that it exists.
        mTemplateFile = new File(mTemplateDir, TEMPLATE_FILE_NAME_INDEX);
        if(!mTemplateFile.exists()){
            mTemplateFile = new File(mTemplateDir, TEMPLATE_FILE_NAME);
        }
        mPdfMediaDir = pdfMediaDir;
        mPathToPdfMediaDir = "file://" + mPdfMediaDir.getAbsolutePath()+"/";
        mFontSizes = fontSizes;
        mCurrFontSize = currFontSize;
        mTemplateHtml = TextUtils.loadTextFile(mTemplateFile);
        mTemplateHtml = mTemplateHtml.replace("{{AV_TEMPLATE_BASE_URL}}/", mPathToTemplate);
        mTemplateHtmlBlocks = extractBlocks(mTemplateHtml);
        // Each %% becomes a single % once passed through String.format.
        mImgTemplateHtml = "<img style=\"width: 100%%;max-height: 100%%\" src=\"%1$s\"/>";
    }

    public List<TemplateBlock> extractBlocks(String html) {
        // Compiled on first use and reused for later calls.
        if (mBlockPattern == null) {
            mBlockPattern = Pattern.compile(TEMPLATE_PARAM_REGEX);
        }
        Matcher matcher = mBlockPattern.matcher(html);
        ArrayList<TemplateBlock> list = new ArrayList<TemplateBlock>();
        while (matcher.find()) {
            list.add(new TemplateBlock(matcher));
        }
        return list;
    }

    public Article getCachedArticleByUniqueId(Object uniqueId) {
        return mArticlesCache.get(uniqueId);
    }

    public File getPdfMediaDir() {
        return mPdfMediaDir;
    }

    public String getTemplateHtml() {
        return mTemplateHtml;
    }

    public Article loadToWebView(PdfArticleJsonHtmlContentProvider provider, WebView wv, int fontSizeIdx) {

        try {
            Article article = mArticlesCache.get(provider.getUniqueKey());

            // A cached article keeps its filled HTML, so later provider changes under the same key
            // are not picked up.
            if (article == null) {
                article = new Article(provider);
                mArticlesCache.put(provider.getUniqueKey(), article);
            }

            article.setFontSize(fontSizeIdx);

            // Relative URLs in the HTML resolve against either the template directory or the media
            // directory, as selected by the activity's static flag.
            String baseUrl = (PdfArticleViewActivity.USE_HTML_TEMPLATE_DIR_AS_BASE_URL ? mPathToTemplate : mPathToPdfMediaDir);

            // With a null WebView the article is still built and cached, so this can also be used
            // to pre-render.
            if (wv != null) {
                wv.loadDataWithBaseURL(baseUrl, article.mHtmlWithFontSize, "text/html", "utf-8", null);
            }

            return article;
        } catch (Throwable t) {
            Log.d(LOG_TAG, "loadToWebView ERROR", t);

            return null;
        }
    }

    public void setCustomTagHashMap(HashMap<String, String> customTagHashMap) {
        this.customTagHashMap = customTagHashMap;
    }

    /**
     * Replaces only the template string; blocks are not extracted again, and cached Articles keep
     * their old HTML.
     */
    public void setTemplateHtml(String mTemplateHtml) {
        this.mTemplateHtml = mTemplateHtml;
    }
}
