/*
 * Copies, moves, deletes or only measures a file or directory tree, posting progress as events
 * through EV. A factory builds the operation, then runStat walks the source once into a FileNode
 * tree and fills the totals; runOp needs that tree and returns false without it. runOp copies for
 * COPY and MOVE, then deletes the sources for MOVE and DELETE, and each node updates the shared
 * processed counters and reports. cancel can run on another thread: it sets an atomic flag that
 * every node checks before doing work, and it moves the state, where REVERT makes runOp delete the
 * copied targets. EventData turns a posted payload array back into typed fields.
 */
package com.obnomex.util;

import com.obnomex.events.EV;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileOp {
    /**
     * Payload order is {this, state, totalCount, countProcessed, totalSize, sizeProcessed}, the
     * order EventData.decode reads back.
     */
    public static final String EV_FILE_COPY_STATUS_UPDATE = "eventFileCopyStatuUpdate";

    public enum STATE {
        CALCULATING, COPY, DELETE, DONE, REVERT, CANCELED, CANCELED_DIRTY
    }

    /**
     * STAT only builds the tree, and runOp returns false for it; MOVE runs the copy phase and then
     * the delete phase.
     */
    public enum TYPE {
        STAT, COPY, MOVE, DELETE
    }

    ;

    protected File mRootSrc;
    protected File mRootDst;
    protected TYPE mType;
    protected STATE mState;
    /**
     * Totals are filled by the FileNode constructors during runStat; the processed counters are
     * advanced by copy, delete and revert, and zeroed between phases.
     */
    protected int mTotalFilesCount = 0;
    protected int mTotalDirsCount = 0;
    protected int mFilesProcessed = 0;
    protected int mDirsProcessed = 0;

    protected long mTotalFilesSize = 0;
    protected long mFileSizeProcessed = 0;

    /**
     * Read by FileNode without taking the object's lock, so a cancel from another thread is seen
     * at the next node.
     */
    protected AtomicBoolean mCanceled = new AtomicBoolean(false);
    /**
     * When set, checkCanceled throws only for a node whose parent is the same object as mRoot.
     * During runStat mRoot is still null, so only the root node (parent null) matches.
     */
    protected boolean mCancelTopLevelOnly = false;


    protected FileNode mRoot;

    /**
     * Each directory counts as this many bytes in size totals. For example, 3 files totalling
     * 10000 bytes plus 2 directories give getTotalSrcSize 10000 + 8192 = 18192.
     */
    public static final int EMPTY_DIR_SIZE = 4096;
    /**
     * Throttling state for reportProgress: the time of the last post and the state it carried.
     */
    long lastReportTime = 0;
    STATE lastReportedState = null;


    /**
     * The factories return null when src does not exist; dst is not checked.
     */
    public static FileOp createCopy(File src, File dst) {
        if (!src.exists()) {
            return null;
        }
        return new FileOp(src, dst, TYPE.COPY);
    }

    public static FileOp createStat(File src) {
        if (!src.exists()) {
            return null;
        }
        return new FileOp(src, null, TYPE.STAT);
    }

    public static FileOp createMove(File src, File dst) {
        if (!src.exists()) {
            return null;
        }

        return new FileOp(src, dst, TYPE.MOVE);
    }

    public static FileOp createDelete(File src) {
        if (!src.exists()) {
            return null;
        }

        return new FileOp(src, null, TYPE.DELETE);

    }

    /**
     * No tree exists yet; runStat must run before runOp.
     */
    protected FileOp(File src, File dst, TYPE type) {
        mRootSrc = src;
        mRootDst = dst;
        mType = type;
    }

    public final int getTotalCount() {
        return mTotalFilesCount + mTotalDirsCount;
    }

    public final long getTotalSrcSize() {
        return mTotalFilesSize + (long) (EMPTY_DIR_SIZE * mTotalDirsCount);
    }

    public final int getCountProcessed() {
        return mFilesProcessed + mDirsProcessed;
    }

    public final long getSizeProcessed() {
        return mFileSizeProcessed + (long) (EMPTY_DIR_SIZE * mDirsProcessed);
    }

    /**
     * Only the processed counters are cleared; the totals from runStat stay.
     */
    private void resetProgress() {
        mFilesProcessed = 0;
        mDirsProcessed = 0;
        mFileSizeProcessed = 0;
    }

    public synchronized STATE getState() {
        return mState;
    }

    public TYPE getType() {
        return mType;
    }

    public synchronized boolean isCanceled() {
        return mCanceled.get();
    }

    /**
     * A null state (runStat not yet run) becomes CANCELED. During CALCULATING it becomes CANCELED;
     * during COPY it becomes REVERT when addToLog is true and CANCELED_DIRTY otherwise; during
     * DELETE it becomes CANCELED_DIRTY. It returns false only when the state was already terminal
     * or REVERT, but the flag and the progress reset are applied first in every case.
     */
    public synchronized boolean cancel(boolean addToLog) {
        mCanceled.set(true);
        resetProgress();

        if (mState == null) {
            mState = STATE.CANCELED;
            return true;
        }

        switch (mState) {
            case CALCULATING:
                mState = STATE.CANCELED;
                break;
            case COPY:
                if (addToLog) {
                    mState = STATE.REVERT;
                } else {
                    mState = STATE.CANCELED_DIRTY;
                }
                break;
            case DELETE:
                mState = STATE.CANCELED_DIRTY;
                break;
            case CANCELED:
            case CANCELED_DIRTY:
            case DONE:
            case REVERT:
                return false;

        }

        return true;
    }

    public void setCancelTopLevelOnly(boolean topLevelOnly) {
        mCancelTopLevelOnly = topLevelOnly;
    }

    // Posts at most one update per 100 ms unless the state has changed.
    protected final void reportProgress(int totalCount, int countProcessed, long totalSize, long sizeProcessed) {
        final long curTime = System.currentTimeMillis();
        // A state change always posts, so the DONE report at the end of runOp is not dropped by
        // the 100 ms window.
        if (lastReportedState != mState || curTime - lastReportTime > 100) {
            lastReportTime = curTime;
            lastReportedState = mState;
            EV.post(EV_FILE_COPY_STATUS_UPDATE, new Object[]{this, mState, totalCount, countProcessed, totalSize, sizeProcessed});
        }
    }

    protected synchronized void setState(STATE state) {
        mState = state;
    }

    public boolean runOp() {
        if (mType == TYPE.STAT || null == mRoot) {
            return false;
        }

        boolean res = true;

        try {

            if (mType == TYPE.COPY || mType == TYPE.MOVE) {
                // The start report carries zero processed before the counters are reset for the
                // copy phase.
                setState(STATE.COPY);
                reportProgress(getTotalCount(), 0, getTotalSrcSize(), 0);
                resetProgress();
                mRoot.copy();
            }

            // A MOVE falls through from copy to here, and the reset makes the delete phase count
            // from zero again.
            if (mType == TYPE.MOVE || mType == TYPE.DELETE) {
                setState(STATE.DELETE);
                resetProgress();
                reportProgress(getTotalCount(), 0, getTotalSrcSize(), 0);
                mRoot.delete();
            }
            // Checked under the lock so a cancel racing with the end keeps its CANCELED, REVERT or
            // CANCELED_DIRTY state instead of being overwritten with DONE.
            synchronized (this) {
                if (!mCanceled.get()) {
                    mState = STATE.DONE;
                }
            }
            reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            res = true;

        } catch (Throwable t) {
            // This includes the "Canceled" IOException thrown by checkCanceled, so a cancelled run
            // returns false.
            t.printStackTrace();
            res = false;
        }

        // REVERT comes from cancel(true) during COPY. The flag is cleared first so revert's own
        // checkCanceled does not stop it at once; a revert failure leaves CANCELED_DIRTY.
        if (mState == STATE.REVERT) {
            res = false;
            try {
                resetProgress();
                mCanceled.set(false);
                mRoot.revert();
                setState(STATE.CANCELED);
            } catch (Throwable t) {

                setState(STATE.CANCELED_DIRTY);
            }
        }
        return res;
    }

    /**
     * mRoot is assigned only after the whole recursive scan finishes; any Throwable, a cancel
     * included, leaves mRoot unset and returns false.
     */
    public boolean runStat() {
        try {

            setState(STATE.CALCULATING);
            reportProgress(0, 0, 0, 0);
            mRoot = new FileNode(null, mRootSrc, mRootDst);
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * One node per source entry, with target set to the matching path under the destination and
     * children in listFiles order.
     */
    private class FileNode {
        final boolean isDirectory;
        final FileNode parent;
        final File source;
        final File target;
        final long size;
        FileNode[] children;
        boolean success;
        boolean exists;

        protected FileNode(FileNode parent, File src, File dst) throws IOException {
            checkCanceled();


            this.parent = parent;
            source = src;
            target = dst;

            isDirectory = src.isDirectory();

            if (isDirectory) {
                final File[] listDirs = src.listFiles();

                children = new FileNode[listDirs.length];
                for (int i = 0; i < listDirs.length; i++) {
                    final File file = listDirs[i];
                    if (file.isDirectory()) {
                        // The child's target is this directory's target plus the entry name, so
                        // the tree mirrors the source layout.
                        File target = new File(this.target, file.getName());
                        children[i] = new FileNode(this, file, target);
                    } else {
                        File target = new File(this.target, file.getName());
                        children[i] = new FileNode(this, file, target);
                    }
                }

                // A directory is counted after all its children are built, and each directory
                // posts a report so totals grow visibly during the scan.
                ++mTotalDirsCount;
                size = EMPTY_DIR_SIZE;
                reportProgress(getTotalCount(), 0, getTotalSrcSize(), 0);
            } else {
                size = src.length();
                mTotalFilesSize += size;
                ++mTotalFilesCount;
            }
        }

        /**
         * Throws IOException("Canceled") so that copy, delete, revert or the scan unwind up to
         * runOp or runStat.
         */
        private void checkCanceled() throws IOException {
            if (mCanceled.get()) {
                if (mCancelTopLevelOnly) {

                    if (parent == mRoot) {
                        throw new IOException("Canceled");
                    }
                } else {
                    throw new IOException("Canceled");
                }
            }
        }

        /**
         * FileOutputStream without append truncates an existing target. Any Throwable, for example
         * a failed allocation of the 64 KiB buffer, closes what was opened and returns false.
         */
        protected final boolean copyFile(File from, File to) {
            InputStream in = null;
            OutputStream out = null;
            try {
                if (!to.exists()) {
                    to.createNewFile();
                }
                out = new FileOutputStream(to);
                in = new FileInputStream(from);
                byte[] buffer = new byte[64 * 1024];

                int read = readChunk(in, buffer);
                while (read > 0) {
                    out.write(buffer, 0, read);
                    read = readChunk(in, buffer);
                }
            } catch (Throwable lowMemory) {
                try {
                    in.close();
                } catch (Throwable t) {
                }
                try {
                    out.flush();
                } catch (Throwable t) {
                }
                try {
                    out.close();
                } catch (Throwable t) {
                }
                return false;
            }

            try {
                in.close();
            } catch (Throwable t) {
            }
            try {
                out.flush();
            } catch (Throwable t) {
            }
            try {
                out.close();
            } catch (Throwable t) {
            }
            return true;
        }

        public void copy() throws IOException {

            checkCanceled();

            if (isDirectory) {
                // An existing target directory is reused, not treated as an error.
                success = target.exists();
                if (!success) {
                    success = target.mkdir();
                }

                if (!success) {
                    throw new IOException("Unable to create: " + target.getAbsolutePath());
                }

                // Children go first, so a directory counts as processed only after its whole
                // subtree is copied.
                for (int i = 0; i < children.length; ++i) {
                    children[i].copy();
                }

                ++mDirsProcessed;
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            } else {
                success = copyFile(source, target);
                if (!success) {
                    throw new IOException("Unable to copy: " + source.getAbsolutePath() + " to " + target.getAbsolutePath());
                }
                // The size recorded during the scan is used, not the number of bytes actually
                // copied.
                mFileSizeProcessed += size;
                ++mFilesProcessed;
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            }
        }

        /**
         * Removes copied targets bottom-up. A missing target still counts as processed, so
         * progress can reach the total.
         */
        public void revert() throws IOException {
            checkCanceled();

            if (isDirectory) {
                success = target.exists();
                if (!success) {
                    ++mDirsProcessed;
                    return;
                }

                for (int i = 0; i < children.length; ++i) {
                    children[i].revert();
                }

                // success becomes true when deletion failed, and the counter advances only when
                // deletion succeeded.
                success = !deleteFile(target);

                if (!success) {
                    ++mDirsProcessed;
                }

                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            } else {
                // Uses success left by copy(), so only files that were fully copied are deleted.
                success = success && target.exists();
                if (!success) {
                    ++mFilesProcessed;
                    return;
                }
                long length = target.length();
                success = !deleteFile(target);
                if (!success) {
                    ++mFilesProcessed;
                    mFileSizeProcessed += length;
                }
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            }
        }

        /**
         * File.delete returns false for a non-empty directory, which is why children are always
         * deleted before their directory.
         */
        protected final boolean deleteFile(File file) {
            try {
                return file.delete();
            } catch (Throwable t) {
                return false;
            }
        }

        /**
         * Deletes sources bottom-up; a missing source returns early without being counted.
         */
        public void delete() throws IOException {
            checkCanceled();

            if (isDirectory) {
                exists = source.exists();
                if (!exists) {
                    return;
                }

                for (int i = 0; i < children.length; ++i) {
                    children[i].delete();
                }

                // exists stays true only when the directory could not be removed, for example
                // because a child is still present.
                exists = !deleteFile(source);

                if (!exists) {
                    ++mDirsProcessed;
                }
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            } else {
                exists = source.exists();
                if (!exists) {
                    return;
                }
                long length = source.length();
                exists = !deleteFile(source);
                if (!exists) {
                    ++mFilesProcessed;
                    mFileSizeProcessed += length;

                }
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            }
        }

        // Reads until the buffer is full or the stream has no more data.
        protected int readChunk(InputStream in, byte[] buff) throws IOException {
            int size;
            int read = 0;
            int count = 0;
            size = read = buff.length;
            read = in.read(buff);

            if (read <= 0) {
                count = read;
                return count;
            }

            while (read > 0 && size > 0) {
                count += read;
                size -= read;
                read = in.read(buff, count, size);
            }

            return count;
        }
    }

    /**
     * Decodes a payload posted under EV_FILE_COPY_STATUS_UPDATE. Reusing one instance lets
     * stateChanged detect transitions; the first decode compares against null, so it is true.
     */
    public static class EventData {
        public Object[] data;
        public FileOp fileOp;
        public STATE state;
        public int totalFiles;
        public int filesCopied;
        public long totalSize;
        public long sizeProcessed;
        public boolean stateChanged;

        public EventData(Object[] data) {
            decode(data);
        }

        public boolean decode(Object[] data) {
            try {
                this.data = data;
                fileOp = (FileOp) data[0];
                STATE status = (STATE) data[1];
                stateChanged = status != state;
                this.state = status;
                totalFiles = (int) data[2];
                filesCopied = (int) data[3];
                totalSize = (long) data[4];
                sizeProcessed = (long) data[5];
                return true;
            } catch (Throwable t) {
                // A short array or a wrong element type returns false, and the fields assigned
                // before the failure keep their new values.
                return false;
            }
        }

        @Override
        public String toString() {
            return "EventData{" +
                    "data=" + Arrays.toString(data) +
                    ", fileOp=" + fileOp +
                    ", state=" + state +
                    ", totalFiles=" + totalFiles +
                    ", filesCopied=" + filesCopied +
                    ", totalSize=" + totalSize +
                    ", sizeProcessed=" + sizeProcessed +
                    ", stateChanged=" + stateChanged +
                    '}';
        }
    }

}
