package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * The page thumbnails of a pdf on disk: "cache/&lt;rawPageIdx&gt;.thumb" in the pdf dir (the page-by-page
 * download puts the thumbnails of the server there too, see PPDPagesMap).
 */
public class PdfTileDiskCache {

    private static final String CACHE_DIR_NAME = "cache";
    private static final String THUMB_FILENAME_FORMAT = "%1$s.thumb";
    private static final int THUMB_JPEG_QUALITY = 85;

    private static PdfTileDiskCache smInstance;

    protected File mPdfDir;
    protected File mDir;

    protected PdfTileDiskCache(File pdfDir) {
        mPdfDir = pdfDir;
        mDir = new File(pdfDir, CACHE_DIR_NAME);
    }

    /** the cache of the pdf dir (one pdf is open at a time) */
    public static synchronized PdfTileDiskCache getInstance(File pdfDir) {
        // Only one instance is kept. Asking for another pdf dir replaces it, and an instance
        // handed out earlier keeps pointing to the old dir.
        if (smInstance == null || !smInstance.mPdfDir.equals(pdfDir)) {
            smInstance = new PdfTileDiskCache(pdfDir);
        }
        return smInstance;
    }

    protected File getTileFile(int rawPageIdx) {
        // Example: page 12 gives the file cache/12.thumb.
        return new File(mDir, String.format(THUMB_FILENAME_FORMAT, rawPageIdx));
    }

    public boolean hasTile(int rawPageIdx) {
        return getTileFile(rawPageIdx).isFile();
    }

    /** the stored thumbnail; null if there is none or it can not be read */
    public Bitmap loadTileBitmap(int rawPageIdx) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(getTileFile(rawPageIdx));
            // BitmapFactory returns null for data it can not decode, so a corrupt file also ends
            // as null.
            return BitmapFactory.decodeStream(fis);
        } catch (Throwable t) {
            return null;
        } finally {
            try { if (fis != null) fis.close(); } catch (Throwable t) {}
        }
    }

    public synchronized void saveTile(int rawPageIdx, Bitmap bitmap) {
        File file = getTileFile(rawPageIdx);
        // Writes to a .tmp file and renames it only when compression succeeded, so a half-written
        // thumbnail never appears under the real name.
        File tmp = new File(mDir, file.getName() + ".tmp");
        FileOutputStream fos = null;
        try {
            mDir.mkdirs();
            fos = new FileOutputStream(tmp);
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, THUMB_JPEG_QUALITY, fos);
            fos.close();
            fos = null;
            if (written) {
                tmp.renameTo(file);
            }
        } catch (Throwable t) {
        } finally {
            try { if (fos != null) fos.close(); } catch (Throwable t) {}
            // After a successful rename there is no tmp left to delete. Otherwise this removes the
            // partial file. Errors are swallowed, so saving is best effort.
            tmp.delete();
        }
    }
}
