/*
 * Queues background requests to the life API and runs them on a shared scheduled executor, and
 * through SwitchesState reads and changes the server-side channel switches. Requests enter through
 * addToQueue, which throttles flushes to one per two seconds. QueueFlush takes out the whole
 * queue, hands each runnable request to a RequestRunner and pushes the rest back. RequestRunner
 * requeues a failed request while it has trials left. The evAppInitDone event triggers a flush, so
 * requests held back before initialization get another chance. A single instance is created lazily
 * through get.
 */
package com.obnomex.p4p.life;

import android.app.Activity;
import android.content.Intent;
import android.os.BaseBundle;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class P4PLife implements EvReceiver {

    protected Deque<P4PLifeRequest> mReqQueue;
    /**
     * Returns the current queue. When reset is true it installs an empty one under the same lock,
     * so a flush owns the returned deque while new requests go to the fresh one.
     */
    private synchronized Deque<P4PLifeRequest> getQueue(boolean reset) {
        Deque<P4PLifeRequest> ret = mReqQueue;
        if(reset){
            mReqQueue = new ArrayDeque<P4PLifeRequest>();
        }
        return ret;
    }

    protected ScheduledExecutorService mExecutor;
    private static P4PLife mSingleton;

    protected SwitchesState mCurrSS = null;
    protected long mLastQueueFlush = 0;

    public static final int MIN_QUEUE_FLUSH_INTERVAL_MILLIS = 2000;
    /**
     * Track ids already queued by this instance, kept only in memory. Repeated delivery of the
     * same push-open intent therefore queues just one confirmation.
     */
    protected HashSet<String> mProcessedPushOpenTrackIds = new HashSet();

    protected P4PLife() {
        mExecutor = App.getP4PReportingTaskExecutor();
        mReqQueue = new ArrayDeque<P4PLifeRequest>();
        EV.register("evAppInitDone", this);
    }

    /**
     * push adds at the head and QueueFlush polls from the head, so the most recently added request
     * is tried first.
     */
    protected synchronized void addToQueue(P4PLifeRequest req) {
        mReqQueue.push(req);

        long now = App.get().getTimestampMillis();
        // A gap of more than 2000 ms since the last flush starts a flush right away.
        if (now - mLastQueueFlush > MIN_QUEUE_FLUSH_INTERVAL_MILLIS) {
            mLastQueueFlush = now;
            QueueFlush qf = new QueueFlush();
            mExecutor.execute(qf);
        }
        else if (mLastQueueFlush <= now) {
            // schedule a flush once the minimal interval has passed
            mLastQueueFlush += MIN_QUEUE_FLUSH_INTERVAL_MILLIS;
            mExecutor.schedule(new QueueFlush(), mLastQueueFlush - now, TimeUnit.MILLISECONDS);
        }

    }

    /**
     * Creating the instance registers it for evAppInitDone, so the instance only receives that
     * event if it exists before the event fires.
     */
    public static P4PLife get() {
        if (mSingleton == null) {
            mSingleton = new P4PLife();
        }
        return mSingleton;
    }

    /**
     * Returns null instead of throwing when the app state or main JSON is unavailable.
     */
    public String getApiBaseUrl() {
        try {
            return  App.get().getState().getMainJSON().getP4PLifeApiUrl();
        }
        catch (Throwable t){
            return null;
        }
    }

    public String getInAppMessagesConfirmUrl() {
        return getApiBaseUrl() + "/msg/inappmsg/confirm";
    }

    public String getInAppMessagesUrl() {
        return getApiBaseUrl() + "/msg/inappmsg/get";
    }

    /**
     * Starts a GET for the current switches and shows a blocking progress dialog. The listener is
     * notified later from SwitchesState.uiEvent. If starting fails, the listener gets one update
     * through requestFailed with no server response, so commOk is false.
     */
    public void getSwitchesState(SwitchesStateListener l, ProgressDialogProvider pdp) {
        if (l == null || pdp == null) {
            throw new IllegalArgumentException("Must provide both interfaces properly implemented!");
        }
        mCurrSS = new SwitchesState(l, pdp);
        try {
            mCurrSS.loadCurrentState();
            pdp.showBlockingProgressDialog();
        }
        catch (Throwable t) {
            mCurrSS.requestFailed();
            mCurrSS = null;
        }
    }

    /**
     * Parses the "acction" extra as a JSON object and queues one DirectPushOpenTrack per new
     * trackId. Returns true whenever that extra parses, even without a trackId. Returns false for
     * a missing intent, extras or extra, or for invalid JSON.
     */
    public boolean processPushOpen(Activity act, Intent intent) {
        if (intent == null) {
            return false;
        }

        try {
            BaseBundle bb = intent.getExtras();
            if (bb == null) {
                return false;
            }

            String acct = bb.getString("acction");
            if (acct == null) {
                return false;
            }

            JSONObject json = new JSONObject(acct);
            String trackId = json.optString("trackId", null);
            if (trackId != null) {
                if (!mProcessedPushOpenTrackIds.contains(trackId)) {
                    mProcessedPushOpenTrackIds.add(trackId);
                    addToQueue(new DirectPushOpenTrack(trackId));
                }
            }

            return true;
        }
        catch (Throwable t) {
            return false;
        }

    }

    @Override
    public boolean uiEvent(String evName, Object data) {
        // App init completion forces an immediate flush that skips the throttling in addToQueue,
        // so requests that failed canExecute before init are tried again.
        if (evName.equals("evAppInitDone")) {
            QueueFlush qf = new QueueFlush();
            mExecutor.execute(qf);
            return true;
        }

        return false;
    }

    // takes the whole queue out as first step, then executes each request
    // or puts it back into the queue
    protected class QueueFlush implements Runnable {

        @Override
        public void run() {
            try {
                // take the queue out of memory
                Deque<P4PLifeRequest> dql = getQueue(true);

                // ...and keep flushing it
                P4PLifeRequest p41r = dql.isEmpty() ? null : dql.pollFirst();
                // Requests pushed back go into the fresh queue, not into dql. The loop therefore
                // ends once dql is drained instead of cycling on the same request.
                while (p41r != null) {
                    // check if it can be executed
                    if (p41r.canExecute()) {
                        // cool - execute it
                        RequestRunner rr = new RequestRunner(p41r);
                        // Each request runs as a separate task on the same executor, so a slow
                        // request does not hold up the rest of this flush.
                        mExecutor.execute(rr);
                    }
                    else {
                        // no - get back to queue, flushed again with the next request or evAppInitDone
                        synchronized (P4PLife.this) { mReqQueue.push(p41r); }
                    }

                    // resume queue, if any
                    p41r = dql.isEmpty() ? null : dql.pollFirst();
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
            }

        }
    }

    /**
     * Runs one request. A false result with trials left goes back through addToQueue and so waits
     * for a throttled flush.
     */
    protected class RequestRunner implements Runnable {

        P4PLifeRequest request;

        RequestRunner(P4PLifeRequest rqst) {
            request = rqst;
        }

        @Override
        public void run() {
            try {
                boolean done = request.execute();
                if (done) {
                    // request executed; nothing to do here anymore
                }
                else if (request.hasExecutionTrialsLeft()) {
                    // not executed, so get back to queue
                    addToQueue(request);
                }
                else {
                    // not executed, but trials over - nothing to do here anymore
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public static interface SwitchesStateListener{
        void p4pLifeSwitchesStateUpdate(SwitchesState currSwitches);
    }

    /**
     * Holds the last server reply about notification channels and the pending changes to send. The
     * listener and progress provider are weak references, so completion events are ignored once
     * either has been garbage collected.
     */
    public static class SwitchesState implements EvReceiver {

        public static final int UNDEFINED = -1;
        public static final int OFF = 0;
        public static final int ON = 1;

        private static final String SWITCH_ID_INAPP = "inapp";

        protected WeakReference<SwitchesStateListener> mListener;
        protected JSONObject mServerResponse;
        protected JSONObject mRequestedStateChanges;
        protected volatile P4PHttp.Request mGetStateRequest;
        protected volatile P4PHttp.Request mSetStateRequest;
        protected WeakReference<ProgressDialogProvider> mProgressProvider;
        protected SimpleDateFormat mSdf = null;

        protected SwitchesState(SwitchesStateListener l, ProgressDialogProvider pdp) {
            mListener = new WeakReference<SwitchesStateListener>(l);
            mProgressProvider = new WeakReference<ProgressDialogProvider>(pdp);

            // After registration, uiEvent receives every async HTTP completion and filters them by
            // request identity.
            EV.register("P4PHttp_asyncReqDone", this);

            mRequestedStateChanges = new JSONObject();
        }

        /**
         * Judges the request that finished last. After a save the POST's response is checked,
         * otherwise the GET's, because uiEvent clears the other field on each completion.
         */
        public boolean commOk() {
            if (mServerResponse == null) {
                return false;
            }

            if (mSetStateRequest != null) {
                return mSetStateRequest.getLastResponse() != null && mSetStateRequest.getLastResponse().success();
            }
            else {
                return mGetStateRequest != null && mGetStateRequest.getLastResponse() != null && mGetStateRequest.getLastResponse().success();
            }
        }

        public String getApplicationId() {
            if (mServerResponse == null) {
                return null;
            }

            return mServerResponse.optString("application_id");
        }

        public String getErrorMsg() {
            if (mServerResponse == null) {
                return null;
            }

            return mServerResponse.optString("error", null);
        }

        public boolean statusOk() {
            if (!commOk()) {
                return false;
            }

            // A missing status defaults to "error", so only an explicit OK in any letter case
            // counts.
            String status = mServerResponse.optString("status", "error");
            return status.equalsIgnoreCase("OK");
        }

        public Date getCurrentDate() {
            if (mServerResponse == null) {
                return null;
            }

            try {
                if (mSdf == null) {
                    // The formatter is created once and reused. A missing currentDate parses as an
                    // empty string, which throws and yields null.
                    mSdf = new SimpleDateFormat("dd.MM.yyyy");
                }
                return mSdf.parse(mServerResponse.optString("currentDate"));
            }
            catch (ParseException e) {
                return null;
            }
        }

        public void loadCurrentState() {
            String udid = App.get().p4pInstanceParams().getUDID();
            String url = P4PLife.get().getApiBaseUrl() + "/channels?udid=" + udid;

            // The request runs asynchronously. Its completion arrives as the P4PHttp_asyncReqDone
            // event, with this request object as the data.
            mGetStateRequest = App.get().p4pHttp().p4pGET(url).processResponseAsString().build();
            mGetStateRequest.execAsync();
        }

        public int getState_INAPP() {
            if (mServerResponse == null) {
                return UNDEFINED;
            }

            // Yields ON (1) or OFF (0), or UNDEFINED (-1) when there is no reply or no inapp key.
            return mServerResponse.optInt(SWITCH_ID_INAPP, UNDEFINED);
        }

        /**
         * Only records the wanted value; nothing is sent until saveState. Returns this so calls
         * can be chained.
         */
        public SwitchesState setState_INAPP(boolean on) {
            try {
                mRequestedStateChanges.put(SWITCH_ID_INAPP, on ? ON : OFF);
                return this;
            }
            catch (JSONException e) {
                e.printStackTrace();
                return this;
            }
        }

        public void saveState(SwitchesStateListener l, ProgressDialogProvider pdp) {
            if (l == null || pdp == null) {
                throw new IllegalArgumentException("Must provide both interfaces properly implemented!");
            }

            String udid = App.get().p4pInstanceParams().getUDID();
            String appId = C.get.getApplicationId();

            // Holds the JSON text of all recorded changes, for example {"inapp":1} after
            // setState_INAPP(true).
            String channels = mRequestedStateChanges.toString();
            String url = P4PLife.get().getApiBaseUrl() + "/channels";

            Map<String, String> postParams = new HashMap();
            postParams.put("udid", udid);
            postParams.put("application_id", appId);
            postParams.put("channels", channels);

            // Replaces the weak references so the completion of this save goes to this caller.
            mListener = new WeakReference<SwitchesStateListener>(l);
            mProgressProvider = new WeakReference<ProgressDialogProvider>(pdp);

            mSetStateRequest = App.get().p4pHttp().p4pPOST(url).postParams(postParams).processResponseAsString().build();
            mSetStateRequest.execAsync();

            pdp.showBlockingProgressDialog();
        }

        /**
         * Success and failure call the same callback. The listener tells them apart through commOk
         * and statusOk.
         */
        protected void requestSuccess() {
            SwitchesStateListener ssl = mListener.get();
            if (ssl != null) {
                ssl.p4pLifeSwitchesStateUpdate(this);
            }
        }

        protected void requestFailed() {
            SwitchesStateListener ssl = mListener.get();
            if (ssl != null) {
                ssl.p4pLifeSwitchesStateUpdate(this);
            }
        }

        @Override
        public boolean uiEvent(String evName, Object data) {
            // Without a live listener and progress provider the event is ignored and false is
            // returned.
            boolean ret = mListener.get() != null && mProgressProvider.get() != null;
            ProgressDialogProvider pdp = mProgressProvider.get();

            // Clearing the set request makes commOk judge this GET.
            if (ret && data == mGetStateRequest) {
                mSetStateRequest = null;
                if (pdp != null) {
                    pdp.hideBlockingProgressDialog();
                }

                P4PHttp.Response resp = mGetStateRequest.getLastResponse();
                if (resp.success()) {
                    try {
                        // A body that is not a JSON object falls through to requestFailed, and
                        // mServerResponse keeps its earlier value.
                        mServerResponse = new JSONObject(resp.getContentStr());
                        requestSuccess();
                        return ret;
                    }
                    catch (Throwable t) {
                    }
                }

                requestFailed();
            }
            else if (ret && data == mSetStateRequest) {
                // Clearing the get request makes commOk judge this POST.
                mGetStateRequest = null;
                if (pdp != null) {
                    pdp.hideBlockingProgressDialog();
                }

                P4PHttp.Response resp = mSetStateRequest.getLastResponse();
                if (resp.success()) {
                    try {
                        mServerResponse = new JSONObject(resp.getContentStr());
                        requestSuccess();
                        return ret;
                    }
                    catch (Throwable t) {
                    }
                }

                requestFailed();
            }

            return ret;
        }
    }

}
