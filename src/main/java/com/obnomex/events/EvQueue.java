package com.obnomex.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.obnomex.p4p.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The event queue behind EV: receivers register per event name, posted events are delivered
 * on the UI thread to every receiver registered for the name at delivery time. A receiver
 * returning false from uiEvent(..) is unregistered from that event.
 * Multi process events go out as a broadcast to all processes of the app and are posted
 * as normal events in each of them (also in the sending one).
 */
public class EvQueue {

    private static final String TAG = "EvQueue";

    private static final String MULTI_PROCESS_ACTION = "com.obnomex.events.EVENT_RECEIVER";
    private static final String MULTI_PROCESS_EVENT_NAME_KEY = "broadcast_event_name_key";
    private static final String MULTI_PROCESS_EVENT_DATA_KEY = "broadcast_event_data_key";

    private static EvQueue smInstance;

    private final Handler mHandler;
    private final HashMap<String, List<EvReceiver>> mReceivers = new HashMap<>();

    private Context mBroadcastContext;
    private final BroadcastReceiver mMultiProcessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getStringExtra(MULTI_PROCESS_EVENT_NAME_KEY);
            if (event != null) {
                // Multi process data arrives as a String extra and is posted without delay.
                post(event, intent.getStringExtra(MULTI_PROCESS_EVENT_DATA_KEY), 0L);
            }
        }
    };

    /**
     * Called on every get, because App.get() may not have had a context on an earlier call. A
     * repeated call with the same context returns early.
     */
    public static synchronized EvQueue get() {
        if (smInstance == null) {
            smInstance = new EvQueue();
        }
        smInstance.registerMultiProcessReceiver(App.get());
        return smInstance;
    }

    protected EvQueue() {
        // Main looper: delivery is always on the UI thread, from whichever thread posts.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /** listens for the multi process events of the app, once per application context */
    private void registerMultiProcessReceiver(Context context) {
        if (context == null) return;
        // The application context is used, so the registration doesn't depend on an activity and
        // happens once.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (appContext == mBroadcastContext) return;
        // Not exported: broadcasts from other apps are not received.
        ContextCompat.registerReceiver(appContext, mMultiProcessReceiver,
                new IntentFilter(MULTI_PROCESS_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        mBroadcastContext = appContext;
    }

    public void register(String event, EvReceiver receiver) {
        if (event == null || receiver == null) return;
        synchronized (mReceivers) {
            List<EvReceiver> list = mReceivers.get(event);
            if (list == null) {
                list = new ArrayList<>();
                mReceivers.put(event, list);
            }
            // A repeated registration is ignored, so a receiver gets each event once.
            if (!list.contains(receiver)) {
                list.add(receiver);
            }
        }
    }

    protected void unregister(String event, EvReceiver receiver) {
        synchronized (mReceivers) {
            List<EvReceiver> list = mReceivers.get(event);
            if (list != null) {
                list.remove(receiver);
                // Empty lists are removed, so deliver returns at once for events without
                // receivers.
                if (list.isEmpty()) {
                    mReceivers.remove(event);
                }
            }
        }
    }

    public void post(final String event, final Object data, long delayMillis) {
        if (event == null) return;
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                deliver(event, data);
            }
        };
        // With a delay of 0 or less, delivery is still queued and never runs inside post itself.
        if (delayMillis > 0) {
            mHandler.postDelayed(delivery, delayMillis);
        } else {
            mHandler.post(delivery);
        }
    }

    /** sends the intent (built by EV.postMultiProcess) to all processes of this app */
    public void postMultiProcess(Intent intent) {
        Context context = mBroadcastContext;
        // No multi process event can be sent before get() has registered an application context.
        if (context == null) {
            throw new IllegalStateException("no application context for multi process events");
        }
        // Restricting the broadcast to the own package keeps it to this app's processes.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    protected void deliver(String event, Object data) {
        List<EvReceiver> receivers;
        synchronized (mReceivers) {
            List<EvReceiver> list = mReceivers.get(event);
            if (list == null) return;
            // The copy lets receivers register or unregister during delivery, and the lock is not
            // held while they run. Receivers added meanwhile only get later posts.
            receivers = new ArrayList<>(list);
        }
        for (EvReceiver receiver : receivers) {
            boolean keepRegistered;
            try {
                keepRegistered = receiver.uiEvent(event, data);
            } catch (Throwable t) {
                Log.e(TAG, "uiEvent(" + event + ") error!", t);
                // A receiver that throws stays registered.
                keepRegistered = true;
            }
            if (!keepRegistered) {
                // This removes it from this event only; other registrations remain.
                unregister(event, receiver);
            }
        }
    }
}
