package com.obnomex.p4p;

import com.obnomex.p4p.model.PdfDocument;

import java.io.File;

/**
 * Knows where the downloaded issues are stored (the primary storage, a dir under
 * {@link App#getBaseStorageDir()}) and whether there is room for another issue.
 */
public class P4PStorageManager {

    /** name of the primary storage dir in the base storage dir */
    public static final String PRIMARY_STORAGE_DIR = "pdf";

    /** free space that has to stay free besides a downloaded issue */
    private static final long MIN_FREE_SPACE_BYTES = 10L * 1024 * 1024;

    private static P4PStorageManager smSingleton;

    /**
     * A storage location for the zip dirs of the issues.
     */
    public static class Storage {
        protected File mDir;

        public Storage(File dir) {
            mDir = dir;
        }

        public File getDir() {
            return mDir;
        }

        /** usable bytes on the volume of this storage */
        public long getFreeSpace() {
            File f = mDir;
            while (f != null && !f.exists()) {
                f = f.getParentFile();
            }
            return f == null ? 0 : f.getUsableSpace();
        }
    }

    public static synchronized P4PStorageManager get() {
        if (smSingleton == null) {
            smSingleton = new P4PStorageManager();
        }
        return smSingleton;
    }

    /**
     * @param create true to create the storage dir if it does not exist
     */
    public Storage getPrimaryStorage(boolean create) {
        File base = App.get().getBaseStorageDir();
        if (base == null) {
            // no external storage: use the internal one
            base = App.get().getFilesDir();
        }
        File dir = new File(base, PRIMARY_STORAGE_DIR);
        if (create && !dir.exists()) {
            dir.mkdirs();
        }
        return new Storage(dir);
    }

    /**
     * Checks whether the zip of the document and its unpacked content would not fit
     * into the primary storage.
     */
    public boolean insufficientDiskSpace(PdfDocument doc) {
        long zipSize = Math.max(0, doc.getPdfSize());
        // the zip and its unpacked content are on disk at the same time
        long needed = 2 * zipSize + MIN_FREE_SPACE_BYTES;
        return getPrimaryStorage(false).getFreeSpace() < needed;
    }
}
