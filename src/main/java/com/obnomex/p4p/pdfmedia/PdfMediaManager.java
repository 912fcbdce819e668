package com.obnomex.p4p.pdfmedia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.util.HashMap;

/**
 * Keeps the media of the issue open in the reader and the rich media icons (MainJSON richmediaIconsZipUrl,
 * one png per item type: "video.png", "gallery.png", ..).
 */
public class PdfMediaManager {

    private static final String ICONS_DIR_NAME = "richmediaIcons";
    private static final String PREF_ICONS_MODIFIED = "richmediaIconsZipModified";

    /**
     * Created once, lazily, under the synchronized get().
     */
    private static PdfMediaManager smInstance;

    protected PdfMedia mPdfMedia;
    protected File mPdfMediaDir;
    protected HashMap<String, PdfMediaIcon> mIcons = new HashMap<>();
    protected SparseArray<Bitmap> mDefaultIcons = new SparseArray<>();

    public static synchronized PdfMediaManager get() {
        if (smInstance == null) {
            smInstance = new PdfMediaManager();
        }
        return smInstance;
    }

    protected PdfMediaManager() {
        // Only here, so icons are checked once, against the MainJSON current when the instance is
        // made.
        updateIcons();
    }

    protected File getIconsDir() {
        return new File(App.get().getFilesDir(), ICONS_DIR_NAME);
    }

    /**
     * @return the media of the issue in pdfDir (kept while the same issue is asked for), null if it has none
     */
    public synchronized PdfMedia getPdfMedia(File pdfDir) {
        // Only one issue's media is kept, and asking for another dir replaces it. An issue without
        // media is loaded again on every call, since the null result is not kept.
        if (mPdfMedia == null || !pdfDir.equals(mPdfMediaDir)) {
            mPdfMedia = PdfMedia.load(pdfDir);
            mPdfMediaDir = pdfDir;
        }
        return mPdfMedia;
    }

    /**
     * @param load load the icon from the icons dir if it isn't loaded yet
     * @return the icon for the item type, null if there is none
     */
    public synchronized PdfMediaIcon getPdfMediaIconByType(String type, boolean load) {
        if (type == null) {
            return null;
        }
        // A missing file is cached as null for the type and not checked again until the icons are
        // cleared. With load false only cached entries are returned.
        if (!mIcons.containsKey(type) && load) {
            File file = new File(getIconsDir(), type + ".png");
            mIcons.put(type, file.exists() ? new PdfMediaIcon(file) : null);
        }
        return mIcons.get(type);
    }

    /**
     * @return the drawable resource as bitmap, for items without an icon of their own
     */
    public synchronized Bitmap getDefaultRmIcon(int resId) {
        Bitmap bmp = mDefaultIcons.get(resId);
        if (bmp == null) {
            Drawable d = ContextCompat.getDrawable(App.get(), resId);
            if (d == null) {
                return null;
            }
            // Drawables without an intrinsic size get 48dp.
            int size = Math.round(48 * App.get().getResources().getDisplayMetrics().density);
            int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : size;
            int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : size;
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, w, h);
            d.draw(new Canvas(bmp));
            mDefaultIcons.put(resId, bmp);
        }
        return bmp;
    }

    /**
     * Downloads the icons zip in the background when MainJSON names a newer one.
     */
    protected void updateIcons() {
        final MainJSON main = App.get().getState() != null ? App.get().getState().getMainJSON() : null;
        if (main == null || main.getRichmediaIconzZipUrl() == null) {
            return;
        }
        final String modified = main.getRichmediaIconsZipModified();
        // The download is skipped only if the stored date equals the MainJSON date and the dir
        // exists. A null date always downloads.
        if (modified != null && modified.equals(App.getPreferences().getString(PREF_ICONS_MODIFIED, null)) && getIconsDir().exists()) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                // The date is stored only after a successful unpack. Clearing the cache makes the
                // next request load the new pngs, including types cached as missing.
                if (FilesUtil.downloadAndUnpackZipFileSync(main.getRichmediaIconzZipUrl(), getIconsDir(), true)) {
                    App.editPreferences().putString(PREF_ICONS_MODIFIED, modified).apply();
                    synchronized (PdfMediaManager.this) {
                        mIcons.clear();
                    }
                }
            }
        }.start();
    }
}
