/*
 * Loads an issue's media.json into items grouped by page, building a subclass for each known
 * "type" value and falling back to the plain item for any other. Pages form a list indexed by page
 * number minus one, with null for pages that have no items. Loading returns null both when the
 * file is missing and when it cannot be read or parsed, so callers treat both the same. Each item
 * keeps its JSON object and its owning PdfMedia, reads further keys on demand and resolves
 * relative file names against the media dir. Article content comes from its own file on first
 * request and is then cached.
 */
package com.obnomex.p4p.pdfmedia;

import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.util.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The rich media of one issue: media.json in the unpacked issue dir (next to the PDFs),
 * files named in it (article JSONs, images, html) are in the same dir.
 *
 * {"documentId":1001, "pages":12, "items":[{"type":"article", "page":1, "rect":[x,y,w,h], ...}, ..]}
 * page = page number (1..), rect = position on the page, relative (0..1) to the page size.
 */
public class PdfMedia {

    public static final String MEDIA_FILE_NAME = "media.json";

    public static final String TYPE_ARTICLE = "article";            // "articleId", "json" (file with the article content), "title", "fullTitle", "resort", "ressort", "mainRessort"
    public static final String TYPE_ARTICLE_HTML = "articleHtml";   // "url" (html file or web address)
    public static final String TYPE_GALLERY = "gallery";            // "photos":[{"img", "credit", "description"}], opens fullscreen
    public static final String TYPE_GALLERY_EMBEDDED = "galleryEmbedded"; // as gallery, shown in its rect on the page
    public static final String TYPE_PHOTO = "photo";                // "img", "credit", "description"
    public static final String TYPE_VIDEO = "video";                // "url"
    public static final String TYPE_VIEWABLE = "viewable";          // "url": web page or file shown in a browser
    public static final String TYPE_BLACK_BOX = "blackbox";         // area blacked out on the page

    protected File mDir;
    protected int mDocumentId;
    /**
     * Index i holds the items of page i + 1; its size is the larger of the highest item page and
     * the "pages" count.
     */
    protected List<List<PdfMediaItem>> mPages = new ArrayList<>();

    /**
     * @return the media of the issue in pdfDir, null if it has none
     */
    public static PdfMedia load(File pdfDir) {
        File file = new File(pdfDir, MEDIA_FILE_NAME);
        if (!file.exists()) {
            return null;
        }
        // Any failure while reading the file, parsing the JSON, finding "items" or building an
        // item yields null rather than partial media.
        try {
            return new PdfMedia(pdfDir, new JSONObject(TextUtils.loadTextFile(file)));
        } catch (Throwable t) {
            return null;
        }
    }

    protected PdfMedia(File dir, JSONObject json) throws JSONException {
        mDir = dir;
        mDocumentId = json.optInt("documentId", -1);

        // Unlike documentId and pages, "items" is required; getJSONArray throws if it is absent.
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            PdfMediaItem item = createItem(items.getJSONObject(i));
            int idx = item.getRawPageIdx();
            // Items without a "page" key default to page 0, giving index -1, and are dropped along
            // with any other page below 1.
            if (idx < 0) {
                continue;
            }
            // Pads with nulls until the index exists; for example, a first item on page 3 grows
            // the list to three nulls, then index 2 gets a new list.
            while (mPages.size() <= idx) {
                mPages.add(null);
            }
            if (mPages.get(idx) == null) {
                mPages.set(idx, new ArrayList<PdfMediaItem>());
            }
            mPages.get(idx).add(item);
        }

        int pages = json.optInt("pages", 0);
        // Pads to the declared count so pages without media still count, but never shrinks the
        // list; for example, items only on page 2 with "pages":12 give size 12.
        while (mPages.size() < pages) {
            mPages.add(null);
        }
    }

    protected PdfMediaItem createItem(JSONObject json) throws JSONException {
        String type = json.optString("type");
        if (TYPE_ARTICLE.equals(type)) {
            return new PdfArticleJson(this, json);
        } else if (TYPE_ARTICLE_HTML.equals(type)) {
            return new PdfArticleHtml(this, json);
        } else if (TYPE_GALLERY_EMBEDDED.equals(type)) {
            return new PdfGalleryEmbedded(this, json);
        } else if (TYPE_GALLERY.equals(type)) {
            return new PdfGallery(this, json);
        } else if (TYPE_PHOTO.equals(type)) {
            return new PdfPhoto(this, json);
        } else if (TYPE_VIDEO.equals(type)) {
            return new PdfVideo(this, json);
        } else if (TYPE_VIEWABLE.equals(type)) {
            return new PdfViewable(this, json);
        } else if (TYPE_BLACK_BOX.equals(type)) {
            return new PdfBlackBox(this, json);
        }
        // Unknown or missing types still get a base item, so they are placed on their page with a
        // rect.
        return new PdfMediaItem(this, json);
    }

    /**
     * @return the articles of the issue in page order
     */
    public List<PdfMediaItem> getArticles() {
        // Collects only PdfArticleJson items (type "article"), page by page and in file order
        // within a page; articleHtml items are not included.
        List<PdfMediaItem> ret = new ArrayList<>();
        for (List<PdfMediaItem> page : mPages) {
            if (page != null) {
                for (PdfMediaItem item : page) {
                    if (item instanceof PdfArticleJson) {
                        ret.add(item);
                    }
                }
            }
        }
        return ret;
    }

    public File getDir() {
        return mDir;
    }

    public int getDocumentId() {
        return mDocumentId;
    }

    /**
     * @return the items on the page, null if it has none
     */
    public List<PdfMediaItem> getMediaForPage(int rawPageIdx) {
        // An index out of range returns null, the same as a page without items.
        if (rawPageIdx < 0 || rawPageIdx >= mPages.size()) {
            return null;
        }
        return mPages.get(rawPageIdx);
    }

    public int getPagesCount() {
        return mPages.size();
    }

    public static class PdfMediaItem {
        protected PdfMedia mMedia;
        protected JSONObject mJson;
        protected String mType;
        protected int mPageNo;
        protected RectF mRect = new RectF();

        protected PdfMediaItem(PdfMedia media, JSONObject json) throws JSONException {
            mMedia = media;
            mJson = json;
            mType = json.optString("type", null);
            mPageNo = json.optInt("page", 0);

            // The rect arrives as x, y, width, height and is stored as left, top, right, bottom;
            // for example, [0.1,0.2,0.5,0.3] becomes 0.1, 0.2, 0.6, 0.5. Any other length leaves
            // the rect at all zeros.
            JSONArray rect = json.optJSONArray("rect");
            if (rect != null && rect.length() == 4) {
                float x = (float) rect.getDouble(0);
                float y = (float) rect.getDouble(1);
                mRect.set(x, y, x + (float) rect.getDouble(2), y + (float) rect.getDouble(3));
            }
        }

        public JSONObject getItemJsonObject() {
            return mJson;
        }

        /**
         * @return the address of the media, a file of the issue as file:// url; null if it has none
         */
        public String getMediaUrl() {
            String url = mJson.optString("url", null);
            if (url == null || url.length() == 0 || url.contains("://")) {
                return url;
            }
            return "file://" + new File(mMedia.getDir(), url).getAbsolutePath();
        }

        /**
         * @return the rect in the page drawn with the size pageWidth x pageHeight
         */
        public RectF getOnPageRect(float pageWidth, float pageHeight) {
            // Scales the relative rect to the page size; for example, right 0.6 on a width of 1000
            // gives 600.
            return new RectF(mRect.left * pageWidth, mRect.top * pageHeight, mRect.right * pageWidth, mRect.bottom * pageHeight);
        }

        /**
         * @return the visible part of onPageRect (same coordinates as clipBounds), empty if it is not visible
         */
        public RectF getOnScreenRect(RectF onPageRect, Rect clipBounds) {
            RectF ret = new RectF(onPageRect);
            // RectF.intersect changes ret only when the rects overlap and otherwise leaves it
            // unchanged, so it is emptied here explicitly.
            if (!ret.intersect(clipBounds.left, clipBounds.top, clipBounds.right, clipBounds.bottom)) {
                ret.setEmpty();
            }
            return ret;
        }

        public int getPageNo() {
            return mPageNo;
        }

        public int getRawPageIdx() {
            // Page numbers start at 1, so page 1 maps to index 0.
            return mPageNo - 1;
        }

        public String getType() {
            return mType;
        }
    }

    public static class PdfArticleJson extends PdfMediaItem implements PdfArticleJsonHtmlLoader.PdfArticleJsonHtmlContentProvider {
        protected int mArticleId;
        /**
         * Stays null until getContent loads the article file.
         */
        protected JSONObject mContent;

        protected PdfArticleJson(PdfMedia media, JSONObject json) throws JSONException {
            super(media, json);
            mArticleId = json.optInt("articleId", -1);
        }

        public int getArticleId() {
            return mArticleId;
        }

        public String getArticleStringId() {
            // Returns the raw value as a string, so a non-numeric id is still available where
            // getArticleId gives -1.
            return mJson.optString("articleId", "");
        }

        /**
         * @return the article (keys as in the html template: title, subheadline, resort, text, image, ..), loaded from its file
         */
        public synchronized JSONObject getContent() {
            // Synchronized so concurrent callers read the file only once. Any failure caches an
            // empty object, so the load is never retried for this item.
            if (mContent == null) {
                try {
                    mContent = new JSONObject(TextUtils.loadTextFile(new File(mMedia.getDir(), mJson.getString("json"))));
                } catch (Throwable t) {
                    mContent = new JSONObject();
                }
            }
            return mContent;
        }

        @Override
        public String getContent(String jsonKey) {
            JSONObject content = getContent();
            // Both a missing key and a JSON null give null here, rather than the string form
            // optString would produce.
            if (!content.has(jsonKey) || content.isNull(jsonKey)) {
                return null;
            }
            return content.optString(jsonKey);
        }

        public int getDocumentId() {
            return mMedia.getDocumentId();
        }

        public String getFullTitle() {
            return mJson.optString("fullTitle", null);
        }

        public String getMainRessort() {
            return mJson.optString("mainRessort", null);
        }

        public String getResort() {
            return mJson.optString("resort", null);
        }

        public String getRessort() {
            return mJson.optString("ressort", null);
        }

        public String getTitle() {
            return mJson.optString("title", null);
        }

        @Override
        public Object getUniqueKey() {
            // The item itself is the key, so two items with the same article id are still
            // different keys.
            return this;
        }
    }

    public static class PdfArticleHtml extends PdfMediaItem {
        protected PdfArticleHtml(PdfMedia media, JSONObject json) throws JSONException {
            super(media, json);
        }
    }

    public static class PdfPhoto extends PdfMediaItem {
        protected PdfPhoto(PdfMedia media, JSONObject json) throws JSONException {
            super(media, json);
        }

        public String getCredit() {
            return mJson.optString("credit", "");
        }

        public String getDescription() {
            return mJson.optString("description", "");
        }

        public File getImageFile() {
            return new File(mMedia.getDir(), mJson.optString("img"));
        }
    }

    public static class PdfGallery extends PdfMediaItem {
        protected List<PdfPhoto> mPhotos = new ArrayList<>();

        protected PdfGallery(PdfMedia media, JSONObject json) throws JSONException {
            super(media, json);
            JSONArray photos = json.optJSONArray("photos");
            if (photos != null) {
                for (int i = 0; i < photos.length(); i++) {
                    // Each photo reads its own keys from its entry but takes the gallery's page
                    // number and the same RectF instance, so changing one rect changes all of
                    // them.
                    PdfPhoto photo = new PdfPhoto(media, photos.getJSONObject(i));
                    photo.mPageNo = mPageNo;
                    photo.mRect = mRect;
                    mPhotos.add(photo);
                }
            }
        }

        public List<PdfPhoto> getPhotos() {
            return mPhotos;
        }
    }

    public static class PdfGalleryEmbedded extends PdfGallery {
        protected PdfGalleryEmbedded(PdfMedia media, JSONObject json) throws JSONException {
            super(media, json);
        }
    }

    public static class PdfVideo extends PdfMediaItem {
        protected PdfVideo(PdfMedia media, JSONObject json) throws JSONException {
            super(media, json);
        }
    }

    public static class PdfViewable extends PdfMediaItem {
        protected PdfViewable(PdfMedia media, JSONObject json) throws JSONException {
            super(media, json);
        }
    }

    public static class PdfBlackBox extends PdfMediaItem {
        protected PdfBlackBox(PdfMedia media, JSONObject json) throws JSONException {
            super(media, json);
        }
    }
}
