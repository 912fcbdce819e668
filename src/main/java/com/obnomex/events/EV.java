/*
 * Static front end for an app-wide bus of named events, passed through to the EvQueue singleton.
 * String constants name the events. post and postDelayed queue an event with an optional payload,
 * postMultiProcess wraps the event in an Intent, and register subscribes an EvReceiver to one
 * name. Failures are logged under tag "EV" instead of being thrown.
 */
package com.obnomex.events;

import android.content.Intent;
import android.util.Log;

public class EV {

    /**
     * The string values, not the field names, are what post and register match on, so changing a
     * value splits senders from receivers.
     */
    public static final String APP_INIT_DONE = "evAppInitDone";
    public static final String UI_NIGHT_MODE_CHANGE = "uiNightModeChange";

    public static final String SSOID_CHANGED = "evSsoIdChanged";
    public static final String APPID_CHANGED = "evAppIdChanged";

    public static final String P4P_DATA_SOURCE_REQUEST_DONE = "evP4PDataSourceLoaded";

    public static final String CLOUD_INITIALIZED = "evCloudManagerInitialized";
    public static final String CLOUD_SYNC = "evCloudManagerSync";
    public static final String CLOUD_BOOKMARKS_UPDATED = "evBookmarksUpdated";
    public static final String CLOUD_FILE_READY = "evCloudManagerFileReady";

    public static final String PURCHASE_SUCCESS = "evPayLibPurchaseSuccess";
    public static final String PURCHASE_FAILED = "evPayLibPurchaseFailed";
    public static final String PAYLIB_INIT_FAILED = "evPayLibInitFailed";

    public static final String ZIPDIR_REMOVED = "evZipDirRemoved";
    public static final String ZIPDIR_READY = "evZipDirReady";
    public static final String ZIPDIR_DOWNLOAD_ERROR = "evZipDirDlError";

    public static final String SSO_STATE_CHANGED = "evSsoStateChanged";
    public static final String DOC_ACCESS_UPDATED = "evDocAccessUpdated";

    public static final String CLOUD_ERROR = "evCloudManagerError";

    public static final String APP_FIRST_START_ON_THIS_DEVICE = "evAppFirstStartOnThisDevice";

    public static final String PUSH_STATE_UPDATED = "evPushStateUpdated";
    public static final String PUSH_STATE_SAVED = "evPushStateSaved";
    public static final String PUSH_STATE_SAVE_FAILED = "evPushStateSaveFailed";

    public static final String ARCHIV_DELETE_TASK_DONE = "evArchivDeleteTaskDone";
    public static final String OLD_ISSUES_AUTO_DELETE_TASK_DONE = "evOldIssuesAutoDeleteTaskDone";

    public static void post(String event, Object data) {
        try {
            // A delay of 0L is used, so this follows the same EvQueue call as postDelayed.
            EvQueue.get().post(event, data, 0L);
        } catch (Throwable e) {
            // Throwable is caught, so Errors are swallowed and logged too.
            Log.e("EV", "EV.post(..) error!", e);
        }
    }

    public static void postDelayed(String event, Object data, long delayMillis) {
        try {
            EvQueue.get().post(event, data, delayMillis);
        } catch (Throwable e) {
            Log.e("EV", "EV.post(..) error!", e);
        }
    }

    /**
     * The payload is only a String because it travels as an Intent extra. A null payload leaves
     * the data extra out entirely.
     */
    public static void postMultiProcess(String event, String data) {
        try {

            Intent intent = new Intent();
            intent.setAction("com.obnomex.events.EVENT_RECEIVER");
            intent.putExtra("broadcast_event_name_key", event);
            if(data != null) {
                intent.putExtra("broadcast_event_data_key", data);
            }

            EvQueue.get().postMultiProcess(intent);

        } catch (Throwable e) {
            // The log message reads "EV.post(..)" here as well.
            Log.e("EV", "EV.post(..) error!", e);
        }
    }

    public static void register(String event, EvReceiver evReceiver) {
        try {
            // Only Exception is caught here, so Errors still propagate to the caller, unlike the
            // post methods.
            EvQueue.get().register(event, evReceiver);
        } catch (Exception e) {
            Log.e("EV", "EV.register(..) Exception!", e);
        }
    }

}
