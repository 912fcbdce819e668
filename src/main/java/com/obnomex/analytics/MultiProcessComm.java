/*
 * Delivers a named action with optional string data to every live instance in the app's processes,
 * the sending process included. It does this with an app-internal broadcast that each instance
 * registers for when it is constructed. Each receiver passes the action to its callbacks in
 * registration order until one reports it handled.
 */
package com.obnomex.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends actions (name + string data) to all processes of the app as a broadcast; each process,
 * the sending one included, hands them to its callbacks on the UI thread.
 */
public class MultiProcessComm extends BroadcastReceiver {

    public interface Callback {
        /**
         * @return true if the action was handled
         */
        boolean processAction(String action, String data);
    }

    private static final String EXTRA_ACTION = "multiProcessCommAction";
    private static final String EXTRA_DATA = "multiProcessCommData";

    protected final Context mContext;
    protected final String mBroadcastAction;
    protected final CopyOnWriteArrayList<Callback> mCallbacks = new CopyOnWriteArrayList<>();

    public MultiProcessComm(P4PLifeTracker tracker) {
        mContext = tracker.mInitParams.mApp;
        mBroadcastAction = mContext.getPackageName() + ".analytics.MULTI_PROCESS_COMM";
        // The receiver is not exported, and sent intents are pinned to this package, so only this
        // app's own broadcasts reach it.
        ContextCompat.registerReceiver(mContext, this, new IntentFilter(mBroadcastAction),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void addCallback(Callback callback) {
        // addIfAbsent keeps a callback registered only once, compared by equals. The copy-on-write
        // list lets callbacks be added while onReceive iterates.
        mCallbacks.addIfAbsent(callback);
    }

    public void registerCallback(Callback callback) {
        addCallback(callback);
    }

    public void sendAction(String action, String data) {
        Intent intent = new Intent(mBroadcastAction);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_ACTION, action);
        // Null data is left out of the intent, and the receiver then reads null.
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra(EXTRA_ACTION);
        if (action == null) return;
        String data = intent.getStringExtra(EXTRA_DATA);
        for (Callback callback : mCallbacks) {
            // A callback that throws counts as not handled, and the next callback is tried.
            try {
                if (callback.processAction(action, data)) {
                    return;
                }
            } catch (Throwable ignore) {
            }
        }
    }
}
