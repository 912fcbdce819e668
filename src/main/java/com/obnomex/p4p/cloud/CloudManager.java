/*
 * Holds one account's cloud store, a list of key values and a list of files, in memory and in a
 * JSON index on disk. It keeps the store in step with the server through CloudSync jobs run on a
 * single-thread executor. init() replaces the shared instance, loads the local index and starts a
 * sync: send-and-update normally, or a reset to the server state when no local index could be
 * read. A finished sync calls c(), which merges the server's results with local changes made
 * meanwhile, saves the index and posts the result. File downloads run on a second single-thread
 * executor, exposed by getDownloadFilesExecutor.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cloud store of the App ID / SSO id: key values (CloudKV) and files (CloudFile), kept locally and
 * synchronized with the cloud server (CloudSync) below the P4P base URL.
 */
public class CloudManager {

    private static final String KV_STORE_PATH = "/api/cloud/kvstore";
    private static final String FILE_INDEX_PATH = "/api/cloud/files/index";
    private static final String FILE_ADD_PATH = "/api/cloud/files/add";
    private static final String FILE_DELETE_PATH = "/api/cloud/files/delete";
    private static final String FILE_GET_PATH = "/api/cloud/files/get";

    private static final String LOCAL_INDEX_FILE = "cloud.json";
    private static final String FILES_DIR = "files";
    private static final String K_FILES = "files";
    private static final String K_VALUES = "values";

    /**
     * Replaced on each init(). It is null before the first init and whenever no App ID is set.
     */
    private static CloudManager smInstance = null;

    private final String mAppId;
    private final String mSsoId;
    private final File mDir;
    private final File mFilesDir;
    /**
     * With one thread per executor, queued syncs run one after another, and file downloads
     * likewise.
     */
    private final ExecutorService mSyncExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService mDownloadFilesExecutor = Executors.newSingleThreadExecutor();

    private List<CloudFile> mFiles = new ArrayList<>();
    private List<CloudKV> mValues = new ArrayList<>();
    /**
     * True from startSync until c() handles the result. While it is set, further sync requests are
     * dropped, not queued.
     */
    private boolean mSyncRunning = false;

    /**
     * (Re)initializes the cloud for the current App ID and SSO id: loads the local store and synchronizes it,
     * the first time it takes the server state. No cloud without an App ID.
     */
    public static synchronized void init() {
        Settings settings = Settings.get();
        if (smInstance != null) {
            // Shutting down the old executors makes startSync on the old instance a no-op. Tasks
            // already running are not interrupted.
            smInstance.shutdown();
            smInstance = null;
        }
        // Without settings or an App ID, smInstance stays null, so get() returns null and
        // isInitialized() returns false.
        if (settings == null || settings.getAppId() == null)
            return;

        CloudManager cm = new CloudManager(settings.getAppId(), settings.getP4PSsoId());
        smInstance = cm;
        // A missing index or one that fails to parse returns false, and either case leads to a
        // reset to the server state below.
        boolean hasLocalState = cm.loadFileIndexLocal();

        EV.post("evCloudManagerInitialized", cm);
        // For example, a fresh install has no cloud.json, so the first sync is
        // OP_RESET_TO_SERVER_STATE. Later launches use OP_SEND_AND_UPDATE.
        cm.startSync(hasLocalState ? CloudSync.OP_SEND_AND_UPDATE : CloudSync.OP_RESET_TO_SERVER_STATE);
    }

    public static synchronized boolean isInitialized() {
        return smInstance != null;
    }

    public static synchronized CloudManager get() {
        return smInstance;
    }

    protected CloudManager(String appId, String ssoId) {
        mAppId = appId;
        mSsoId = ssoId;
        // Each App ID and SSO id pair gets its own directory, named by Settings.calculateMD5 of
        // "appId.ssoId", which keeps each account's index and files apart. A null SSO id enters
        // the text as "null".
        mDir = new File(App.get().getBaseStorageDir(), "cloud/" + Settings.calculateMD5(appId + "." + ssoId));
        mFilesDir = new File(mDir, FILES_DIR);
        // Also creates mDir, so the index can later be written there without further mkdirs.
        mFilesDir.mkdirs();
    }

    private void shutdown() {
        mSyncExecutor.shutdown();
        mDownloadFilesExecutor.shutdown();
    }

    ///////////////////////////////  sync

    /**
     * Sends the local changes and takes the changes of the server, in the background.
     */
    public void syncSaveAndUpdate() {
        startSync(CloudSync.OP_SEND_AND_UPDATE);
    }

    private synchronized void startSync(int opType) {
        if (mSyncRunning || mSyncExecutor.isShutdown())
            return;
        mSyncRunning = true;
        mSyncExecutor.execute(new CloudSync(this, opType));
    }

    /**
     * A sync is done: takes its result into the local store.
     */
    synchronized void c(CloudSync sync) {
        // A reset takes the server's lists whole, but only the parts this sync actually
        // downloaded. A part that failed keeps the local list. Every file taken from the server is
        // scheduled for download.
        if (sync.getOpType() == CloudSync.OP_RESET_TO_SERVER_STATE) {
            if (sync.valuesDownloaded())
                mValues = new ArrayList<>(sync.getAllRemoteValues());
            if (sync.fileIndexDownloaded()) {
                mFiles = new ArrayList<>(sync.getFilesRemotelyAdded());
                for (CloudFile f : mFiles)
                    f.downloadAsync();
            }
        } else {
            if (sync.valuesDownloaded()) {
                // Keyed by value key in server order. Server entries with a null or empty value
                // are left out, so they disappear from the local list.
                Map<String, CloudKV> values = new LinkedHashMap<>();
                for (CloudKV kv : sync.getAllRemoteValues()) {
                    if (kv.val() != null && kv.val().length() > 0)
                        values.put(kv.key(), kv);
                }
                // changed while the sync ran
                for (CloudKV kv : mValues) {
                    // A local value still needing sync overrides the server's entry unless this
                    // very object is in sync.mValuesLocallyModified. If key "a" was put again
                    // after the sync captured its list, the new CloudKV object is not in that list
                    // and wins over the server's value.
                    if (kv.needsSync() && !containsSame(sync.mValuesLocallyModified, kv))
                        values.put(kv.key(), kv);
                }
                mValues = new ArrayList<>(values.values());
            }
            if (sync.fileIndexDownloaded()) {
                // Starts from the local files keyed by name, so local files the server did not
                // mention are kept.
                Map<String, CloudFile> files = new LinkedHashMap<>();
                for (CloudFile f : mFiles)
                    files.put(f.getName(), f);
                for (CloudFile f : sync.getFilesLocallyDeleted()) {
                    // A file is dropped only if it is marked sync and is still the exact object
                    // stored under its name. A file re-added under the same name during the sync
                    // survives.
                    if (f.isSync() && files.get(f.getName()) == f)
                        files.remove(f.getName());
                }
                for (CloudFile f : sync.getFilesRemotelyDeleted()) {
                    // A server deletion removes the entry and its disk copy only when the stored
                    // object is the same one and has no unsent local change.
                    if (!f.needsSync() && files.get(f.getName()) == f) {
                        files.remove(f.getName());
                        f.getFile().delete();
                    }
                }
                // Added files replace any local entry with that name and start downloading.
                // Modified files force a fresh download even if a copy exists.
                for (CloudFile f : sync.getFilesRemotelyAdded()) {
                    files.put(f.getName(), f);
                    f.downloadAsync();
                }
                for (CloudFile f : sync.getFilesRemotelyModified()) {
                    files.put(f.getName(), f);
                    f.forceDownloadAsync();
                }
                mFiles = new ArrayList<>(files.values());
            }
        }
        // Cleared here, so a sync requested after this point is accepted again.
        mSyncRunning = false;
        saveFileIndexLocal();

        EV.post("evCloudManagerSync", sync);
    }

    /**
     * Compares by identity, not equals, so a new object with the same key and value counts as
     * different.
     */
    private static boolean containsSame(List<CloudKV> list, CloudKV kv) {
        for (CloudKV other : list) {
            if (other == kv)
                return true;
        }
        return false;
    }

    ///////////////////////////////  values and files

    public synchronized List<CloudKV> getValues() {
        return new ArrayList<>(mValues);
    }

    public synchronized HashMap<String, CloudKV> getValuesByName() {
        HashMap<String, CloudKV> byName = new HashMap<>();
        for (CloudKV kv : mValues)
            byName.put(kv.key(), kv);
        return byName;
    }

    /**
     * @return the value of the key (also a deleted one), null if none
     */
    public synchronized CloudKV getValue(String key) {
        // Linear search that returns the first entry with this key.
        for (CloudKV kv : mValues) {
            if (kv.key().equals(key))
                return kv;
        }
        return null;
    }

    /**
     * Replaces by key in place, keeping the position, or appends. Each call rewrites the whole
     * index on disk.
     */
    public synchronized void putKV(CloudKV kv) {
        for (int i = 0; i < mValues.size(); i++) {
            if (mValues.get(i).key().equals(kv.key())) {
                mValues.set(i, kv);
                saveFileIndexLocal();
                return;
            }
        }
        mValues.add(kv);
        saveFileIndexLocal();
    }

    /**
     * The two-argument CloudKV constructor marks the value as unsynced, so the next sync sends it.
     */
    public void putKV(String key, String val) {
        putKV(new CloudKV(this, key, val));
    }

    public synchronized List<CloudFile> getFiles() {
        return new ArrayList<>(mFiles);
    }

    public synchronized HashMap<String, CloudFile> getCloudFilesByName() {
        HashMap<String, CloudFile> byName = new HashMap<>();
        for (CloudFile f : mFiles)
            byName.put(f.getName(), f);
        return byName;
    }

    public synchronized CloudFile getFileByName(String name) {
        for (CloudFile f : mFiles) {
            if (f.getName().equals(name))
                return f;
        }
        return null;
    }

    /**
     * Same replace-or-append rule as putKV, keyed by file name, and it also saves the whole index.
     */
    public synchronized void putFile(CloudFile file) {
        for (int i = 0; i < mFiles.size(); i++) {
            if (mFiles.get(i).getName().equals(file.getName())) {
                mFiles.set(i, file);
                saveFileIndexLocal();
                return;
            }
        }
        mFiles.add(file);
        saveFileIndexLocal();
    }

    /**
     * Only builds the path; the file need not exist yet.
     */
    public File getFileOnDisk(String name) {
        return new File(mFilesDir, name);
    }

    public Executor getDownloadFilesExecutor() {
        return mDownloadFilesExecutor;
    }

    ///////////////////////////////  local store

    /**
     * Saves the values and the file index.
     */
    public synchronized boolean saveFileIndexLocal() {
        // Writes both lists into one object under "files" and "values", replacing cloud.json.
        // Returns false after printing the stack trace if anything fails.
        OutputStream out = null;
        try {
            JSONArray files = new JSONArray();
            for (CloudFile f : mFiles)
                files.put(f.toJSONObject());
            JSONArray values = new JSONArray();
            for (CloudKV kv : mValues)
                values.put(kv.toJSONObject());
            JSONObject index = new JSONObject();
            index.put(K_FILES, files);
            index.put(K_VALUES, values);

            out = new FileOutputStream(new File(mDir, LOCAL_INDEX_FILE));
            out.write(index.toString().getBytes("UTF-8"));
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * @return true if there was a local store
     */
    private synchronized boolean loadFileIndexLocal() {
        File indexFile = new File(mDir, LOCAL_INDEX_FILE);
        // No index file means no local state, so init resets to the server.
        if (!indexFile.exists())
            return false;
        InputStream in = null;
        try {
            in = new FileInputStream(indexFile);
            // Sized from the file length. The loop stops early at end of stream, and only the
            // bytes actually read are decoded.
            byte[] data = new byte[(int) indexFile.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0)
                    break;
                read += n;
            }
            JSONObject index = new JSONObject(new String(data, 0, read, "UTF-8"));

            JSONArray files = index.optJSONArray(K_FILES);
            // Entries are appended to lists that are empty only because this runs on a freshly
            // built instance. Entries that fail to parse are skipped one by one without failing
            // the load.
            for (int i = 0; files != null && i < files.length(); i++) {
                CloudFile f = CloudFile.fromJSON(files.optJSONObject(i));
                if (f != null)
                    mFiles.add(f);
            }
            JSONArray values = index.optJSONArray(K_VALUES);
            for (int i = 0; values != null && i < values.length(); i++) {
                CloudKV kv = CloudKV.fromJSON(values.optJSONObject(i));
                if (kv != null)
                    mValues.add(kv);
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Throwable e) {
            }
        }
    }

    ///////////////////////////////  server

    public String getAppId() {
        return mAppId;
    }

    public String getSsoId() {
        return mSsoId;
    }

    /**
     * ssoId is added only when set. For example, appId "a b" with no SSO id gives "appId=a+b".
     */
    public String getUrlAuthParams() {
        String params = "appId=" + encode(mAppId);
        if (mSsoId != null)
            params += "&ssoId=" + encode(mSsoId);
        return params;
    }

    public String getKVStoreUrl() {
        // The KV store, file add and file delete URLs carry no auth query. The index and get URLs
        // append it.
        return C.get.BASE_URL + KV_STORE_PATH;
    }

    public String getFileIndexUrl() {
        return C.get.BASE_URL + FILE_INDEX_PATH + "?" + getUrlAuthParams();
    }

    public String getFileAddUrl() {
        return C.get.BASE_URL + FILE_ADD_PATH;
    }

    public String getFileDeleteUrl() {
        return C.get.BASE_URL + FILE_DELETE_PATH;
    }

    public String getFileUrl(String name) {
        return C.get.BASE_URL + FILE_GET_PATH + "?" + getUrlAuthParams() + "&package=" + encode(name);
    }

    /**
     * Any exception, including one from a null argument, makes this return the argument unchanged.
     */
    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Throwable e) {
            return s;
        }
    }
}
