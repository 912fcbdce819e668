/*
 * Collects analytics events on Android, keeps them in a queue and posts them in batches to a URL
 * that comes from a remote configuration. A caller builds an Initializer, sets options and calls
 * init(), which fills in defaults and creates the single shared tracker. From then on, trackEvent
 * builds a JSON event. The main process adds it to the queue directly, and other processes forward
 * it through MultiProcessComm. All sends run on one scheduled single-thread executor that spaces
 * requests by the configured minimum interval. Queue contents can be written and read through a
 * pair of XOR streams that share an evolving 8-byte key.
 */
package com.obnomex.analytics;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import com.obnomex.BuildTypeSettings;
import com.obnomex.p4p.P4PConsts;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Created only through Initializer.init(). As a MultiProcessComm callback it receives events
 * forwarded from secondary processes. As a TrackingManager entity it clears the queue when
 * tracking is switched off and starts a session when it is switched on.
 */
public class P4PLifeTracker implements MultiProcessComm.Callback,



        TrackingManager.TrackingEntity {

    public final static String DBG_TAG = P4PLifeTracker.class.getSimpleName();


    public static final String TRACKED_SESSION_START_EVENT = "session_start";
    public static final String TRACKED_SESSION_END_EVENT = "session_end";
    public static final String ACTION_SEND_EVENT_MULTI_PROCESS = "sendEventMultiprocess";

    public final static String SYS_CONSTANT = "Android";
    public final static String LIB_VERSION = "android-1";

    public final static String HTTP_UA_HEADER = "User-Agent";
    public final static String HTTP_CONTENT_TYPE_HEADER = "Content-Type";
    public final static String HTTP_LAST_MODIFIED = "Last-Modified";

    /**
     * Must not exceed the length of EVENT_FIELDS_PARAMS, because trackEvent indexes that array by
     * parameter position.
     */
    public static final int MAX_PARAM_NUMBER = 11;

    /**
     * These timeouts are read only when getHttpClient first builds the client, so changing them
     * afterwards has no effect on the cached client.
     */
    public static int HTTP_CONNECTION_TIMEOUT_MILLIS = 60 * 1000;
    public static int HTTP_READ_CONNECTION_TIMEOUT_MILLIS = 60 * 1000;
    public static int HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS = 60 * 1000;

    public static int MAX_EVENT_QUEUE_SIZE = 1000;
    public static int UP_TO_DATE_MAX_CONFIG_AGE_SECONDS = 4 * 60 * 60;
    public static int VALID_MAX_CONFIG_AGE_SECONDS = 24 * 60 * 60;

    /**
     * Codes returned by getNetworkType and stored as a decimal string under the "n" field of each
     * event.
     */
    public static final int TRACKED_NETWORK_TYPE_NONE = 0;
    public static final int TRACKED_NETWORK_TYPE_OTHER = 1;
    public static final int TRACKED_NETWORK_TYPE_MOBILE = 2;
    public static final int TRACKED_NETWORK_TYPE_WIFI = 3;


    /**
     * Config
     **/
    public static final int MIN_INACTIVE_TIME_FOR_SESSION_END = 10;

    /**
     * JSON Constants
     **/
    private static final String EVENT_FIELD_CATEGORY = "c";
    private static final String EVENT_FIELD_TIMESTAMP = "t";
    private static final String EVENT_FIELD_NETWORK = "n";

    /**
     * Positional keys: the parameter at index i of trackEvent is stored under
     * EVENT_FIELDS_PARAMS[i].
     */
    private static final String[] EVENT_FIELDS_PARAMS = new String[]{"p1", "p2", "p3", "p4", "p5", "p6", "p7", "p8", "p9", "p10", "p11"};


    public final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Replaced on every initWithInitializer call; it stays null until Initializer.init() has run.
     */
    protected static P4PLifeTracker mInstance;


    protected OkHttpClient mHttpClient;
    protected Initializer mInitParams = null;


    protected SessionTracker mSessionTracker;
    protected EventQueue mEventQueue;
    protected RemoteConfig mConfig;
    protected ScheduledExecutorService mExecutor;

    /**
     * Seconds since the epoch of the last send attempt. It starts at 0, so the first flush sees a
     * huge elapsed time and is never deferred.
     */
    protected long mLastSendAttemptTimestamptSeconds;

    protected MultiProcessComm mMultiProcessComm;

    /**
     * Live map handed to the data provider before each send; its non-null values are stringified
     * into the "cp" form field.
     */
    protected Map<String, Object> mCustomParams = new HashMap<String, Object>();


    public static P4PLifeTracker get() {
        return mInstance;
    }

    public static Initializer initializer(Application application, AppInstanceDataProvider dataProvider, boolean isForProduction) {
        return new Initializer(application, dataProvider, isForProduction);
    }

    /**
     * The device counts as a tester when a marker file named after the package exists in the app's
     * external files directory. Any exception, including an uninitialized tracker, yields false.
     */
    public static boolean isOnTesterDevice() {
        try {
            File f = new File(mInstance.mInitParams.mApp.getExternalFilesDir(null), "is_p4plife_tester_" + mInstance.mInitParams.mApp.getPackageName());
            return f.exists();
        } catch (Throwable t) {

        }
        return false;
    }

    /**
     * Lazily builds the OkHttp client once and caches it. It is called only from sendEventsImpl,
     * which runs on the single executor thread.
     */
    OkHttpClient getHttpClient() {
        if (mHttpClient != null)
            return mHttpClient;
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

        BuildTypeSettings.addNetworkInterceptor(builder);

        mHttpClient = builder.build();
        return mHttpClient;
    }


    /*************************************************************************************************
     * Event Queue stuff
     *************************************************************************************************/

    byte[] getObfuscationKey() {
        // Both stream factories copy this same starting key, so a file written with
        // openEncryptingOutputStream reads back correctly only through openDecryptingInputStream.
        byte[] key = new byte[8];
        int ii = 0;
        key[ii++] = 0x01;
        key[ii++] = 0x02;
        key[ii++] = 0x03;
        key[ii++] = 0x04;
        key[ii++] = 0x05;
        key[ii++] = 0x06;
        key[ii++] = 0x07;
        key[ii++] = 0x08;

        return key;
    }

    /**
     * Wraps the file in a stream that XORs each byte with a rolling key copy private to this
     * stream. Bytes must be read in order from the file start, because the key state depends on
     * every earlier block.
     */
    InputStream openDecryptingInputStream(final File file) throws FileNotFoundException {
        final byte[] key = getObfuscationKey();
        final FileInputStream fileInputStream = new FileInputStream(file);
        final BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
        final byte[] byteBuffer = new byte[key.length];
        System.arraycopy(key, 0, byteBuffer, 0, key.length);
        return new InputStream() {

            @Override
            public int read() throws IOException {
                int b = bufferedInputStream.read();
                if (b < 0) {
                    return b;
                }
                int ii = index;

                // With a key byte of 0x10 and a stored byte of 0x51, this gives 0x41. The mask
                // keeps the result in 0..255 so it is never mistaken for end of stream.
                int result = (b ^ byteBuffer[ii]) & 0xFF;


                // After every 8 bytes the whole key is XORed with the last raw file byte b. The
                // writer does the same with the byte it wrote, so both sides stay in step.
                if (++index >= byteBuffer.length) {
                    index = 0;
                    for (int i = 0; i < byteBuffer.length; i++) {
                        byteBuffer[i] = (byte) ((byteBuffer[i] ^ b) & 0xFF);
                    }
                }

                return result;
            }

            @Override
            public void close() throws IOException {
                fileInputStream.close();
            }

            int index = 0;
        };
    }

    /**
     * Creates the file if needed and returns a stream that XORs each written byte with a rolling
     * key copy. Opening the file truncates any earlier contents.
     */
    OutputStream openEncryptingOutputStream(final File file) throws IOException {
        final byte[] key = getObfuscationKey();
        if (!file.exists()) {
            file.createNewFile();
        }
        file.canWrite();
        final FileOutputStream fileOutputStream = new FileOutputStream(file);
        final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
        final byte[] byteBuffer = new byte[key.length];
        System.arraycopy(key, 0, byteBuffer, 0, key.length);
        return new OutputStream() {

            @Override
            public void write(int oneByte) throws IOException {
                int ii = index;


                // The resulting byte b is what reaches the file, and it is also what drives the
                // key update below, matching the reader's use of the raw byte.
                int b = (oneByte ^ byteBuffer[ii]) & 0xFF;


                bufferedOutputStream.write(b);

                // Updating the key only on 8-byte boundaries means a partial last block leaves the
                // key unchanged, which the reader handles the same way.
                if (++index >= byteBuffer.length) {
                    index = 0;
                    for (int i = 0; i < byteBuffer.length; i++) {
                        byteBuffer[i] = (byte) ((byteBuffer[i] ^ b) & 0xFF);
                    }
                }

            }

            @Override
            public void flush() throws IOException {
                bufferedOutputStream.flush();
            }

            // Buffered bytes are flushed before the underlying file stream is closed, so the final
            // partial buffer is not lost.
            @Override
            public void close() throws IOException {
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
                fileOutputStream.close();
            }

            int index = 0;
        };
    }

    /**
     * Runs only while tracking is on and the remote config is valid and usable. It queues
     * sendEventsImpl on the executor, either immediately or after the rest of the minimum request
     * interval.
     */
    public void flushEvents(boolean force) {
        if (TrackingManager.get().trackingIsOFF())
            return;
        if (mConfig == null || !mConfig.isValid() || !mConfig.isUsable()) {
            return;
        }

        // For example, with a 60-second minimum interval and the last attempt 20 seconds ago, dt
        // is 20 and deferredTime is 40, so a non-forced send is scheduled 40 seconds from now.
        long dt = getTimestamp() - getLastSendAttemptTime();
        long deferredTime = mConfig.getMinRequestIntervalSeconds() - dt;

        // force skips the wait. sendEventsImpl checks the interval again when it runs, because
        // another attempt may have happened in the meantime.
        if (!force && deferredTime > 0) {
            mExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    sendEventsImpl(force);
                }
            }, deferredTime, TimeUnit.SECONDS);
            return;
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sendEventsImpl(force);
            }
        });
    }

    /*************************************************************************************************
     * Misc public methods
     *************************************************************************************************/

    public final Map<String, Object> getCustomParams() {
        return mCustomParams;
    }

    /**
     * Concatenates mobile country and network codes as plain integers. For example, mcc 310 and
     * mnc 260 give "310260"; leading zeros of the network code are not kept.
     */
    public String getDeviceCarrierInfo() {
        Resources res = mInitParams.mApp.getResources();
        Configuration config = res.getConfiguration();
        return Integer.toString(config.mcc) + Integer.toString(config.mnc);
    }

    public String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Returns "1" or "0", the string form sent as the "push" form field.
     */
    public String getDeviceLvlNotificationsEnabled() {
        NotificationManagerCompat man = NotificationManagerCompat.from(mInitParams.mApp);
        return man.areNotificationsEnabled() ? "1" : "0";
    }

    /**
     * Converts first-install time from milliseconds to seconds. It returns -1 on any failure, and
     * sendEventsImpl then omits install_date.
     */
    public long getInstallDate() {
        try {
            return mInitParams.mApp.getPackageManager().getPackageInfo(mInitParams.mApp.getPackageName(), 0).firstInstallTime / 1000;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Synchronized with setSendAttemptTime because flushEvents may read the value on a caller
     * thread while the executor thread writes it.
     */
    protected synchronized long getLastSendAttemptTime() {
        return mLastSendAttemptTimestamptSeconds;
    }

    /**
     * Any exception, such as a missing network-state permission, is logged and reported as
     * TRACKED_NETWORK_TYPE_NONE.
     */
    @SuppressLint("MissingPermission")
    public int getNetworkType() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) mInitParams.mApp.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();

            // A connection that is neither mobile nor Wi-Fi, such as Ethernet, maps to OTHER. A
            // disconnected or absent network maps to NONE.
            if (isConnected) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    return TRACKED_NETWORK_TYPE_MOBILE;
                else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    return TRACKED_NETWORK_TYPE_WIFI;
                return TRACKED_NETWORK_TYPE_OTHER;
            }
            return TRACKED_NETWORK_TYPE_NONE;

        } catch (Throwable t) {
            log("getNetworkType", t);
        }
        return TRACKED_NETWORK_TYPE_NONE;
    }

    public long getTimestamp() {
        return System.currentTimeMillis() / 1000L;
    }

    public void log(String message) {
        if (mInitParams != null && mInitParams.mDbgEnabled)
            Log.i(DBG_TAG, message);
    }

    public void log(String message, Throwable t) {
        if (mInitParams != null && mInitParams.mDbgEnabled)
            Log.e(DBG_TAG, message, t);
    }

    @Override
    public void onTrackingSwitchOFF() {
        try {
            mEventQueue.clearEvents();
        } catch (Throwable ignore) {

        }
    }

    @Override
    public void onTrackingSwitchON() {
        try {
            mSessionTracker.startSession();
        } catch (Throwable ignore) {
        }
    }

    @Override
    public boolean processAction(String action, String data) {
        if (action.equals(ACTION_SEND_EVENT_MULTI_PROCESS)) {
            if (mInitParams.mIsMainProcess) {
                try {
                    JSONObject evData = new JSONObject(data);
                    mEventQueue.addEvent(evData);
                    flushEvents(false);
                } catch (Throwable t) {

                }
            }
            return true;
        }
        return false;
    }

    public final void trackEvent(String category) {
        // The cast passes a null array rather than an array holding one null, so the varargs
        // overload sees no parameters at all.
        trackEvent(category, (Object[]) null);
    }

    /**
     * Events are dropped while tracking is off or before init. Each event gets a timestamp in
     * seconds, its category and the network code, all as strings, plus up to 11 positional
     * parameters.
     */
    public void trackEvent(String eventCategory, Object... params) {
        if (TrackingManager.get().trackingIsOFF())
            return;
        if (mInitParams == null) {
            log("NOT INITIALIZED -> dropping event: " + eventCategory);
            return;
        }
        // This check sits outside the try block, so the exception reaches the caller, unlike the
        // failures inside the try, which are only logged.
        if (params != null && params.length > MAX_PARAM_NUMBER) {
            throw new IllegalArgumentException("MAX_PARAM_NUMBER exceeded ( " + params.length + " )");
        }
        try {
            JSONObject evData = new JSONObject();
            evData.put(EVENT_FIELD_TIMESTAMP, Long.toString(getTimestamp()));
            evData.put(EVENT_FIELD_CATEGORY, eventCategory);
            evData.put(EVENT_FIELD_NETWORK, Integer.toString(getNetworkType()));
            // Null parameters are skipped but keep their position. For example, trackEvent("x",
            // "a", null, 5) stores p1="a" and p3="5", with no p2.
            if (params != null) {
                for (int ii = 0; ii < params.length; ii++) {
                    Object param = params[ii];
                    if (param != null)
                        evData.put(EVENT_FIELDS_PARAMS[ii], param.toString());
                }
            }
            log("trackEvent: " +evData);

            sendEvent(evData);
        } catch (Throwable t) {
            log("trackEvent", t);
        }
    }

    /**
     * The main process queues the event and asks for a non-forced flush. Other processes send the
     * JSON text to the main process, where processAction rebuilds and queues it.
     */
    protected void sendEvent(JSONObject event) {
        if (mInitParams.mIsMainProcess) {
            if (TrackingManager.get().trackingIsOFF())
                return;
            mEventQueue.addEvent(event);
            flushEvents(false);
        } else {
            mMultiProcessComm.sendAction(ACTION_SEND_EVENT_MULTI_PROCESS, event.toString());
        }
    }

    /*************************************************************************************************
     * Internal methods
     *************************************************************************************************/

    protected P4PLifeTracker() {

    }

    /**
     * Does one batch upload on the executor thread. It posts device and app fields, custom params
     * and a batch of queued events as a form, then marks the batch done or not from the server's
     * JSON "status".
     */
    protected void sendEventsImpl(boolean force) {
        if (TrackingManager.get().trackingIsOFF())
            return;
        if (mConfig == null || !mConfig.isValid() || !mConfig.isUsable()) {
            return;
        }
        try {

            // The interval check is repeated here, so a deferred task that fires while another
            // attempt has just run returns without sending.
            long dt = getTimestamp() - getLastSendAttemptTime();
            long deferredTime = mConfig.getMinRequestIntervalSeconds() - dt;
            if (!force && deferredTime > 0) {
                log("sendEventsImpl needs to wait " + deferredTime + " seconds..");
                return;
            }
            String userId = mInitParams.mDataProvider.getUDID();

            // The data provider may refresh mCustomParams just before each send; those values are
            // then copied into "cp" below.
            mInitParams.mDataProvider.setupP4PLifeTrackingCustomParams(mCustomParams);

            log("sendEventsImpl( force=" + force + " ) attempt to send..");
            // The attempt time is recorded before the request, so failed or empty attempts also
            // count toward the minimum interval.
            setSendAttemptTime();

            // Every path that reaches this call, including the empty case, the normal response and
            // any exception, ends in a finishBatch call.
            JSONArray events = mEventQueue.getBatch(mConfig.getMaxEventsPerRequest());
            // An empty batch still calls finishBatch(false) to close the batch opened by getBatch,
            // and sends no request.
            if (events.length() == 0) {
                log(" -> nothing to send..");
                mEventQueue.finishBatch(false);
                return;
            }

            OkHttpClient client = getHttpClient();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(mConfig.getUrl());
            if (mInitParams.mCustomUserAgent != null)
                requestBuilder.header(HTTP_UA_HEADER, mInitParams.mCustomUserAgent);
            FormBody.Builder form = new FormBody.Builder();

            form.add("udid", userId);
            form.add("application_id", mInitParams.mApplicationId);
            form.add("pkg", mInitParams.mApplicationBundle);
            form.add("libv", LIB_VERSION);
            form.add("os", Build.VERSION.RELEASE);
            form.add("sys", SYS_CONSTANT);
            form.add("app", mInitParams.mApplicationVersion);
            form.add("dev", mInitParams.mDevice);
            form.add("lang", getDeviceLanguage());
            form.add("car", getDeviceCarrierInfo());
            form.add("time", Long.toString(getTimestamp()));
            form.add("push", getDeviceLvlNotificationsEnabled());

            // getInstallDate returns -1 on failure, and in that case the field is left out of the
            // form.
            long installDate = getInstallDate();
            if (installDate > -1)
                form.add("install_date", Long.toString(installDate));


            // Only non-null custom values are included, each converted with toString(), and the
            // "tester" flag is added on marked devices.
            JSONObject customData = new JSONObject();
            for (String k : mCustomParams.keySet()) {
                Object v = mCustomParams.get(k);
                if (v != null)
                    customData.put(k, v.toString());
            }

            if (isOnTesterDevice())
                customData.put("tester", "1");
            else
                customData.remove("tester");

            form.add("cp", customData.toString());
            form.add("ev", events.toString());
            Request request = requestBuilder.post(form.build()).build();
            Response response = client.newCall(request).execute();

            int responseCode = response.code();
            Date d = response.headers().getDate(HTTP_LAST_MODIFIED);
            String s = response.body().string();

            // A response body that is not JSON throws here, and the catch block then reports the
            // batch as not sent.
            JSONObject result = new JSONObject(s);
            String statusStr = result.optString("status", "error");

            // Any status other than "ok", ignoring case, including a missing status that defaults
            // to "error", counts as a failure.
            boolean success = statusStr.equalsIgnoreCase("ok");

            mEventQueue.finishBatch(success);

            // On success another non-forced flush is requested. Since the attempt time was just
            // set, the next batch goes out after the minimum interval, so the queue drains one
            // batch per interval.
            if (success) {
                flushEvents(false);
            }
        } catch (Throwable t) {
            log("sendEventsImpl", t);

            // Failure leaves the batch's events to the queue's finishBatch(false) handling, so
            // they are not counted as delivered.
            mEventQueue.finishBatch(false);
        }
    }

    protected synchronized void setSendAttemptTime() {
        mLastSendAttemptTimestamptSeconds = getTimestamp();
    }


    /**
     * Called from Initializer.init(). Calling it again replaces the shared instance with a new one
     * and a new executor.
     */
    protected static void initWithInitializer(Initializer initializer) {
        mInstance = new P4PLifeTracker(initializer);
    }

    /**
     * The executor and the multi-process channel are set up before the session tracker, queue and
     * config, which all receive this tracker.
     */
    protected P4PLifeTracker(Initializer initializer) {
        mInitParams = initializer;

        // A single thread means sends never overlap, so the lazy HTTP client and the batch
        // handling see one caller at a time.
        mExecutor = Executors.newSingleThreadScheduledExecutor();

        mMultiProcessComm = new MultiProcessComm(this);
        mMultiProcessComm.addCallback(this);

        mSessionTracker = new SessionTracker(this);
        mEventQueue = new EventQueue(this);
        mConfig = new RemoteConfig(this);

        // Registration comes last, so switch callbacks only reach a fully built tracker.
        TrackingManager.get().registerTrackingEntity(this);
    }


    /**
     * Initializer
     **/
    public static class Initializer {
        protected Application mApp;
        protected boolean mDbgEnabled = false;
        protected boolean mDone = false;
        protected boolean mProductionMode;


        protected String mApplicationId = null;
        protected String mApplicationBundle = null;
        protected String mApplicationVersion = null;
        protected String mDevice = null;


        protected String mHardwareStr = null;
        protected String mCustomUserAgent;

        protected String mConfigUrl;
        protected AppInstanceDataProvider mDataProvider;
        protected boolean mIsMainProcess = true;
        protected File mQueueFile;
        protected File mCfgFile;

        /**
         * Initializes TrackingManager if needed, because the tracker calls TrackingManager.get()
         * on every event. Staging mode uses queue and config file names with a "-sta" suffix,
         * keeping them apart from production data.
         */
        protected Initializer(Application app, AppInstanceDataProvider dataProvider, boolean isProdMode) {
            mApp = app;
            if (TrackingManager.get() == null) {
                TrackingManager.init(mApp);
            }
            mDataProvider = dataProvider;
            if (!isProdMode) {
                mQueueFile = new File(app.getFilesDir(), "p4plife-sta.anq");
                mCfgFile = new File(app.getFilesDir(), "p4plife-sta.anc");
            } else {
                mQueueFile = new File(app.getFilesDir(), "p4plife.anq");
                mCfgFile = new File(app.getFilesDir(), "p4plife.anc");
            }
            mCustomUserAgent = null;
            mProductionMode = isProdMode;
        }

        /**
         * Builds and caches "MANUFACTURER;MODEL;WxH;dpi". For example, a screen of 1080x2400 px at
         * density 2.75 and 440 dpi gives "…;393x873;440".
         */
        public String getDeviceType() {
            if (mHardwareStr == null) {
                int[] displaySizeDp = getDisplaySizeDp();
                mHardwareStr = Build.MANUFACTURER + ";" + Build.MODEL + ";" + displaySizeDp[0] + "x" + displaySizeDp[1] + ";" + displaySizeDp[2];
            }
            return mHardwareStr;
        }

        /**
         * @return int array of {shorter side, longer side, densityDpi}; sides in dp
         */
        public int[] getDisplaySizeDp() {
            // Stays all zeros if any display call fails, so the device string would then end in
            // "0x0;0".
            int[] result = new int[3];
            try {
                WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();

                DisplayMetrics displayMetrics = new DisplayMetrics();
                display.getMetrics(displayMetrics);

                // The real metrics overwrite the ones read just before and cover the full screen,
                // including system bars.
                display.getRealMetrics(displayMetrics);
                float density = mApp.getResources().getDisplayMetrics().density;

                // Pixels are divided by the app's density and rounded, so 1080 px at 2.75 becomes
                // 393 dp.
                int height = Math.round(displayMetrics.heightPixels / density);
                int width = Math.round(displayMetrics.widthPixels / density);

                if (width > height) {
                    result[0] = height;
                    result[1] = width;
                } else {
                    result[0] = width;
                    result[1] = height;
                }
                result[2] = displayMetrics.densityDpi;
            } catch (Throwable t) {

            }
            return result;
        }

        public void init() {
            // Runs at most once per Initializer. It fills in any unset identifiers, version and
            // device string, then creates the shared tracker.
            if (mDone)
                return;
            mDone = true;

            // P4PConsts.get must exist before the base tracking URL is read from it.
            if (P4PConsts.get == null)
                P4PConsts.create();

            if (mProductionMode) {
                mConfigUrl = P4PConsts.get.PROD_P4PLIFE_TRACKING_MAIN_URL;
            } else {
                mConfigUrl = P4PConsts.get.STA_P4PLIFE_TRACKING_MAIN_URL;
            }


            if (mApplicationBundle == null)
                mApplicationBundle = mApp.getPackageName();
            if (mApplicationId == null)
                mApplicationId = mApp.getPackageName();

            // The config URL is the base URL followed by the application id and ".config.json",
            // for example base + "com.example.app.config.json".
            mConfigUrl += mApplicationId;

            mConfigUrl += ".config.json";

            // The version has the form "versionName(versionCode)", such as "1.2.3(45)". It keeps
            // "0.0.0(0)" if the package lookup fails.
            if (mApplicationVersion == null) {
                mApplicationVersion = "0.0.0(0)";
                try {
                    PackageInfo pInfo = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0);
                    mApplicationVersion = pInfo.versionName + "(" + pInfo.versionCode + ")";
                } catch (Throwable t) {

                }
            }

            if (mDevice == null) {
                mDevice = getDeviceType();
            }

            P4PLifeTracker.initWithInitializer(this);
        }

        /**
         * custom bundle identifier; if not set applications package name will be used
         *
         * @param bundle bundle identifier
         * @return initializer
         */
        public Initializer setApplicationBundle(String bundle) {
            // Each setter is ignored after init(), so options must be set before calling it.
            if (mDone)
                return this;
            mApplicationBundle = bundle;
            return this;
        }

        /**
         * custom application identifier; if not set applications package name will be used
         *
         * @param id identifier
         * @return initializer
         */
        public Initializer setApplicationId(String id) {
            if (mDone)
                return this;
            mApplicationId = id;
            return this;
        }

        public Initializer setCustomUserAgent(String customUserAgent) {
            if (mDone)
                return this;
            mCustomUserAgent = customUserAgent;
            return this;
        }

        /**
         * debugging is disabled by default
         *
         * @param enabledForDebugLogBuiild if set to true logs will be created
         * @return initializer
         */
        public Initializer setDbgEnabled(boolean enabledForDebugLogBuiild) {
            if (mDone)
                return this;
            mDbgEnabled = enabledForDebugLogBuiild;
            return this;
        }

        public Initializer setNotInMainProcess() {
            // Marks this process as secondary, so its events are forwarded to the main process
            // instead of being queued and sent here.
            if (mDone)
                return this;
            mIsMainProcess = false;
            return this;
        }
    }
}
