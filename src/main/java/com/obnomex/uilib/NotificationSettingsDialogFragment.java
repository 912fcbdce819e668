/*
 * Shows a prompt, on Android 8.0 (API 26) and later, that asks the user to turn on this app's
 * notifications. Its buttons open the system notification settings for this package, dismiss the
 * prompt for good, or postpone it. Choices persist in a private SharedPreferences file. The
 * negative button sets a shown flag, the neutral button stores a remind timestamp, and
 * setNotificationChannelCreated records that a default channel exists. The conditional entry point
 * shows the dialog only when that channel flag is set, the shown flag is not, notifications are
 * off, and the remind period has passed or was never started; the unconditional entry point checks
 * only the API level.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;

import java.util.Objects;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class NotificationSettingsDialogFragment extends DialogFragment {

    /** Constants *****************************************************************************************************/

    public static final String TAG = NotificationSettingsDialogFragment.class.getSimpleName();

    /**
     * When true, shouldShow skips every early return and its final expression becomes true, so the
     * dialog shows on each conditional call.
     */
    private static final boolean TEST_MODE = false;
    private static final boolean DEBUG_MODE = false;

    /**
     * One file is read and written both by instances and by the static
     * setNotificationChannelCreated, so they always see the same flags.
     */
    private static final String SP_NAME = "sp_store_push_permission_dialog_store";
    private static final String SP_PARAM_WAS_SHOWN = "sp_param_was_shown";
    private static final String SP_PARAM_REMIND_TS = "sp_param_remind_ts";
    private static final String SP_PARAM_IS_DEFAULT_CHANNEL_CREATED = "sp_param_is_default_channel_created";

    /**
     * Returned by getRemindTS when no timestamp was saved; timestamps stored by the neutral button
     * are current epoch milliseconds, which are positive.
     */
    private static final long REMIND_NOT_SET = -1;
    private static final int DEFAULT_REMIND_TIME = 7; // days

    /** Static variables *********************************************************************************************/

    private static NotificationSettingsDialogFragment sInstance = null;
    /**
     * Process-wide and not persisted, so a value from setRemindTime lasts until the process
     * restarts and then falls back to 7.
     */
    private static int sRemindTime = DEFAULT_REMIND_TIME;

    /** Instance **************************************************************************************************/

    private final NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(App.get());
    /**
     * Obtained through App.get() at construction, so it is usable before the fragment is attached
     * to an activity.
     */
    private final SharedPreferences mSharedPreferences = App.get().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

    /** Lifecycle *****************************************************************************************************/

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
            .setTitle(R.string.notificationPolicyDialogTitle)
            .setMessage(R.string.notificationPolicyDialogMessage)
            .setPositiveButton(R.string.notificationPolicyDialogBtnPositive, new DialogInterface.OnClickListener() {
                @RequiresApi(api = Build.VERSION_CODES.O)
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The annotation does not stop calls on older devices, so this runtime check
                    // guards the API 26 settings action.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        goToNotificationSettings();
                    }
                }
            })
            .setNegativeButton(R.string.notificationPolicyDialogBtnNegative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // After this, shouldShow returns false on every later conditional call,
                    // because nothing here clears the flag.
                    mSharedPreferences.edit().putBoolean(SP_PARAM_WAS_SHOWN, true).apply();
                }
            })
            .setNeutralButton(R.string.notificationPolicyDialogBtnRemind, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Saves the current epoch milliseconds; with the default of 7, the next
                    // conditional show waits until 7 whole days have elapsed.
                    saveRemindTS(new Date().getTime());
                }
            })
            .create();
    }

    /** Methods *****************************************************************************************************/

    private Long getRemindTS() {
        return mSharedPreferences.getLong(SP_PARAM_REMIND_TS, REMIND_NOT_SET);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void goToNotificationSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If the fragment is detached, requireNonNull throws; the catch below absorbs that and
            // any failure to start the activity, so the click just closes the dialog.
            startActivity(intent.putExtra(Settings.EXTRA_APP_PACKAGE, Objects.requireNonNull(getActivity()).getPackageName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveRemindTS(long ts) {
        mSharedPreferences.edit().putLong(SP_PARAM_REMIND_TS, ts).apply();
    }

    public static void setNotificationChannelCreated() {
        SharedPreferences sharedPreferences = App.get().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(SP_PARAM_IS_DEFAULT_CHANNEL_CREATED, true).apply();
    }

    /**
     * Any int is accepted; 0 or a negative value makes shouldRemind return true as soon as a
     * timestamp exists.
     */
    public static void setRemindTime(int days) {
        sRemindTime = days;
    }

    private boolean shouldRemind() {
        log("shouldRemind()");

        // Remind if no remind timestamp was stored yet
        if (getRemindTS() == REMIND_NOT_SET) {
            return true;
        }

        log("remind period set to = " + sRemindTime + "[days]");

        Date currentDate = new Date();
        log("current date = " + currentDate);
        Date remindDate = new Date(getRemindTS());
        log("remind date = " + remindDate);

        long diff = currentDate.getTime() - remindDate.getTime();
        // The absolute value makes a stored time later than now count as elapsed time too.
        diff = Math.abs(diff);
        // Conversion truncates: a gap of 6.9 days gives 6, which is below the default 7, so no
        // reminder; 7.0 days gives 7, so the dialog shows.
        long daysFrom = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

        boolean result = daysFrom >= sRemindTime;
        log("result = " + result);

        return result;
    }

    private boolean shouldShow() {
        // Only once
        boolean wasShown = mSharedPreferences.getBoolean(SP_PARAM_WAS_SHOWN, false);
        if (wasShown && !TEST_MODE) {
            return false;
        }

        // Skip if default channel not created
        boolean isDefaultChannelCreated = mSharedPreferences.getBoolean(SP_PARAM_IS_DEFAULT_CHANNEL_CREATED, false);
        if (!isDefaultChannelCreated && !TEST_MODE) {
            return false;
        }

        // Skip if notifications already enabled
        if (mNotificationManager.areNotificationsEnabled() && !TEST_MODE) {
            return false;
        }

        // Verify remind period
        return shouldRemind() || TEST_MODE;
    }

    public static void showNotificationSettingsDialog(@NonNull FragmentManager fragmentManager) {
        // Each call builds a fresh fragment and replaces the previous reference in sInstance.
        sInstance = new NotificationSettingsDialogFragment();
        sInstance.showDialog(fragmentManager);
    }

    public static void showNotificationSettingsDialogIfNecessary(@NonNull FragmentManager fragmentManager) {
        sInstance = new NotificationSettingsDialogFragment();
        sInstance.showDialogIfNecessary(fragmentManager);
    }

    public void showDialog(@NonNull FragmentManager fragmentManager) {
        // Below API 26 the call returns silently, since the settings action used by the positive
        // button needs API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // TAG doubles as the fragment tag, so the FragmentManager can look the dialog up by it.
        show(fragmentManager, TAG);
    }

    public void showDialogIfNecessary(@NonNull FragmentManager fragmentManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (shouldShow()) {
                show(fragmentManager, TAG);
            }
        }
    }

    private void log(final String msg) {
        if (DEBUG_MODE) {
            Log.d(TAG, msg);
        }
    }

}
