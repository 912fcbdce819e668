/*
 * Runs an Android background service that downloads each page's zip archive for a PDF directory,
 * unpacks it there and announces progress by broadcast. Callers use the static request methods,
 * which send start intents; onStartCommand turns each intent into tasks in mTasks, and putTask
 * starts one worker thread that keeps taking the highest-priority task from getNextTask. A
 * preparation task loads the pages map, verifies every page and queues a download task for each
 * page that fails verification. A download task fetches the page zip from one or two URLs, unpacks
 * it, possibly two levels deep, and re-verifies the page. The queue is guarded by the service's
 * monitor, the service stops itself when the queue empties, and a partial wake lock is held while
 * work is requested.
 */
package com.obnomex.pdf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.pdf.engine.PPDPagesMap;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.download.zip.ZipDlManager;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadCompletedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Request;
import okhttp3.Response;

@SuppressWarnings("WeakerAccess")
public class PdfPPDService extends Service {
    /**
     * Binding is not supported; the service is driven only by start intents handled in
     * onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Replaced on every accepted start command and released in onDestroy.
     */
    protected PowerManager.WakeLock mWakeLock = null;
    /**
     * Null means no worker is running, so the next putTask creates one; getNextTask clears it just
     * before the worker exits.
     */
    private PdfPPDWorkerThread mWorkerThread = null;
    /**
     * Pending tasks, re-sorted before each take; only touched inside synchronized methods or from
     * compareWith during that sort.
     */
    private List<PdfPPDTask> mTasks = new LinkedList<PdfPPDTask>();
    /**
     * Tasks of this directory sort ahead of tasks of other directories; set when a start intent
     * carries the opened flag.
     */
    private File mLastOpenedPdfDir = null;
    /**
     * Sent in place of a directory path to mean that every queued task is cancelled.
     */
    private static final String CANCEL_ALL = "CANCEL_ALL_TASKS";

    /**
     * Base order for explicitly requested pages: they get -10000, -9999 and so on in request
     * order, so within a directory they sort before tasks with larger order values.
     */
    public static final int PPD_CURRENT_PAGE_ORDER = -10000;

    public static final String PPD_URL_TEMPLATE_EXTRA = "ppdUrlTemplate";
    public static final String PPD_AKAMAI_URL_TEMPLATE_EXTRA = "ppdAkamaiUrlTemplate";
    public static final String PPD_URL_SECURE_DOWNLOAD = "ppdSecureDownload";

    /**
     * Keys of the start intents read by onStartCommand.
     */
    public static final String PPD_PDF_DIR_PATH_EXTRA = "ppdPdfDirPath";
    /**
     * Keys of the progress broadcast: the page that became ready, and the availability array taken
     * from the pages map.
     */
    public static final String PPD_PAGE_AVAILABLE_EXTRA = "ppdNewPageAvailable";
    public static final String PPD_PAGE_COUNT_EXTRA = "ppdPageCount";
    public static final String PPD_AVAILABLE_PAGES_EXTRA = "ppdAvailablePages";
    public static final String PPD_NETWORK_ACTIVE_EXTRA = "ppdNetworkActive";
    public static final String PPD_CURRENT_PAGES_EXTRA = "ppdCurrentPages";

    public static final String PPD_FLAG_IS_OPENED_EXTRA = "ppdFlagIsOpened";
    public static final String PPD_FLAG_CANCEL_EXTRA = "ppdFlagCancel";
    public static final String PAGES_MAP_FILE = "PagesMap.json";

    public static final boolean DBG = false;
    public static final boolean FLOG = false;
    public static final String TAG = PdfPPDService.class.getSimpleName();

    /**
     * Builds the path <pdfDir>/<pageNo>.tmppdf, e.g. page 7 gives "7.tmppdf".
     */
    public static File getTmpPartPdfFile(File pdfDir, int pageNo) {
        return new File(pdfDir, pageNo + ".tmppdf");
    }

    /**
     * Removes every queued task; a task the worker has already taken is no longer in the list, so
     * it still runs to its end.
     */
    public synchronized void cancelAllTasks() {
        // Iterating a copy lets entries be removed from mTasks without a
        // ConcurrentModificationException.
        List<PdfPPDTask> tasks = new ArrayList<PdfPPDTask>(mTasks);
        for(PdfPPDTask t : tasks) {
            mTasks.remove(t);
        }

        // The list is empty at this point, so the worker reference and the opened directory are
        // cleared and the service asks to stop.
        if(mTasks.isEmpty()) {
            mWorkerThread = null;
            mLastOpenedPdfDir = null;
            stopSelf();
        }
    }

    /**
     * Removes only the queued tasks whose directory path equals pdfDir; the service stops only if
     * no other directory still has work.
     */
    public synchronized void cancelTasks(File pdfDir) {
        if(pdfDir == null) return;

        List<PdfPPDTask> tasks = new ArrayList<PdfPPDTask>(mTasks);
        for(PdfPPDTask t : tasks) {
            if(t.getPdfDir() != null && pdfDir.equals(t.getPdfDir())) {
                mTasks.remove(t);
            }
        }

        if(mTasks.isEmpty()) {
            mWorkerThread = null;
            mLastOpenedPdfDir = null;
            stopSelf();
        }
    }

    /**
     * Sends a cancel intent for one directory; any exception, such as one from a null pdfDir, is
     * swallowed, so the call can silently do nothing.
     */
    public static void cancelRequests(Context ctx, File pdfDir) {
        try {
            Intent i = new Intent(ctx.getApplicationContext(), PdfPPDService.class);
            i.putExtra(PPD_PDF_DIR_PATH_EXTRA, pdfDir.getAbsolutePath());
            i.putExtra(PPD_FLAG_CANCEL_EXTRA, true);
            ctx.startService(i);
        } catch (Throwable th) {
        }
    }

    /**
     * Action is the package name, ".PPDaction." and the directory's last name component, so two
     * directories with the same final name share one action.
     */
    private static String getBroadcastAction(Context ctx, File dir) {
        return ctx.getPackageName() + ".PPDaction." + dir.getName();
    }

    private static IntentFilter getBroadcastIntentFilter(Context ctx, File dir) {
        return new IntentFilter(getBroadcastAction(ctx, dir));
    }

    /**
     * Holds the listener only weakly, so the caller must keep its own strong reference; once the
     * listener is gone or throws, the receiver unregisters itself.
     */
    public static class PPDBroadcastReceiver extends BroadcastReceiver {
        WeakReference listenerRef = null;

        public PPDBroadcastReceiver(PPDListener listener) {
            if(listener != null) this.listenerRef = new WeakReference(listener);
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Preparation-task broadcasts carry no page, so page is -1 and pageIndex -2; a
            // download of page 5 gives page 5 and pageIndex 4.
            int page = intent.getIntExtra(PPD_PAGE_AVAILABLE_EXTRA, -1);
            int pageIndex = page - 1;
            boolean[] pagesAvailable = intent.getBooleanArrayExtra(PPD_AVAILABLE_PAGES_EXTRA);

            // A cleared weak reference means the listener was collected, so the else branch drops
            // the registration.
            boolean callListener = listenerRef != null && listenerRef.get() != null;

            if (callListener) {
                try {
                    ((PPDListener) listenerRef.get()).ppdPagePdfReady(page, pageIndex, pagesAvailable);
                } catch(Throwable th) {
                    // A throwing listener also ends the registration; unregister failures, e.g.
                    // when already unregistered, are ignored.
                    try {
                        ctx.unregisterReceiver(this);
                    } catch (Throwable th2) {
                    }
                }
            }
            else {
                try {
                    ctx.unregisterReceiver(this);
                } catch (Throwable th2) {
                }
            }
            return;
        }
    }

    public interface PPDListener {
        void ppdPagePdfReady(int page, int pageIndex, boolean[] pagesAvailable);
    }

    /**
     * Registers as not exported, so only broadcasts from inside the app reach it;
     * sendBroadcastUpdate also targets its own package. The returned receiver is what the caller
     * must later unregister.
     */
    @SuppressWarnings("unused")
    public static PPDBroadcastReceiver registerPPDBroadcastReceiver(Context ctx, File pdfDir, final PPDListener listener) {
        PPDBroadcastReceiver receiver = new PPDBroadcastReceiver(listener);

        IntentFilter iff = getBroadcastIntentFilter(ctx, pdfDir);

        ContextCompat.registerReceiver(ctx, receiver, iff, ContextCompat.RECEIVER_NOT_EXPORTED);
        return receiver;
    }

    /**
     * Does nothing for a null or empty page list; otherwise marks the directory as opened so its
     * tasks jump ahead, and passes the pages in the order they should download.
     */
    public static void requestDownloadCurrentPages(Context context, File pdfDir, String akamaiUrlTemplate, String PPDUrlTemplate, boolean secureDownload, int[] pagesToDownload) {
        if(pagesToDownload == null || pagesToDownload.length == 0) return;
        try {
            Intent i = new Intent(context.getApplicationContext(), PdfPPDService.class);
            i.putExtra(PPD_PDF_DIR_PATH_EXTRA, pdfDir.getAbsolutePath());
            i.putExtra(PPD_URL_TEMPLATE_EXTRA, PPDUrlTemplate);
            i.putExtra(PPD_URL_SECURE_DOWNLOAD, secureDownload);

            if(akamaiUrlTemplate != null) {
                i.putExtra(PPD_AKAMAI_URL_TEMPLATE_EXTRA, akamaiUrlTemplate);
            }

            i.putExtra(PPD_FLAG_IS_OPENED_EXTRA, true);
            i.putExtra(PPD_FLAG_CANCEL_EXTRA, false);
            i.putExtra(PPD_CURRENT_PAGES_EXTRA, pagesToDownload);
            context.startService(i);
        } catch (Throwable th) {
        }
    }

    /**
     * Sends no page list, so onStartCommand queues a preparation task that finds and queues every
     * page still missing.
     */
    public static void requestVerifyAndDownloadPagePdfs(Context context, File pdfDir, String akamaiUrlTemplate, String PPDUrlTemplate, boolean secureDownload, boolean isOpened) {
        try {
            Intent i = new Intent(context.getApplicationContext(), PdfPPDService.class);
            i.putExtra(PPD_PDF_DIR_PATH_EXTRA, pdfDir.getAbsolutePath());
            i.putExtra(PPD_URL_TEMPLATE_EXTRA, PPDUrlTemplate);
            i.putExtra(PPD_URL_SECURE_DOWNLOAD, secureDownload);
            if(akamaiUrlTemplate != null) {
                i.putExtra(PPD_AKAMAI_URL_TEMPLATE_EXTRA, akamaiUrlTemplate);
            }
            i.putExtra(PPD_FLAG_IS_OPENED_EXTRA, isOpened);
            i.putExtra(PPD_FLAG_CANCEL_EXTRA, false);
            context.startService(i);
        } catch (Throwable th) {
        }
    }

    /**
     * Uses the CANCEL_ALL sentinel in the directory extra, which onStartCommand checks before
     * anything else.
     */
    public static void requestCancelAllTasks(Context context) {
        try {
            Intent i = new Intent(context.getApplicationContext(), PdfPPDService.class);
            i.putExtra(PPD_PDF_DIR_PATH_EXTRA, CANCEL_ALL);
            i.putExtra(PPD_FLAG_CANCEL_EXTRA, true);
            context.startService(i);
        } catch (Throwable th) {
        }
    }

    /**
     * Returns the first queued task of the directory, of either kind; onStartCommand copies its
     * URLs, secure flag and pages map into new download tasks.
     */
    private synchronized PdfPPDTask getParentTask(File pdfDir) {
        if(pdfDir == null) return null;
        for(PdfPPDTask task : mTasks) {
            if (task.getPdfDir() != null && task.getPdfDir().equals(pdfDir)) return task;
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseWakeLock();
    }

    /**
     * @param dir - parent pdf dir
     * @return PPDPagesMap or null
     */
    public static PPDPagesMap loadPagesMap(File dir) {
        // Reading the static into a local keeps the null check and the call on the same object if
        // setCustomPagesMapFactory runs in between.
        PdfPPDPagesMapFactory factory = mPagesMapFactory;
        return factory == null ? null : factory.loadPagesMap(dir);
    }

    private static PdfPPDPagesMapFactory mPagesMapFactory = new PdfPPDPagesMapFactory();

    /**
     * Affects every later load in the process; passing null makes loadPagesMap return null, so
     * every task then fails.
     */
    @SuppressWarnings("unused")
    public static void setCustomPagesMapFactory(PdfPPDPagesMapFactory custom) {
        mPagesMapFactory = custom;
    }

    /**
     * Starts itself from its constructor and loops until getNextTask returns null, which also
     * stops the service.
     */
    private class PdfPPDWorkerThread extends Thread {
        public PdfPPDWorkerThread() {
            start();
        }

        public void run() {
            while (true) {
                try {
                    final PdfPPDTask task = getNextTask();
                    if (task == null) {
                        return;
                    }

                    long startTs = System.currentTimeMillis();
                    // A throwing task is swallowed so one bad task does not end the loop; failed
                    // downloads requeue themselves.
                    task.execute2();
                } catch (Throwable th) {
                }
            }
        }
    }

    /**
     * Drops any earlier lock first, then acquires a non-reference-counted partial lock with a
     * timeout, so it lapses on its own if never released.
     */
    protected void requestWakeLock() {
        try {
            releaseWakeLock();
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            this.mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            this.mWakeLock.setReferenceCounted(false);
            this.mWakeLock.acquire(1800000); // 30 minutes
        } catch (Throwable th) {
        }
    }

    /**
     * A single release frees the lock however often it was acquired; the catch also covers a lock
     * that was never created.
     */
    protected void releaseWakeLock() {
        try {
            this.mWakeLock.release();
        } catch (Throwable th) {
        }
    }

    /**
     * Either a preparation task for a whole directory (page -1) or a download task for one page;
     * Comparable so getNextTask can sort the queue.
     */
    private class PdfPPDTask implements Comparable {
        boolean isDownloadTask = false;
        /**
         * Shared by both failure paths: each failure decrements before requeueing, so with 5 a
         * page is tried at most five times before the failure is tracked.
         */
        int trialsLeft = 5;
        File pdfDir;
        String urlTemplate;     //download template
        String akamaiUrlTemplate;  //download template
        boolean secureDownload;
        int requestedPageNo = -1; //real page no
        /**
         * Sort key within one directory; lower values run first.
         */
        int order = -1;
        /**
         * Shared with the root task so a broadcast reflects verification done by any task of the
         * same map object.
         */
        PPDPagesMap pagesMap;

        //preparation task for all pages of the pdf dir
        protected PdfPPDTask(File pdfDir, String PPDUrlTemplate, String akamaiURLTemplate, boolean secureDownload) {
            this.pdfDir = pdfDir;
            this.urlTemplate = PPDUrlTemplate;
            this.akamaiUrlTemplate = akamaiURLTemplate;
            this.requestedPageNo = -1;
            this.order = -1;
            this.secureDownload = secureDownload;
        }

        //download task
        protected PdfPPDTask(PdfPPDTask rootTask, int requestedPageNo, int order) {
            this.isDownloadTask = true;
            this.pdfDir = rootTask.pdfDir;
            this.urlTemplate = rootTask.urlTemplate;
            this.akamaiUrlTemplate = rootTask.akamaiUrlTemplate;
            this.secureDownload = rootTask.secureDownload;
            this.requestedPageNo = requestedPageNo;
            this.order = order;
            this.pagesMap = rootTask.pagesMap;
        }

        /**
         * The broadcast goes out even when the work returns false; if it throws, e.g. with no
         * pages map loaded, false is returned.
         */
        protected boolean execute2() {
            try {
                boolean result = isDownloadTask ? downloadPage() : preparePages();
                sendBroadcastUpdate();
                return result;
            }
            catch (Throwable th) {
            }
            return false;
        }

        private boolean downloadPage() {
            // Without a map from the root, loads one and verifies every page first, so page
            // readiness and the availability array are current.
            if(pagesMap == null) {
                pagesMap = PdfPPDService.loadPagesMap(pdfDir);
                if(pagesMap == null) {
                    return false;
                }
                for(int i=0;i < pagesMap.getPageCount(); i++) {
                    PPDPagesMap.PPDPage page = pagesMap.getPageAt(i);
                    page.verifyAndPreparePage();
                }
            }

            PPDPagesMap.PPDPage page = pagesMap.getPage(requestedPageNo);

            if(page == null) {
                return false;
            }

            // An already prepared page needs no network and counts as success.
            if(page.isPdfDataReady()) {
                return true;
            }

            // 128 KiB buffer reused for the download and for every extraction below.
            int chunkSize = 128 * 1024;
            byte buffer[] = new byte[chunkSize];

            try {
                // <pdfDir>/<page>.zip; leftover bytes from an earlier attempt are resumed rather
                // than discarded.
                File partZip = getPartZipFile(pdfDir, requestedPageNo);

                // The alternate template, when present, is tried first and the main one second;
                // String.format fills in the page number, e.g. ".../p%d.zip" with page 12 gives
                // ".../p12.zip".
                List<String> urlsList = new ArrayList<String>();
                if(this.akamaiUrlTemplate != null) urlsList.add(String.format(akamaiUrlTemplate, requestedPageNo));
                urlsList.add(String.format(urlTemplate, requestedPageNo));
                int urlCount = urlsList.size();
                // Set by a status of 400 or more, and then reported on later URLs in secure mode.
                boolean akamaiFailed = false;
                boolean downloaded = false;

                for(int i=0;i < urlCount; i++) {
                    String url = urlsList.get(i);
                    InputStream response = null;
                    FileOutputStream zipOut = null;

                    try {
                        // Measured before createNewFile so an existing partial file triggers a
                        // Range request; the stream appends to it.
                        long length = partZip.length();
                        if(!partZip.exists()) partZip.createNewFile();
                        zipOut = new FileOutputStream(partZip, true);

                        // Secure mode forces https and appends the device, app and session
                        // identifiers as query parameters.
                        if(secureDownload) {
                            url = url.replace("http://", "https://");
                            String udid = Settings.get().getUDID();
                            String APPID = Settings.get().getAppId();
                            String SSOID = Settings.get().getP4PSsoId();

                            // Chooses the separator: "?" when the URL has none, nothing when it
                            // already ends with "?" or "&", else "&"; e.g. ".../p.zip?a=1" gets
                            // "&UDID=...".
                            url += !url.contains("?") ? "?": ((url.endsWith("?") || url.endsWith("&")) ? "" : "&");
                            url += "UDID=" + udid;
                            url += "&APPID=" + APPID;
                            url += "&SSOID=" + (SSOID != null ? SSOID : "");

                            // Tells the second URL that the first one answered with an error
                            // status.
                            if(akamaiFailed) url += "&AKAMAIFAILED=1";
                        }

                        Request.Builder b = new Request.Builder().url(url);
                        b.header("User-Agent", C.get.getHttpUserAgent());

                        // Asks only for the bytes after those already on disk, e.g. 40000 bytes
                        // present gives "bytes=40000-".
                        if(length > 0) {
                            if(ZipDlManager.DBG) Log.d("DlManager", "Starting download with range from " + length + " for:\n" + partZip.getParentFile().getName());
                            b.header("Range", "bytes=" + length + "-"); //retry for the rest of the file
                        }
                        else {
                            if(ZipDlManager.DBG) Log.d("DlManager", "Starting download for:\n" + partZip.getParentFile().getName());
                        }

                        Request r = b.build();

                        // Runs synchronously on the worker thread; network exceptions land in the
                        // catch below without setting the failure flag.
                        Response resp = HttpHelper.getAuthorizedHttpClient(C.get.HTTP_USERNAME, C.get.HTTP_PASSWORD).newCall(r).execute();

                        int respCode = resp.code();

                        // Throwing sends control to the catch, which drops the partial file and
                        // tries the next URL.
                        if(respCode >= 400) {
                            if(!akamaiFailed) akamaiFailed = true;
                            throw new Exception("Bad HTTP response-" + resp.code() + " " + resp.message());
                        }

                        // The first chunk uses a plain read, later ones use
                        // readStreamToFillBuffer; the loop ends at the first non-positive count
                        // and pauses 5 ms after each chunk written.
                        response = resp.body().byteStream();
                        int read = response.read(buffer);
                        while (read > 0) {
                            zipOut.write(buffer, 0, read);
                            try { Thread.sleep(5); } catch(Exception e) {}
                            read = FilesUtil.readStreamToFillBuffer(response, buffer);
                        }
                    } catch(Exception ex) {
                        //drop the partial file and go to the next url in the list
                        partZip.delete();
                        continue;
                    } finally {
                        // Either stream may still be null here; the resulting exceptions are
                        // swallowed.
                        try { zipOut.close(); } catch (Exception e) {}
                        try { response.close(); } catch (Exception e) {}
                    }

                    // Reached only when a URL was copied to the end without an exception.
                    downloaded = true;
                    break;
                }

                // Every URL failed; the task requeues itself while trials remain, and putTask adds
                // it back since getNextTask already removed it.
                if(!downloaded) {
                    //all urls failed - request one more try
                    if (--trialsLeft > 0) {
                        putTask(this);
                        return false;
                    }
                    App.get().p4pTracking().trackPageByPageDownloadFail(pdfDir, requestedPageNo, "DOWNLOAD FAILED");
                    return false;
                }

                //unzip / check zip

                Vector<String> subZipFiles = new Vector<String>(5);
                // errorZip means the archive could not be opened, errorUnZip that extraction
                // failed; the tracking label below reports which.
                boolean errorZip = false;
                boolean errorUnZip = false;

                ZipFile zipFile = null;
                Enumeration entries = null;
                try {
                    zipFile = new ZipFile(partZip);
                    entries = zipFile.entries();
                } catch (Throwable th) {
                    errorZip = true;
                }

                if(!errorZip) {
                    try {
                        // First pass only records the names of nested .zip entries, which are
                        // unpacked after the outer extraction.
                        while (entries.hasMoreElements()) {
                            ZipEntry entry = (ZipEntry) entries.nextElement();

                            if (entry.isDirectory()) {
                                continue;
                            }
                            else if (entry.getName().endsWith(".zip")) { // unzip sub-zip files
                                subZipFiles.add(entry.getName());
                            }

                            long size = entry.getSize();
                        }

                        // Second pass writes every file entry into pdfDir, nested zips included,
                        // so they can be opened from disk.
                        for (Enumeration e = zipFile.entries(); e.hasMoreElements(); ) {
                            ZipEntry entry = (ZipEntry) e.nextElement();

                            if (entry.isDirectory()) {
                                continue;
                            }

                            File outEntryTarget = new File(pdfDir, entry.getName());

                            // Rejects entries that resolve outside pdfDir, e.g. "../x" in /d
                            // resolves to /x, which lacks the "/d/" prefix; the SecurityException
                            // ends extraction as errorUnZip.
                            String canonicalPath = outEntryTarget.getCanonicalPath();
                            if (!canonicalPath.startsWith(pdfDir.getCanonicalPath() + File.separator)) { //VALIDATE THE TARGET
                                throw new SecurityException("zt");
                            }
                            File outDir = outEntryTarget.getParentFile();
                            // Entry names may contain subdirectories, which are created on demand.
                            if (!outDir.exists()) outDir.mkdirs();

                            FileOutputStream fos = new FileOutputStream(outEntryTarget);
                            InputStream is = zipFile.getInputStream(entry);

                            int read = is.read(buffer);
                            while (read > 0) {
                                fos.write(buffer, 0, read);
                                read = is.read(buffer);
                            }

                            fos.close();
                        }

                        zipFile.close();

                        // Without nested zips the page is ready once the outer archive is
                        // extracted; the part zip is removed and the verification result returned.
                        if(subZipFiles.isEmpty()) {
                            partZip.delete();
                            return pagesMap.getPage(requestedPageNo).verifyAndPreparePage();
                        }

                        //open the under-lying zip files
                        Vector<ZipFile> subZips = new Vector<ZipFile>(5);
                        // Opens each nested zip that the outer extraction just wrote into pdfDir.
                        for (String subZipFileName : subZipFiles) {
                            File subZipFile = new File(pdfDir, subZipFileName);

                            ZipFile subUnzipped = new ZipFile(subZipFile);
                            subZips.add(subUnzipped);

                            for (Enumeration e = subUnzipped.entries(); e.hasMoreElements(); ) {
                                ZipEntry entry = (ZipEntry) e.nextElement();

                                if (entry.isDirectory()) {
                                    continue;
                                }

                                long size = entry.getSize();
                            }
                        }

                        //unzip the under-lying zip files, zips found in them are unpacked into a dir of their own
                        for (ZipFile subUnzipped : subZips) {
                            for (Enumeration e = subUnzipped.entries(); e.hasMoreElements(); ) {
                                ZipEntry entry = (ZipEntry) e.nextElement();

                                if (entry.isDirectory()) {
                                    continue;
                                }

                                File outEntryTarget = new File(pdfDir, entry.getName());

                                //prevent writing outside the pdf dir
                                String canonicalPath = outEntryTarget.getCanonicalPath();
                                if (!canonicalPath.startsWith(pdfDir.getCanonicalPath() + File.separator)) {
                                    throw new SecurityException("zt");
                                }

                                File outDir = outEntryTarget.getParentFile();
                                if (!outDir.exists()) outDir.mkdirs();

                                FileOutputStream fos = new FileOutputStream(outEntryTarget);
                                InputStream is = subUnzipped.getInputStream(entry);

                                int read = is.read(buffer);
                                while (read > 0) {
                                    fos.write(buffer, 0, read);
                                    read = is.read(buffer);
                                }

                                fos.close();

                                if (outEntryTarget.getName().endsWith(".zip")) {
                                    File targetUnzipped = new File(pdfDir, outEntryTarget.getName().replace('.', '_'));
                                    FilesUtil.zipFileUnpack(outEntryTarget, targetUnzipped, true);
                                }
                            }

                            subUnzipped.close();
                        }

                        // The nested archives are removed once their contents are written.
                        for (String subZipFileName : subZipFiles) {
                            File subZipFile = new File(pdfDir, subZipFileName);
                            subZipFile.delete();
                        }
                    } catch (Throwable th) {
                        errorUnZip = true;
                    }

                    if(!errorUnZip) {
                        partZip.delete();
                        return pagesMap.getPage(requestedPageNo).verifyAndPreparePage();
                    }
                }

                // The part zip is removed in both error cases so the next attempt downloads from
                // the start instead of resuming a bad file.
                partZip.delete();
                if(--trialsLeft > 0) {
                    putTask(this);
                } else {
                    App.get().p4pTracking().trackPageByPageDownloadFail(pdfDir, requestedPageNo, errorUnZip ? "UNZIP FILE" : "OPEN ZIP FILE");
                }
                return false;
            } catch (Throwable th) {
                return false;
            }
        }

        /**
         * Loads a fresh map and keeps it for the broadcast; every page that fails verification
         * gets a download task with its own order and this task as root. Returns true even when
         * downloads were queued; false only without a map.
         */
        private boolean preparePages() {
            pagesMap = PdfPPDService.loadPagesMap(pdfDir);
            if(pagesMap == null) return false;
            for(int i=0;i < pagesMap.getPageCount(); i++) {
                PPDPagesMap.PPDPage page = pagesMap.getPageAt(i);
                if(!page.verifyAndPreparePage()) {
                    putTask(new PdfPPDService.PdfPPDTask(this, page.getPageNo(), page.getOrder()));
                }
            }

            return true;
        }

        /**
         * Used by equals and hashCode so tasks of different service instances never match.
         */
        private PdfPPDService getService() {
            return PdfPPDService.this;
        }

        //tasks of the same pdf dir by order, else tasks of the last opened pdf dir first
        public int compareWith(PdfPPDTask di) {
            if(this.pdfDir.equals(di.pdfDir)) return this.order - di.order;

            boolean thisPdfDirMatches = this.pdfDir.equals(mLastOpenedPdfDir);
            boolean diPdfDirMatches = di.pdfDir.equals(mLastOpenedPdfDir);

            if(thisPdfDirMatches && !diPdfDirMatches) return -1;
            else if(diPdfDirMatches && !thisPdfDirMatches) return 1;
            return this.pdfDir.compareTo(di.pdfDir);
        }

        /**
         * Throws ClassCastException for anything that is not a PdfPPDTask.
         */
        @Override
        public int compareTo(Object o) {
            return compareWith((PdfPPDTask)o);
        }

        /**
         * Leaves order out, which keeps equal tasks at equal hashes; 1231 and 1237 are the values
         * Boolean.hashCode uses.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getService().hashCode();
            result = prime * result + (isDownloadTask ? 1231 : 1237);
            result = prime * result + ((pdfDir == null) ? 0 : pdfDir.hashCode());
            result = prime * result + requestedPageNo;
            return result;
        }

        /**
         * Order is compared as well, so the same page queued by preparation and by a current-page
         * request counts as two tasks and both stay queued.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            PdfPPDTask other = (PdfPPDTask) obj;
            if (!getService().equals(other.getService())) return false;
            if (isDownloadTask != other.isDownloadTask) return false;
            if (pdfDir == null) {
                if (other.pdfDir != null) return false;
            } else if (!pdfDir.equals(other.pdfDir)) return false;
            if (requestedPageNo != other.requestedPageNo) return false;
            return order == other.order;
        }

        @Override
        public String toString() {
            return "Task{" +
                    "mIsDownloadTask=" + isDownloadTask +
                    ", mDownloadTrialsLeft=" + trialsLeft +
                    ", mPdfDir=" + pdfDir +
                    ", mPPDUrlTemplate='" + urlTemplate + '\'' +
                    ", mPPDAkamaiUrlTemplate='" + akamaiUrlTemplate + '\'' +
                    ", mRequestedPageNo=" + requestedPageNo +
                    ", mOrder=" + order +
                    '}';
        }

        protected File getPdfDir() {
            return pdfDir;
        }

        /**
         * Action is specific to the directory and the package is set so the broadcast stays inside
         * the app; the page extra is only added for download tasks.
         */
        protected void sendBroadcastUpdate() {
            Intent intent = new Intent(getBroadcastAction(PdfPPDService.this.getApplicationContext(), pdfDir));
            intent.setPackage(getPackageName());
            if (isDownloadTask) intent.putExtra(PPD_PAGE_AVAILABLE_EXTRA, requestedPageNo);
            intent.putExtra(PPD_AVAILABLE_PAGES_EXTRA, pagesMap.getPagesAvailable());

            getApplicationContext().sendBroadcast(intent);
        }
    }

    /**
     * An empty queue clears the worker reference and stops the service, and the null return ends
     * the worker loop; otherwise the queue is sorted so newly added high-priority pages run next.
     */
    public synchronized PdfPPDTask getNextTask() {
        if (mTasks.isEmpty()) {
            mWorkerThread = null;
            mLastOpenedPdfDir = null;
            stopSelf();
            return null;
        }
        if(mTasks.size() > 1) Collections.sort(mTasks);
        return mTasks.remove(0);
    }

    /**
     * Equal tasks already queued are skipped; a worker is started when none is running, under the
     * same lock getNextTask uses to clear the reference.
     */
    public synchronized void putTask(PdfPPDTask task) {
        if(!mTasks.contains(task)) mTasks.add(task);
        if(mWorkerThread == null && !mTasks.isEmpty()) mWorkerThread = new PdfPPDWorkerThread();
    }

    /**
     * Builds <pdfDir>/<pageNo>.zip, e.g. page 12 gives "12.zip".
     */
    public static File getPartZipFile(File pdfDir, int pageNo) {
        return new File(pdfDir, pageNo + ".zip");
    }

    /**
     * Handles every command intent; a missing directory extra or a null intent, which the system
     * may pass when restarting a sticky service, throws and is caught, returning START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String pdfDirStr = intent.getStringExtra(PPD_PDF_DIR_PATH_EXTRA);

            // Cancel-all is checked first and returns without touching the wake lock.
            boolean cancelAll = pdfDirStr.equals(CANCEL_ALL);

            if(cancelAll) {
                cancelAllTasks();
                return Service.START_NOT_STICKY;
            }

            File pdfDir = new File(pdfDirStr);

            boolean isOpened = intent.getBooleanExtra(PPD_FLAG_IS_OPENED_EXTRA, false);

            // Marks the directory so its tasks sort ahead of other directories' tasks.
            if(isOpened) {
                mLastOpenedPdfDir = pdfDir;
            }

            //REQUEST PAGE DOWNLOAD
            int[] currentPagesToDownload = intent.getIntArrayExtra(PPD_CURRENT_PAGES_EXTRA);

            boolean cancelTasks = intent.getBooleanExtra(PPD_FLAG_CANCEL_EXTRA, false);

            // A cancel flag wins over any page list in the same intent.
            if(cancelTasks) {
                cancelTasks(pdfDir);
            }
            else if(currentPagesToDownload != null) {
                // Reuses a queued task of the same directory as root so its URLs and pages map are
                // shared; a new root is used only as a template and is never queued.
                PdfPPDTask parent = getParentTask(pdfDir);
                if(parent == null) {
                    parent = new PdfPPDTask(pdfDir, intent.getStringExtra(PPD_URL_TEMPLATE_EXTRA), intent.getStringExtra(PPD_AKAMAI_URL_TEMPLATE_EXTRA), intent.getBooleanExtra(PPD_URL_SECURE_DOWNLOAD, false));
                }

                int order = 0;
                for(int pageNo : currentPagesToDownload) {
                    // Negative page numbers are skipped and the order advances only for kept
                    // pages, e.g. {5, -1, 6} gives 5 order -10000 and 6 order -9999.
                    if(pageNo > -1) putTask(new PdfPPDTask(parent, pageNo, PPD_CURRENT_PAGE_ORDER + (order++)));
                }
            }
            else {
                //preparePDF only
                putTask(new PdfPPDTask(pdfDir, intent.getStringExtra(PPD_URL_TEMPLATE_EXTRA), intent.getStringExtra(PPD_AKAMAI_URL_TEMPLATE_EXTRA), intent.getBooleanExtra(PPD_URL_SECURE_DOWNLOAD, false)));
            }

            // Renewed for every accepted command, restarting the lock's timeout.
            requestWakeLock();
            return Service.START_STICKY;
        } catch (Throwable th) {
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Download-completion listener: once its download's directory reports status 3, it sends a
     * start intent that verifies the pages and queues any that are missing.
     */
    public static class PPDPartsDownload implements ZipDownloadCompletedListener {
        private File mPdfDir;
        private String mPPDUrlTemplate;
        private String mPPDAkamaiUrlTemplate;
        private boolean mIsOpened;
        private boolean mSecureDownload;

        @SuppressWarnings("WeakerAccess")
        public PPDPartsDownload(File pdfDir, String PPDAkamaiUrlTemplate, String PPDUrlTemplate, boolean secureDownload, boolean isOpened) {
            this.mPdfDir = pdfDir;
            this.mPPDUrlTemplate = PPDUrlTemplate;
            this.mPPDAkamaiUrlTemplate = PPDAkamaiUrlTemplate;
            this.mIsOpened = isOpened;
            this.mSecureDownload = secureDownload;
        }

        @Override
        public void onZipDownloadCompleted(ZipDownload zipDownload) {
            if(zipDownload.getZipDir().getStatus() == 3) {
                requestVerifyAndDownloadPagePdfs(App.get(), mPdfDir, mPPDAkamaiUrlTemplate, mPPDUrlTemplate, mSecureDownload, mIsOpened);
            }
        }

    }
}
