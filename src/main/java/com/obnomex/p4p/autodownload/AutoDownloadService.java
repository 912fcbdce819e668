/*
 * Turns push messages into background download jobs and runs them in a foreground service. A push
 * is passed to a static ActionFactory, which may return an Action; init() adds that Action to a
 * static FIFO queue and starts the service with ACTION_INIT. The service then waits for a suitable
 * network, initializes the app, and handles "evAppInitDone". At that point each queued Action
 * whose timestamp is not newer than the AppState is given an ActionRunner, which runs it on the
 * P4P executor and starts a download for each document it returns. Per-document progress arrives
 * through ZipDir events and page-PDF broadcasts and feeds updateDownloadProgress, which posts
 * progress or finished notifications. A 30-second periodic check stops the service once
 * ZipDlManager is idle, the queue is empty and no Action is running.
 */
package com.obnomex.p4p.autodownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PSimpleAsyncTask;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.paylib.PayLib;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pushlib.PushService;
import com.obnomex.util.FLog;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Shall be enabled ONLY if {@link #mActionFactory} is set.
 * <p>
 * <ul>
 * <li>to enable:
 *  <ol>
 *  <li>{@link #setActionFactory(ActionFactory)}</li>
 *  <li>{@link #enable()}</li>
 *  </ol>
 * </li>
 * <li>to disable:
 *  <ol>
 *  <li>{@link #setActionFactory} -> <b>null</b>, or</li>
 *  <li>{@link #disable()}</li>
 *  </ol>
 * </li>
 * </ul>
 */
public class AutoDownloadService extends Service implements EvReceiver {
    public static final String TAG = "AutoDownloadService";
    /**
     * Gates every FLog call in this class and its nested classes.
     */
    public static final boolean FLOG = true;

    public static final int MAX_SUSEQUENT_INIT_APP_COUNT = 10;
    public static final int SUSEQUENT_INIT_APP_DELAY = 30 * 1000;
    protected int mInitAppCallsLeft = MAX_SUSEQUENT_INIT_APP_COUNT;

    /**
     * Scale for one document's progress: 0 to 1000 while downloading, 1000 when done. The value -1
     * marks a document that failed or could not be accessed, and it counts as finished. Several
     * places use the literal 1000 in place of this constant, so both must change together.
     */
    private static final int MAX_PROGRESS = 1000;

    /**
     * Equals 8 h (8 × 3600 × 1000 ms). processPush consumes a plain message push without an Action
     * only if the last Action was queued within this window.
     */
    public static final long consumeNewIssuePushesTimeMillis = 28800000;
    /* Actions are kept in a FIFO queue */
    protected static LinkedList<Action> mActionQueue = new LinkedList<>();
    /**
     * True from onCreate until onDestroy or shutDown. The event handlers return it so that they
     * stay registered only while the service is alive.
     */
    protected boolean mIsCreated;
    /**
     * Actions that have been handed to an ActionRunner and whose documents have not all reached a
     * final state. updateDownloadProgress removes them, and the stop check needs this set to be
     * empty.
     */
    protected Set<Action> mCurrRunningActions = new HashSet<Action>();
    /**
     * Holds the handle of the 30-second stop check. It is cancelled in onDestroy and on
     * ACTION_DISABLE.
     */
    ScheduledFuture<?> mCyclicStopConditionsCheckScheduledFuture;

    /**
     * While this is null, processPush consumes nothing and isEnabled() is false, whatever the
     * preference says.
     */
    private static ActionFactory mActionFactory = null;

    /**
     * Replaced on every ACTION_INIT by a new partial wake lock that is not reference counted.
     */
    protected PowerManager.WakeLock mWakeLock;
    /**
     * Cached after first creation so that the notification channel is registered only once per
     * service instance.
     */
    protected NotificationChannel mChannel;

    public static final String ACTION_DISABLE = "com.obnomex.p4p.AutoDownloadService.DISABLE";
    public static final String ACTION_INIT = "com.obnomex.p4p.AutoDownloadService.RUN_INIT";
    /**
     * Carries the time at which init() sent the start request.
     */
    public static final String EXTRA_REQ_TIMESTAMP = "com.obnomex.p4p.AutoDownloadService.ReqTimestamp";

    /**
     * Written by init() each time an Action is queued and read by processPush for the consumption
     * window.
     */
    public final static String PREF_LAST_ACTION_TIMESTAMP_MILLIS = "prefAutoDownloadLastActionTsMillis";
    public final static String PREF_IS_ENABLED = "prefAutoDownloadEnabled";
    public final static String PREF_ALLOW_MOBILE_NETWORK = "prefAutoDownloadAllowMobileNetwork";

    /**
     * Unit of work produced by the ActionFactory. It waits in the queue until an AppState at least
     * as new as itself is available, then decides which documents to download and supplies the
     * notification builders.
     */
    abstract public static class Action {
        private final String mName;
        /**
         * Creation time taken from App. Both executeWithAppState and equals/hashCode use it.
         */
        private long mTimestamp;
        private ActionRunner mRunner;
        private boolean mConsumedPush;

        /**
         * Filled by ActionRunner from runAction. Index i here lines up with index i in the
         * runner's progress, ZipDir and listener arrays.
         */
        protected PdfDocument[] mDocsToDownload;
        // to help with equals() & hashCode() implementation
        public Action(String name, boolean consumedPush) {
            // Name plus creation time make up the identity used by equals/hashCode. Two Actions
            // with the same name created in the same millisecond are therefore equal, and the
            // running-action set keeps only one of them.
            mName = name;
            mTimestamp = App.get().getTimestampMillis();
            mConsumedPush = consumedPush;
        }

        public final boolean consumedPush() {
            return mConsumedPush;
        }

        /**
         * Returns true only after it has started a runner; the service's uiEvent then moves the
         * Action from the queue to the running set. Returning false leaves the Action queued for a
         * later "evAppInitDone".
         */
        public final boolean executeWithAppState(AutoDownloadService application, AppState state) {
            if (state.isRestoredState()) return false;
            // Example: an Action created at t=5000 with a state stamped t=4800 is rejected, so it
            // never runs with data older than the push that created it.
            if(state.getTimestamp() < mTimestamp) {
                return false;
            }

            // The runner is kept on the Action so that the task stays reachable through the queued
            // or running Action.
            mRunner = new ActionRunner(application, this, state);
            mRunner.executeOnP4PExecutor();
            return true;
        }

        /**
         * Runs in the background with the given AppState.
         * Do all expensive tasks here.
         *
         * @param state AppState the action is run with
         * @return the documents to download, may be null
         */
        abstract public PdfDocument[] runAction(AppState state);
        /**
         * Hooks run by the runner before and after runAction. Any exception they throw is caught
         * and only logged.
         */
        public void preRunAction(AppState state) {}
        public void postRunAction(AppState state) {}

        /**
         * May return null, in which case progress updates post no notification for this Action.
         */
        abstract public NotificationCompat.Builder prepareAutoDownloadProgressNotification();

        /**
         * The success argument is false when at least one document ended at -1. Returning null
         * suppresses the finished notification.
         */
        abstract public NotificationCompat.Builder prepareAutoDownloadFinishedNotification(boolean success);

        /**
         * Generally used for logging
         */
        public String getName() {
            // Logs show the concrete subclass name, not the name passed to the constructor.
            return this.getClass().getSimpleName();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Compares exact classes, so a subclass instance never equals a parent-class instance,
            // even with the same name and time.
            if (o == null || getClass() != o.getClass()) return false;
            Action service = (Action) o;

            if (mTimestamp != service.mTimestamp) return false;
            return mName.equals(service.mName);
        }

        @Override
        public int hashCode() {
            // The cast keeps only the low 32 bits of the timestamp before XOR with the name hash.
            // This stays consistent with equals, which compares the full values.
            return (int) mTimestamp ^ mName.hashCode();
        }
    }

    /**
     * Async task that runs one Action. onPreExecute resolves the AppState, doInBackground runs the
     * Action and starts downloads, and afterwards the runner, as an EvReceiver, keeps updating
     * mDocsProgress from ZipDir events until each document reaches 1000 or -1.
     */
    static public class ActionRunner extends P4PSimpleAsyncTask implements EvReceiver {
        /**
         * One slot per document, holding 0–1000 or -1. doInBackground, uiEvent and DocPPDListener
         * all write it, and each write is followed by a call to updateDownloadProgress with the
         * whole array.
         */
        protected int[] mDocsProgress;
        /**
         * Parallel to the document array. Slots are filled only for page-by-page documents and
         * stay null for the rest.
         */
        protected DocPPDListener[] mPPDListeners;
        protected ZipDir[] mPPDZipDirs;
        protected AutoDownloadService mService;
        protected Action mAction;
        protected AppState mAppState;

        public ActionRunner(AutoDownloadService service, Action action, AppState state) {
            mService = service;
            mAction = action;
            mAppState = state;
        }

        @Override
        final protected void onPreExecute() {
            try {
                // A null state passed to the constructor falls back to the current app state. If
                // that is null too, the exception is caught and logged, and doInBackground still
                // runs.
                if (mAppState == null) mAppState = App.get().getState();
                if (mAppState == null) throw new IllegalStateException("no AppState!");
                mAction.preRunAction(mAppState);
                if (FLOG) FLog.log(TAG, mAction.getName() + ".preRunAction(" + mAppState + ") OK");
            } catch (Throwable e) {
                if (FLOG) FLog.log(TAG, mAction.getName() + ".preRunAction(" + mAppState + ") EX", e);
            }
        }

        @Override
        protected final Boolean doInBackground() {
            try {
                mAction.mDocsToDownload = mAction.runAction(mAppState);
                if (mAction.mDocsToDownload != null) {
                    mPPDZipDirs = new ZipDir[mAction.mDocsToDownload.length];
                    mPPDListeners =
                            new DocPPDListener[mAction.mDocsToDownload.length];
                    mDocsProgress = new int[mAction.mDocsToDownload.length];
                    Arrays.fill(mDocsProgress, 0);

                    for (int i = 0; i < mAction.mDocsToDownload.length; i++) {
                        PdfDocument doc = mAction.mDocsToDownload[i];
                        ZipDir dir;
                        // A document without access is never downloaded. Its slot goes straight to
                        // -1, which counts as finished with an error.
                        boolean accessOK = App.get().abo().hasDocAccess(doc);
                        if (accessOK) {
                            boolean downloadStarted = App.get().downloadDoc(doc);
                            if (downloadStarted) {
                                App.get().p4pTracking().setDownloadProperties(doc.getId(),
                                        true, App.get().getUnixTimestamp());

                                // download started, monitor it
                                EV.register("evZipDirDlError", this);

                                // Page-by-page documents are followed through a PPD broadcast
                                // listener rather than through the document's queue event.
                                if (doc.getFlagPageByPage()) {
                                    if (FLOG)
                                        FLog.log(TAG, mAction.getName() + "Download PBP started for: " + doc.toString());
                                    dir = App.get().getZipDirForDoc(doc);

                                    // Must be set before the DocPPDListener is built, because its
                                    // constructor reads mPPDZipDirs[i] to register the receiver.
                                    mPPDZipDirs[i] = dir;
                                    mPPDListeners[i] = new DocPPDListener(mService, i);

                                } else {
                                    if (FLOG)
                                        FLog.log(TAG, mAction.getName() + "Download started for: " + doc.toString());
                                    // Other documents are followed through their own queue event
                                    // and the shared "evZipDirReady" event.
                                    EV.register(doc.getEvQueueZipDirEvent(), this);
                                    EV.register("evZipDirReady", this);
                                }
                            } else {
                                // The download did not start, so the existing ZipDir status
                                // decides what happens. Status 3 goes on with the existing files,
                                // and any other status is a failure (-1).
                                dir = App.get().getZipDirForDoc(doc);
                                // download NOT started
                                if (dir.getStatus() == 3) {
                                    if (doc.getFlagPageByPage()) {
                                        mPPDZipDirs[i] = dir;
                                        mPPDListeners[i] = new DocPPDListener(mService, i);

                                        boolean secDl = App.get().isSecureDownload();
                                        // For a page-by-page document, this asks the PPD service
                                        // to verify the pages and fetch any missing page PDFs.
                                        // Progress for this slot then comes only through the
                                        // listener created just above.
                                        PdfPPDService.requestVerifyAndDownloadPagePdfs(App.get(), dir.getDir(), doc.getPdfAkamaiZipPPDUrlTemplate(), doc.getPdfZipPPDUrlTemplate(), secDl, false);
                                    } else {
                                        // already installed
                                        mDocsProgress[i] = 1000;
                                        mService.updateDownloadProgress(mAction, mDocsProgress);
                                    }
                                } else {
                                    if (FLOG)
                                        FLog.log(TAG, mAction.getName() + "failed to download zip for " + doc.toString());
                                    mDocsProgress[i] = -1;
                                    mService.updateDownloadProgress(mAction, mDocsProgress);
                                }
                            }
                            if (FLOG)
                                FLog.log(TAG, "Action.doInBackground -> downloadDoc( " + downloadStarted + " ): " + doc.getName() + " " + doc.getReleaseDateFullStr());

                        } else {
                            if (FLOG)
                                FLog.log(TAG, "Action.doInBackground -> NO ACCESS: " + doc.getName() + " " + doc.getReleaseDateFullStr());
                            // NO ACCESS
                            mDocsProgress[i] = -1;
                            mService.updateDownloadProgress(mAction, mDocsProgress);
                        }
                    }
                }

                // Without documents, the progress array is empty and updateDownloadProgress sees a
                // sum of 0 equal to a maximum of 0. The Action therefore finishes at once: it
                // leaves the running set and the finished notification is posted.
                if (mAction.mDocsToDownload == null || mAction.mDocsToDownload.length == 0) {
                    // mDocsProgress is still null only when runAction returned null. An empty
                    // document array already gave a zero-length array above.
                    if (mDocsProgress == null) mDocsProgress = new int[0];
                    mService.updateDownloadProgress(mAction, mDocsProgress);
                }

                if (FLOG) FLog.log(TAG, mAction.getName() + ".runAction(" + mAppState + ") OK");
                return true;

            } catch (Throwable e) {
                if (FLOG)
                    FLog.log(TAG, mAction.getName() + ".runAction(" + mAppState + ") EX", e);
                return false;
            }

        }

        @Override
        public boolean uiEvent(String event, Object from) {
            if (FLOG) FLog.log(TAG, "ActionRunner.uiEvent( " + event + " )");

            // "evZipDirReady" is shared by all downloads, so the sending ZipDir is matched to a
            // document through its queue event name before anything is written.
            if (event.equals("evZipDirReady")) {
                ZipDir dir = ((ZipDir) from);

                for (int i = 0; i < mAction.mDocsToDownload.length; i++) {
                    PdfDocument doc = mAction.mDocsToDownload[i];

                    if (doc.getEvQueueZipDirEvent().equals(dir.getEvQueueZipDirEvent())) {
                        final int progress = dir.getDownloadProgress(MAX_PROGRESS);

                        mDocsProgress[i] = dir.getDownloadProgress(MAX_PROGRESS);
                        mService.updateDownloadProgress(mAction, mDocsProgress);

                        // Example: progress 1000 gives false, so the runner stops listening once
                        // this document is done. Progress 640 keeps it listening.
                        final boolean keepRegistered = mService.mIsCreated && progress< MAX_PROGRESS;
                        if (FLOG) FLog.log(TAG, "ActionRunner.uiEvent( " + event + " ) keepRegistered: " + keepRegistered);

                        return keepRegistered;
                    }
                }

                // The event belongs to a document of some other runner; stay registered for as
                // long as the service exists.
                return mService.mIsCreated;

            } else if (event.equals("evZipDirDlError")) {
                ZipDir dir = ((ZipDir) from);

                for (int i = 0; i < mAction.mDocsToDownload.length; i++) {
                    PdfDocument doc = mAction.mDocsToDownload[i];

                    if (doc.getEvQueueZipDirEvent().equals(dir.getEvQueueZipDirEvent())) {
                        mDocsProgress[i] = -1;
                        // Marks the document as failed. If that completes the whole Action, the
                        // document's PPD broadcast receiver is unregistered, when it has one.
                        boolean finished = mService.updateDownloadProgress(mAction, mDocsProgress);
                        if(finished && mPPDListeners != null && mPPDListeners[i] != null)
                            mPPDListeners[i].dispose();

                        final boolean keepRegistered = mService.mIsCreated && !finished;
                        if (FLOG) FLog.log(TAG, "ActionRunner.uiEvent( " + event + " ) keepRegistered: " + keepRegistered);

                        return keepRegistered;
                    }
                }

                final boolean keepRegistered = mService.mIsCreated;
                if (FLOG) FLog.log(TAG, "ActionRunner.uiEvent( " + event + " ) keepRegistered: " + keepRegistered);

                return keepRegistered;

            } else {
                // Any other event name is treated as a per-document queue event and matched
                // against each document's queue event name.
                final int docsLength = mAction.mDocsToDownload.length;
                for (int i = 0; i < docsLength; i++) {
                    PdfDocument doc = mAction.mDocsToDownload[i];

                    if (doc.getEvQueueZipDirEvent().equals(event)) {

                        // A non-null ZipDir slot marks a page-by-page document, whose ZipDir value
                        // is scaled by its page count before it is stored.
                        if (mPPDZipDirs[i] != null) {
                            int pagesCount = doc.getPagesCount();
                            int currPagesDownloaded =
                                    ((ZipDir) from).getDownloadProgress(MAX_PROGRESS);
                            mDocsProgress[i] = currPagesDownloaded / pagesCount;

                            mService.updateDownloadProgress(mAction, mDocsProgress);

                            final boolean keepRegistered = mService.mIsCreated && currPagesDownloaded < MAX_PROGRESS;
                            if (FLOG) FLog.log(TAG, "ActionRunner.uiEvent( " + event + " ) keepRegistered: " + keepRegistered);

                            return keepRegistered;

                        } else {
                            // Non-page-by-page document: the ZipDir's 0–1000 progress is stored as
                            // it is.
                            final int progress = ((ZipDir) from).getDownloadProgress(MAX_PROGRESS);
                            mDocsProgress[i] = ((ZipDir) from).getDownloadProgress(MAX_PROGRESS);
                            mService.updateDownloadProgress(mAction, mDocsProgress);

                            final boolean keepRegistered = mService.mIsCreated && progress< MAX_PROGRESS;
                            if (FLOG) FLog.log(TAG, "ActionRunner.uiEvent( " + event + " ) keepRegistered: " + keepRegistered);

                            return keepRegistered;
                        }

                    }

                }

            }

            // Reached for an event that names none of this runner's documents; the runner asks to
            // be unregistered.
            if (FLOG) FLog.log(TAG, "ActionRunner.uiEvent( " + event + " ) -> nothing matched, keepRegistered: false");
            return false;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            try {
                mAction.postRunAction(mAppState);
                if (FLOG) FLog.log(TAG, mAction.getName() + ".postRunAction(" + mAppState + ") OK");
            } catch (Throwable e) {
                if (FLOG) FLog.log(TAG, mAction.getName() + ".postRunAction(" + mAppState + ") EX", e);
            }
        }


        /**
         * Tracks one page-by-page document. It registers a PPD broadcast receiver on that
         * document's directory and turns the per-page ready flags into this document's progress
         * slot.
         */
        class DocPPDListener implements PdfPPDService.PPDListener {
            protected int docIndex;
            /**
             * Counts callbacks whose reported page was not ready. Together with the ready pages,
             * this tells when every page has been accounted for.
             */
            protected int missingCount = 0;
            PdfPPDService.PPDBroadcastReceiver receiver;

            /**
             * The context is the service. The receiver is registered on the directory stored in
             * mPPDZipDirs[docIndex], which must already be set.
             */
            DocPPDListener(Context context, int docIndex) {
                this.docIndex = docIndex;
                this.receiver = PdfPPDService.registerPPDBroadcastReceiver(context, mPPDZipDirs[docIndex].getDir(), this);
            }

            @Override
            public void ppdPagePdfReady(int totalPagesCount, int pageIndex, boolean[] pagesPdfsReadyArr) {
                int readyCount = 0;
                try {
                    if (pageIndex >= 0 && !pagesPdfsReadyArr[pageIndex]) missingCount++;

                    for (int i = 0; i < pagesPdfsReadyArr.length; i++) {
                        if (pagesPdfsReadyArr[i]) readyCount++;
                    }

                    // Example: 7 of 20 pages ready gives 7 × 1000 / 20 = 350.
                    int progress = readyCount * 1000 / pagesPdfsReadyArr.length;
                    mDocsProgress[docIndex] = progress;
                } catch (Throwable e) {
                }

                // The document is finished when ready plus missing pages cover the whole array, or
                // on a callback without a page index (pageIndex < 0) when every page is ready.
                // Example: 20 pages with 18 ready and 2 missing counted means finished, and the
                // slot becomes -1 on the next line.
                boolean finished = (missingCount + readyCount) == pagesPdfsReadyArr.length
                        || pageIndex < 0 && readyCount == pagesPdfsReadyArr.length;

                if (finished && missingCount > 0) mDocsProgress[docIndex] = -1;

                boolean serviceFinished = mService.updateDownloadProgress(mAction, mDocsProgress);
                // Once this document or the whole Action is done, the callback ends by throwing
                // rather than returning, and the exception message names this as unregistering the
                // listener.
                if (serviceFinished || mDocsProgress[docIndex] == 1000 || finished) {
                    throw new IllegalStateException("AutoDownloadService AutoDownload - Unregister DocPPDListener");
                }
            }

            /**
             * Unregisters the broadcast receiver from the service. A failure, for example when the
             * receiver was already unregistered, is only logged.
             */
            public void dispose() {
                try {
                    mService.unregisterReceiver(receiver);
                } catch (Throwable e) {
                    if (FLOG)
                        FLog.log(TAG, "ActionRunner.DocPPDListener( " + docIndex + " ).dispose() EX", e);
                }
            }
        }
    }

    /**
     * Supplies Actions built from push data, the notification channel importance, and the builders
     * for the initializing and no-network notifications.
     */
    public interface ActionFactory {
        /**
         * @param data is mandatory!
         * @param action OPTIONAL action as a JSONObject
         * @return null if no action
         */
        Action autoDownloadCreateAction(Map<String, String> data, JSONObject action);
        /**
         * Read once, when the channel is first created, on API 26 and above.
         */
        int autoDownloadNotificationImportance();
        /**
         * May return null, in which case onStartCommand does not call startForeground.
         */
        NotificationCompat.Builder autoDownloadPrepareAutoDownloadInitNotification();
        NotificationCompat.Builder autoDownloadPrepareAutoDownloadInitFailedNoProperNetworkNotification();
    }

    /**
     * Setting this to null disables processing at once, since both processPush and isEnabled()
     * check it.
     */
    static public void setActionFactory(ActionFactory actionFactory) {
        mActionFactory = actionFactory;
    }

    /**
     * If no Action is returned but a simple message PUSH is passed
     * and the last Action was queued less than {@link #consumeNewIssuePushesTimeMillis} ago,
     * it returns true, otherwise it returns whether the returned Action consumed the push.
     * @param data the push data
     * @return true if the push was consumed
     */
    static public boolean processPush(Map<String, String> data) {
        // Without a factory, no push is ever consumed here.
        if (mActionFactory == null) return false;
        try {
            JSONObject action = PushService.getActionJSONObject(data);
            Action autoDownloadAction = mActionFactory.autoDownloadCreateAction(data, action);

            if (autoDownloadAction == null) {
                if (FLOG && FLOG) FLog.log(TAG, "processPush OK, NO Action");
                // Example: the last Action was queued 3 h ago, so the difference is 10,800,000 ms,
                // below the 28,800,000 ms window, and the plain message counts as consumed. If
                // nothing was ever stored, the default 0 makes the difference the full current
                // time.
                if(action == null && data.containsKey("message")) {
                    // if no action and simple message, we check if the last autodownload was
                    // processed within the last 8 hours, should be enough to consume all
                    // pushes that includes actions
                    long timestampMillis = App.getPreferences()
                            .getLong(PREF_LAST_ACTION_TIMESTAMP_MILLIS, 0);
                    long diffMillis = App.get().getTimestampMillis() - timestampMillis;

                    return diffMillis < consumeNewIssuePushesTimeMillis;
                }
                return false;
            }

            // When disabled, the Action is dropped rather than queued, but the caller still gets
            // the Action's consumedPush flag.
            if(isEnabled()) {
                if (FLOG) FLog.log(TAG, "processPush OK, Action=" + autoDownloadAction.getName()
                        + " push consumed=" + autoDownloadAction.consumedPush());
                init(autoDownloadAction);

                return autoDownloadAction.consumedPush();

            } else {
                return autoDownloadAction.consumedPush();
            }


        } catch (Throwable e) {
            if (FLOG) FLog.log(TAG, "processPush EX", e);
            return false;
        }
    }

    static public boolean isEnabled() {
        // Both are required: a factory and the stored flag, which defaults to false.
        return mActionFactory != null
                && App.getPreferences().getBoolean(PREF_IS_ENABLED, false);
    }

    /**
     * Defaults to false, which allows only networks other than MOBILE.
     */
    static public boolean isMobileNetworkAllowed() {
        return App.getPreferences().getBoolean(PREF_ALLOW_MOBILE_NETWORK, false);
    }

    /**
     * Return true if {@link #mActionFactory} has been set.
     */
    static public boolean enable() {
        // The preference is written even when no factory is set, so the service becomes enabled as
        // soon as a factory is set later. The return value reports whether that has already
        // happened.
        return App.editPreferences().putBoolean(PREF_IS_ENABLED, true).commit()
                && mActionFactory != null;
    }

    static public void disable() {
        // The flag is written before the intent is sent. onStartCommand then takes the
        // ACTION_DISABLE path, stops the foreground state and the periodic check, and calls
        // stopSelf.
        App.editPreferences().putBoolean(PREF_IS_ENABLED, false).commit();
        Intent intent = new Intent(App.get(), AutoDownloadService.class);
        intent.setAction(ACTION_DISABLE);
        App.get().startService(intent);
    }

    /**
     * Example: on MOBILE with mobile not allowed this is false; on MOBILE with mobile allowed it
     * is true; on NONE it is always false.
     */
    private boolean hasProperNetwork() {
        NetworkMonitor.NETWORK network = NetworkMonitor.get().getActiveNetwork();

        boolean mobileAllowed = isMobileNetworkAllowed();

        if (mobileAllowed) {
            return network != NetworkMonitor.NETWORK.NONE;
        } else {
            return network != NetworkMonitor.NETWORK.NONE
                    && network != NetworkMonitor.NETWORK.MOBILE;
        }
    }

    /**
     * Queues the given Action, stores the time of the last Action
     * and starts the service.
     *
     * @see Action#consumedPush
     */
    static public void init(Action request) {
        // The Action is queued and the timestamp written under the same lock, so processPush's
        // window always measures from the latest queued Action.
        synchronized (mActionQueue) {
            mActionQueue.offer(request);

            App.editPreferences()
                    .putLong(PREF_LAST_ACTION_TIMESTAMP_MILLIS,
                            App.get().getTimestampMillis())
                    .commit();
        }

        Intent intent = new Intent(App.get(), AutoDownloadService.class);
        intent.setAction(ACTION_INIT);
        intent.putExtra(EXTRA_REQ_TIMESTAMP, App.get().getTimestampMillis());

        // From API 26 the service is started as a foreground service; earlier versions use a plain
        // start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // if not the first call, the existing service will be updated
            App.get().startForegroundService(intent);
        } else {
            App.get().startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any event registration, so receivers registered later see the service as
        // alive.
        mIsCreated = true;
        if (FLOG) FLog.log(TAG, "onCreate on " + C.get.getAndroidHardwareNameForUA());
    }

    @Override
    public void onDestroy() {
        // Clearing the flag makes the event handlers here and in the runners return false, and so
        // unregister, on their next event.
        super.onDestroy();
        mIsCreated = false;
        releaseWakeLock();
        stopCyclicStopConditionsCheck();
        if (FLOG) FLog.log(TAG, "onDestroy");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Android passes a null intent when it restarts a sticky service. Such a start does not
        // run anything.
        if(intent == null || intent.getAction() == null) {
            if (FLOG) FLog.log(TAG, "onStartCommand(null): START_NOT_STICKY");
            return START_NOT_STICKY;
        }

        // Only ACTION_INIT with the service enabled goes on. ACTION_DISABLE stops the service, and
        // any other combination is ignored without stopping.
        if (!isEnabled()
                || !intent.getAction().equals(ACTION_INIT)) {
            final boolean stopService = intent.getAction().equals(ACTION_DISABLE);
            if(stopService) {
                stopForeground(true);
                stopCyclicStopConditionsCheck();
                stopSelf();
                if (FLOG) FLog.log(TAG, "onStartCommand( ACTION_DISABLE ): START_NOT_STICKY");
                return START_NOT_STICKY;

            } else {
                if (FLOG) FLog.log(TAG, "onStartCommand( enabled: " + isEnabled() + " Action: " + intent.getAction() + " ): START_NOT_STICKY");
                return START_NOT_STICKY;
            }
        }

        // this is ACTION_INIT, set WakeLock
        requestWakeLock();
        // Only the size is read under the lock. The queue itself is drained later, in uiEvent,
        // after "evAppInitDone".
        int actionsInRequestQSize;
        synchronized (mActionQueue) {
            actionsInRequestQSize = mActionQueue.size();
        }
        if (actionsInRequestQSize == 0) {
            if (FLOG) FLog.log(TAG, "onStartCommand(actionQueue.isEmpty): START_NOT_STICKY");
            return START_NOT_STICKY;
        }

        // A null PayLib instance is taken as a sign that the app is not yet set up.
        // mainActivityOnCreate(null) then runs first, and any failure is logged without stopping
        // the start.
        if (PayLib.get() == null) {
            // for faster processing,
            // we are creating app here, we call
            // mainActivityOnCreate
            // and then initApp
            try {
                App.get().mainActivityOnCreate(null);
            } catch (Throwable e) {
                if (FLOG) FLog.log(TAG, "onStartCommand: mainActivityOnCreate EX", e);
            }
        }

        Notification initNotification = createAutoDownloadInitializingNotification();
        if(initNotification != null) {
            // From API 34 the foreground start names the data-sync service type, and earlier
            // versions use the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(PushService.NOTIFICATION_ID, initNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            }
            else startForeground(PushService.NOTIFICATION_ID, initNotification);
        }

        if (hasProperNetwork()) {
            // Registered before initApp so the "evAppInitDone" event cannot be missed, then the
            // 30-second stop check is started.
            EV.register("evAppInitDone", this);
            App.get().initApp(true);
            startCyclicStopConditionsCheck();
            if (FLOG) FLog.log(TAG, "onStartCommand: hasProperNetwork and attempted to initApp");

        } else {
            // it takes some time to acquire proper network
            App.get().getP4PTaskExecutor().execute(new Runnable() {
                @Override public void run() {
                    if (FLOG) FLog.log(TAG, "onStartCommand -> Awaiting proper network...");

                    // Polls once per second for up to 30 tries, about 30 s, on the executor so
                    // that onStartCommand returns at once.
                    int tries = 30;
                    while (!hasProperNetwork() && tries > 0) {
                        tries--;
                        try { Thread.sleep(1000); } catch (Throwable e) {}
                    }

                    if(hasProperNetwork()) {
                        if (FLOG) FLog.log(TAG, "onStartCommand -> proper network acquired: " + NetworkMonitor.networkToString(NetworkMonitor.get().getActiveNetwork()));

                        EV.register("evAppInitDone", AutoDownloadService.this);
                        App.get().initApp(true);
                        startCyclicStopConditionsCheck();

                    } else {
                        if (FLOG) FLog.log(TAG, "onStartCommand -> No proper network: " + NetworkMonitor.networkToString(NetworkMonitor.get().getActiveNetwork()));
                        // The no-network notification and stopSelf are posted to the main thread.
                        // The foreground state is dropped first, from the worker thread.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        stopForeground(true);
                        handler.post(new Runnable() {
                            public void run() {
                                Notification noProperNetworkNotification = createAutoDownloadInitFailedNoProperNetworkNotification();
                                if (noProperNetworkNotification != null)
                                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(PushService.NOTIFICATION_ID, noProperNetworkNotification);
                                stopSelf();
                            }
                        });
                    }
                }
            });
        }

        if (FLOG) FLog.log(TAG, "onStartCommand( " + actionsInRequestQSize + " actions in queue ): START_STICKY");
        // Returned whenever the queue was not empty, whether the network was ready at once or is
        // being waited for.
        return START_STICKY;
    }

    protected void releaseWakeLock() {
        try {
            // If no ACTION_INIT ever ran, mWakeLock is null here and the resulting exception is
            // only logged.
            mWakeLock.release();
            if (FLOG) FLog.log(TAG, "releaseWakeLock OK: " + !mWakeLock.isHeld());
        } catch (Throwable e) {
            if (FLOG) FLog.log(TAG, "releaseWakeLock EX", e);
        }
    }

    protected void requestWakeLock() {
        try {
            mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoDownloadService");
            // Without reference counting, one release frees the lock however often it was
            // acquired. The 1,800,000 ms timeout also frees it on its own after 30 minutes.
            mWakeLock.setReferenceCounted(false);
            mWakeLock.acquire(1000 * 60 * 30); // 30min
            if (FLOG) FLog.log(TAG, "requestWakeLock OK: " + mWakeLock.isHeld());
        } catch (Throwable e) {
            if (FLOG) FLog.log(TAG, "requestWakeLock EX", e);
        }
    }

    /**
     * Synchronized on the service because it is called from the periodic check, from uiEvent and
     * from updateDownloadProgress. Returns true when it has shut the service down; an exception is
     * logged and also gives true.
     */
    private synchronized boolean runCheckForStopConditions() {
        try {
            final int actionQueueSize;
            synchronized (mActionQueue) { actionQueueSize = mActionQueue.size(); }

            final int currRunningActionsSize;
            synchronized (mCurrRunningActions) { currRunningActionsSize = mCurrRunningActions.size(); }

            boolean zipDirManagerIdle = ZipDlManager.isIdle();

            if (zipDirManagerIdle
                    && actionQueueSize == 0
                    && currRunningActionsSize == 0) {
                if (FLOG) FLog.log(TAG, "runCheckForStopConditions -> " +
                        "ZipDlManager.isIdle() && mActionQueue.isEmpty() && mCurrRunningActions.isEmpty()" +
                        " -> stopSelf()");

                // Stops only when ZipDlManager is idle, no Action is queued and none is running;
                // any one of these keeps the service alive until a later check.
                shutDown();
                return true;

            } else {
                if (FLOG) FLog.log(TAG, "runCheckForStopConditions ->" +
                        " ZipDlManager.isIdle(" + zipDirManagerIdle + ")" +
                        " && mActionQueue.isEmpty(" + actionQueueSize + ")" +
                        " && mCurrRunningActions.isEmpty(" + currRunningActionsSize + ") == false, NOT STOPPING..");
                return false;
            }

        } catch (Throwable e) {
            if (FLOG) FLog.log(TAG, "checkForStopOnEvent EX", e);
            return true;
        }
    }

    /** runs the queued Actions once the app has been initialized */
    @Override
    public boolean uiEvent(String event, Object from) {
        if (!mIsCreated) return false;
        if (FLOG) FLog.log(TAG, "uiEvent( " + event + " )");

        if (event.equals("evAppInitDone") && from != null) {
            AppState state = (AppState) from;

            synchronized (mActionQueue) {
                Iterator<Action> iterator = mActionQueue.iterator();

                while (iterator.hasNext()) {
                    Action pendingAction = iterator.next();
                    boolean executeOK = pendingAction.executeWithAppState(this, state);

                    if (executeOK) {
                        iterator.remove();
                        mCurrRunningActions.add(pendingAction);
                    }
                }

                // Once the queue is drained there is nothing left for a later init, so the service
                // stops listening for it.
                if (mActionQueue.isEmpty()) {
                    return false;
                }
            }

        } else if (event.equals("evZipDirReady")
                || event.equals("evZipDirDlError")) {
            // Download completion and error events each trigger an immediate stop check in
            // addition to the periodic one.
            runCheckForStopConditions();
        }

        return mIsCreated;
    }

    private Action getCurrRunningAction() {
        // Returns the running Action only when exactly one exists, and null when there are none or
        // several.
        if (mCurrRunningActions.isEmpty()) return null;
        else if (mCurrRunningActions.size() == 1) return mCurrRunningActions.iterator().next();
        else return null;
    }

    /**
     * stops the service
     */
    private void shutDown() {
        // Cleared first, so every registered receiver unregisters on its next event even before
        // onDestroy runs.
        mIsCreated = false;
        stopForeground(true);
        stopSelf();
    }

    // checks for stop conditions.
    private void startCyclicStopConditionsCheck() {
        // First check after 30 s, then every 30 s. Each call replaces the stored handle with a new
        // schedule.
        mCyclicStopConditionsCheckScheduledFuture =
                App.get().getP4PTaskExecutor().scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        runCheckForStopConditions();
                    }
                    // check every 30 sec
                }, 30, 30, TimeUnit.SECONDS);
    }

    private void stopCyclicStopConditionsCheck() {
        try {
            // cancel(true) interrupts a check that is running. If no check was ever scheduled, the
            // field is null and the exception is swallowed.
            mCyclicStopConditionsCheckScheduledFuture.cancel(true);
        } catch (Throwable e) {
        }
    }

    /**
     * @param action where progress is updated
     * @param progress -1 for not downloaded,
     *                 MAX_PROGRESS for successful download,
     *                 other for download progress
     * @return true if download process_finished
     */
    private boolean updateDownloadProgress(Action action, int[] progress) {
        if (FLOG) FLog.log(TAG, "updateDownloadProgres: " + action.getName()  + " " + Arrays.toString(progress));
        int progressSum = 0;
        int docDownloadErrCount = 0;

        for (int i = 0; i < progress.length; i++) {
            if (progress[i] < 0) {
                progressSum += MAX_PROGRESS;
                docDownloadErrCount++;
            } else {
                progressSum += progress[i];
            }
        }

        final int maxProgressSum = progress.length * MAX_PROGRESS;
        final boolean downloadProcFinished = progressSum == maxProgressSum;

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (downloadProcFinished) {
            // The Action is removed before the stop check, so a finished Action no longer keeps
            // the service alive. The finished notification is posted afterwards under the same id
            // as the initializing and progress notifications, and replaces them.
            mCurrRunningActions.remove(action);
            runCheckForStopConditions();

            boolean downloadedAllDocs = docDownloadErrCount == 0;
            Notification finishedNotification =
                    createAutoDownloadFinishedNotification(action, downloadedAllDocs);
            if (finishedNotification != null)
                notificationManager.notify(PushService.NOTIFICATION_ID, finishedNotification);
            return true;

        } else {
            Notification progressNotification =
                    createAutoDownloadProgressNotification(action, progressSum, maxProgressSum);
            if (progressNotification != null)
                notificationManager.notify(PushService.NOTIFICATION_ID, progressNotification);
            return false;
        }
    }


    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    /* * * * * * * * * * * NOTIFICATION CREATION / UTILS * * * * * * * */
    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    protected Notification createAutoDownloadProgressNotification(Action action, int progressSum, int MAX_PROGRESS) {
        NotificationCompat.Builder notificationBuilder =
                action.prepareAutoDownloadProgressNotification();
        if(notificationBuilder != null) {
            notificationBuilder.setChannelId(getAutoDownloadDefaultAppNotificationChannelId());
            notificationBuilder.setProgress(MAX_PROGRESS, progressSum, false);

            return notificationBuilder.build();
        } else return null;
    }
    protected Notification createAutoDownloadFinishedNotification(Action action, boolean downloadedAllDocs) {
        NotificationCompat.Builder notificationBuilder =
                action.prepareAutoDownloadFinishedNotification(downloadedAllDocs);
        if(notificationBuilder != null) {
            notificationBuilder.setChannelId(getAutoDownloadDefaultAppNotificationChannelId());
            // A zero maximum removes the progress bar, and auto-cancel lets the user dismiss the
            // notification by tapping it.
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setAutoCancel(true);
            return notificationBuilder.build();
        } else return null;
    }
    protected Notification createAutoDownloadInitializingNotification() {
        // The factory is used without a null check. onStartCommand reaches this only after
        // isEnabled(), which requires a factory.
        NotificationCompat.Builder notificationBuilder = mActionFactory.autoDownloadPrepareAutoDownloadInitNotification();
        if(notificationBuilder != null) {
            notificationBuilder.setChannelId(getAutoDownloadDefaultAppNotificationChannelId());
            // Shown as indeterminate, since no document progress exists yet while the app
            // initializes.
            notificationBuilder.setProgress(MAX_PROGRESS, 0, true);
            return notificationBuilder.build();

        } else return null;
    }
    protected Notification createAutoDownloadInitFailedNoProperNetworkNotification() {
        NotificationCompat.Builder builder = mActionFactory
                .autoDownloadPrepareAutoDownloadInitFailedNoProperNetworkNotification();
        if (builder != null) {
            builder.setChannelId(getAutoDownloadDefaultAppNotificationChannelId());
            builder.setProgress(0, 0, false);
            return builder.build();
        } else return null;
    }

    /**
     * Returns the id of the auto download notification channel, creating the channel on first use.
     * The importance is taken from {@link ActionFactory#autoDownloadNotificationImportance}.
     */
    public String getAutoDownloadDefaultAppNotificationChannelId() {
        // On API 26 and above the channel is built on first use and then cached. IMPORTANCE_HIGH
        // is used when no factory is set. Below API 26 a fixed id is returned, since channels do
        // not exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mChannel != null) return mChannel.getId();
            // else

            CharSequence name = App.get().getString(com.obnomex.p4plib.R.string.autoDownloadNotificationChannelName);
            String description = App.get().getString(com.obnomex.p4plib.R.string.autoDownloadNotificationChannelDescription);

            String CHANNEL_ID = "auto_download_channel_01";

            int importance = (mActionFactory != null)
                    ? mActionFactory.autoDownloadNotificationImportance()
                    : NotificationManager.IMPORTANCE_HIGH;

            mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(mChannel);

            return mChannel.getId();

        } else {
            return "miscellaneous";
        }
    }

    public static void setDefaultSettings(boolean enable, boolean allowMobileNetwork) {
        // Each key is written only when it is missing, so values already set by the user are never
        // overwritten.
        if (!App.getPreferences().contains(PREF_IS_ENABLED))
            App.editPreferences().putBoolean(PREF_IS_ENABLED, enable).commit();
        if (!App.getPreferences().contains(PREF_ALLOW_MOBILE_NETWORK))
            App.editPreferences().putBoolean(PREF_ALLOW_MOBILE_NETWORK, allowMobileNetwork).commit();
    }

    public static void setAllowMobileNetwork(boolean allow) {
        // Takes effect at the next hasProperNetwork() check, including during the 30-second wait
        // for a network.
        App.editPreferences().putBoolean(PREF_ALLOW_MOBILE_NETWORK, allow).commit();
    }
}
