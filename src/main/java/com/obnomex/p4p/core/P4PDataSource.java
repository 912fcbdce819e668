package com.obnomex.p4p.core;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PHttp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.Executor;

/**
 * Loads a data object from a P4P server request and keeps the original reply in a cache file
 * (one file per cache id), so the object can be restored from the cache later.
 * loadFromCache runs on the given executor and posts EV.P4P_DATA_SOURCE_REQUEST_DONE with this
 * data source when done; loadFromServer runs on the calling thread.
 */
public class P4PDataSource<T extends P4PDataSource.DataSourceObject> {

    public enum STATUS {
        IDLE,
        LOADING,
        LOADED_CACHE,
        LOADED_SERVER,
        ERROR
    }

    /**
     * An object that is built from the original (server) data stream
     */
    public static abstract class DataSourceObject {

        protected volatile STATUS mStatus = STATUS.IDLE;

        public STATUS getStatus() {
            return mStatus;
        }

        public abstract void loadStateFromOriginalStream(long timeNow, InputStream is) throws IOException, ParseException;
    }

    protected static final String CACHE_DIR = "p4pdatasource";

    protected final String mCacheId;
    protected final P4PHttp.RequestBuilder mReqBuilder;
    protected final Date mTime;
    protected volatile T mData;
    protected volatile STATUS mStatus = STATUS.IDLE;

    public P4PDataSource(String cacheId, P4PHttp.RequestBuilder reqBuilder, Date time) {
        mCacheId = cacheId;
        mReqBuilder = reqBuilder;
        mTime = time;
    }

    public T getData() {
        return mData;
    }

    public STATUS getStatus() {
        return mStatus;
    }

    protected File getCacheFile() {
        File dir = new File(App.get().getCacheDir(), CACHE_DIR);
        dir.mkdirs();
        // Characters other than letters, digits, '_', '.' and '-' become '_'. For example
        // "news/12?a" becomes "news_12_a", so ids that differ only in such characters share one
        // cache file.
        return new File(dir, mCacheId.replaceAll("[^A-Za-z0-9_.-]", "_"));
    }

    /**
     * The status is mirrored into the data object, so holders of either the source or the data see
     * the same state.
     */
    protected void setStatus(STATUS status) {
        mStatus = status;
        if (mData != null)
            mData.mStatus = status;
    }

    /**
     * Fills the data object from the cached reply on the executor, then posts EV.P4P_DATA_SOURCE_REQUEST_DONE
     */
    public void loadFromCache(final T data, Executor executor) {
        mData = data;
        setStatus(STATUS.LOADING);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File f = getCacheFile();
                InputStream is = null;
                try {
                    if (!f.exists())
                        throw new IOException("no cache for " + mCacheId);
                    is = new FileInputStream(f);
                    // The object is given this source's time, not the cache file's age.
                    data.loadStateFromOriginalStream(mTime.getTime(), is);
                    setStatus(STATUS.LOADED_CACHE);
                } catch (Throwable t) {
                    setStatus(STATUS.ERROR);
                } finally {
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                }
                EV.post(EV.P4P_DATA_SOURCE_REQUEST_DONE, P4PDataSource.this);
            }
        });
    }

    /**
     * Runs the request on the calling thread, fills the data object from the reply and saves the reply to the cache.
     * @param notify post EV.P4P_DATA_SOURCE_REQUEST_DONE when done
     */
    public void loadFromServer(T data, boolean notify) {
        mData = data;
        setStatus(STATUS.LOADING);
        try {
            P4PHttp.Response resp = mReqBuilder.processResponseAsBytes().build().execSync();
            byte[] bytes = resp == null ? null : resp.getContentBytes();
            // A reply counts only when it has content, reports success and has a 2xx code.
            if (bytes == null || !resp.success() || resp.code() < 200 || resp.code() >= 300)
                throw new IOException("request failed for " + mCacheId);

            data.loadStateFromOriginalStream(mTime.getTime(), new ByteArrayInputStream(bytes));
            // The reply is cached only after the object parsed it, so a reply that fails to parse
            // never replaces the cached one.
            saveToCache(bytes);
            setStatus(STATUS.LOADED_SERVER);
        } catch (Throwable t) {
            setStatus(STATUS.ERROR);
        }
        if (notify)
            EV.post(EV.P4P_DATA_SOURCE_REQUEST_DONE, this);
    }

    protected void saveToCache(byte[] bytes) {
        File f = getCacheFile();
        // The reply is written to a side file and then renamed, so a partly written reply never
        // takes the place of the cache file.
        File tmp = new File(f.getPath() + ".tmp");
        try {
            FileOutputStream os = new FileOutputStream(tmp);
            try {
                os.write(bytes);
            } finally {
                os.close();
            }
            // If the rename onto an existing file fails, the old file is deleted and the rename
            // tried once more. If that also fails, the cache is empty until the next save.
            if (!tmp.renameTo(f)) {
                f.delete();
                tmp.renameTo(f);
            }
        } catch (IOException e) {
            // A failed write leaves the previous cache file as it was.
            tmp.delete();
        }
    }
}
