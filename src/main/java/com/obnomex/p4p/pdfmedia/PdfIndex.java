/*
 * Reads a JSON array of index entries (page, title, thumbnail file name), sorts them by page, and
 * loads each entry's thumbnail on demand. A load runs on an AsyncTask that decodes the file,
 * scales it down when it exceeds a byte budget, and then calls the listener on the UI thread. Each
 * load moves the item to the front of a most-recently-used list shared by the index; when a new
 * item pushes the list past 20, the least recently used item's bitmap is recycled.
 */
package com.obnomex.p4p.pdfmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;

import com.obnomex.util.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfIndex {

    public interface PdfIndexThumbListener {
        public boolean onIndexThumbAvailable(PdfIndexItem pii);
    }

    public class PdfIndexItem {
        protected int mPageIdx;
        protected String mTitle;

        protected File mFile;
        protected Bitmap mBitmap;

        /**
         * A missing "img", "page" or "title" throws JSONException and aborts the whole index; the
         * image name is resolved against the index file's directory.
         */
        protected PdfIndexItem(JSONObject json) throws JSONException {
            String name = json.getString("img");

            mPageIdx = json.getInt("page");
            mTitle = json.getString("title");
            mFile = new File(PdfIndex.this.getDir(), name);
        }

        public void freeBitmap() {
            if (mBitmap != null) {
                mBitmap.recycle();
            }
            mBitmap = null;
        }

        /**
         * When the bitmap is not loaded and a listener is given, this starts a background load and
         * returns null; the bitmap arrives through the callback. Without a listener it returns
         * whatever is loaded, possibly null.
         */
        public Bitmap getBitmap(PdfIndexThumbListener listener) {
            if (mBitmap == null && listener != null) {
                new BitmapLoadTask(listener).execute(new Void[]{null});
                return null;
            } else {
                return mBitmap;
            }
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public int getPageIdx() {
            return mPageIdx;
        }

        public String getTitle() {
            return mTitle;
        }

        /**
         * A recycled bitmap, such as one evicted from the used list, counts as not loaded.
         */
        public boolean hasLoadedBitmap() {
            return mBitmap != null && mBitmap.isRecycled() == false;
        }

        public synchronized Bitmap loadBitmap() {

            FileInputStream fis = null;
            Bitmap bmp = null;
            // The item is marked as used before decoding, so the eviction of another item's bitmap
            // happens first.
            PdfIndex.this.updateBookmarkBitmapUse(this);
            try {
                fis = new FileInputStream(mFile);
                bmp = BitmapFactory.decodeStream(fis);

                // Assumes 4 bytes per pixel. For example, a 1000x800 image needs 3,200,000 bytes;
                // with a budget of 800,000 it is scaled to 500x400, which is exactly 800,000
                // bytes.
                if (bmp.getWidth() * bmp.getHeight() * 4 > PdfIndex.this.getMaxBytesPerThumbnailBitmap()) {
                    Point newSize = PdfIndex.getMaxBitmapSize(bmp.getWidth(), bmp.getHeight(), 4, PdfIndex.this.getMaxBytesPerThumbnailBitmap());
                    Bitmap tmp = bmp;
                    bmp = Bitmap.createScaledBitmap(bmp, newSize.x, newSize.y, false);
                    tmp.recycle();
                }

            } catch (Throwable t) {
                bmp = null;
            }

            // The stream is closed on every path; errors, including a stream that was never
            // opened, are ignored.
            try {
                fis.close();
            } catch (Throwable t) {}

            return bmp;
        }

        class BitmapLoadTask extends AsyncTask<Void, Void, Void> {
            private PdfIndexThumbListener listener;

            public BitmapLoadTask(PdfIndexThumbListener listener) {
                this.listener = listener;
            }

            @Override
            protected Void doInBackground(Void... argd) {
                // Runs off the UI thread; onPostExecute then notifies the listener on the UI
                // thread once mBitmap is set.
                mBitmap = loadBitmap();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                notifyListener(result);
            }

            private void notifyListener(Void result) {
                listener.onIndexThumbAvailable(PdfIndexItem.this);
            }
        }
    }

    private static final int MAX_LOADED_BITMAP_COUNT = 20;
    private static final String TAG = PdfIndex.class.getSimpleName();

    private File mDir;
    private int mMaxBytesPerThumbnailBitmap;
    private ArrayList<PdfIndexItem> mItems = new ArrayList<PdfIndexItem>();
    private LinkedList<PdfIndexItem> mUsedPiiList = new LinkedList<PdfIndexItem>();

    /**
     * Returns null when the file is missing or cannot be parsed.
     */
    public static PdfIndex create(File indexFile, int maxBytesPerThumbnailBitmap) {
        PdfIndex bi = null;

        if (indexFile.exists() == false) {
            return null;
        }

        try {
            bi = new PdfIndex(indexFile, maxBytesPerThumbnailBitmap);
        } catch (Throwable t) {}

        return bi;
    }

    protected PdfIndex(File indexFile, int maxBytesPerThumbnailBitmap) throws JSONException {
        mDir = indexFile.getParentFile();
        mMaxBytesPerThumbnailBitmap = maxBytesPerThumbnailBitmap;
        String jsonStr = TextUtils.loadTextFile(indexFile);
        JSONArray json = new JSONArray(jsonStr);

        for (int i = 0; i < json.length(); i++) {
            mItems.add(new PdfIndexItem(json.getJSONObject(i)));
        }

        // Sorted by ascending page index, whatever the order in the JSON.
        Collections.sort(mItems, PAGE_IDX_COMPARATOR);
    }

    /**
     * The factor is the new width: keeping the aspect ratio, w'·h' = maxBytes/bpp with h' =
     * w'·h/w, so w'² = maxBytes·w/(bpp·h). Rounding can put the result slightly over the budget.
     */
    protected static Point getMaxBitmapSize(double oldWidth, double oldHeight, int bytesPerPixel, int maxResultBytes) {
        double factor = Math.sqrt((maxResultBytes * oldWidth) / (bytesPerPixel * oldHeight));
        int newWidth = (int)Math.round(factor);
        int newHeight = (int)Math.round((factor * oldHeight) / oldWidth);
        return new Point(newWidth, newHeight);
    }

    private File getDir() {
        return mDir;
    }

    public List<PdfIndexItem> getItems() {
        return mItems;
    }


    private int getMaxBytesPerThumbnailBitmap() {
        return mMaxBytesPerThumbnailBitmap;
    }

    /**
     * Frees the bitmaps but leaves the items in the used list.
     */
    protected synchronized void freeAllBitmaps() {
        for (PdfIndexItem pii : mUsedPiiList) {
            pii.freeBitmap();
        }
    }

    /**
     * Moves the item to the front. Only a newly added item can push the list past 20, and then the
     * last entry, the least recently used, loses its bitmap.
     */
    protected synchronized void updateBookmarkBitmapUse(PdfIndexItem pii) {
        boolean presented = mUsedPiiList.remove(pii);

        mUsedPiiList.addFirst(pii);

        if (!presented && mUsedPiiList.size() > MAX_LOADED_BITMAP_COUNT) {
            pii = mUsedPiiList.removeLast();
            pii.freeBitmap();
        }
    }

    public final Comparator<PdfIndexItem> PAGE_IDX_COMPARATOR = new Comparator<PdfIndexItem>() {
        @Override
        public int compare(PdfIndexItem lhs, PdfIndexItem rhs) {
            // Orders by page index by subtracting the two values.
            return lhs.mPageIdx - rhs.mPageIdx;
        }
    };
}
