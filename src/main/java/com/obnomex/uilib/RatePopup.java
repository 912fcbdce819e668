/*
 * Decides when to ask the user to rate the app, using static in-memory state backed by a private
 * SharedPreferences store. init runs once and loads which version code was already handled, the
 * version of the last purchase, the purchase count and the time before which the popup is held
 * back. onSuccessfulPurchase records purchases for the current version. onUserInteraction counts
 * interactions in this process and shows the popup once every threshold is met. The popup's
 * buttons open the store, postpone the popup, or mark the current version code as handled; a new
 * version code enables the popup again.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;
import com.obnomex.util.AppsUtil;

public class RatePopup {

    private static final String TAG = "rate";
    private static final String KEY_SP = "rpspstore";
    private static final String KEY_CONSUMED_VERSION_CODE = "consumedVC";
    private static final String KEY_TIME_TO_ALLOW = "timeToAllowMs";
    private static final String KEY_LAST_PURCHASE_VERSION_CODE = "lpvc";
    private static final String KEY_PURCHASE_COUNT_IN_VERSION_CODE = "pcinvc";
    /**
     * All state is static, so it is shared by every activity in the process.
     */
    private static boolean mInitialized;
    /**
     * Starts at Integer.MAX_VALUE, and mConsumedInThisVersion starts true, so nothing can fire
     * before init sets real values.
     */
    private static int mMinClicksInRun = Integer.MAX_VALUE;
    /**
     * Counted only in memory, so it restarts from zero in each process.
     */
    private static int mClicksInRun;
    private static long mTimeToAllowMillis;
    private static long mRateLaterIntervalMillis;
    private static boolean mPurchaseDoneInThisVersion;
    private static int mPurchaseCountInVersion;
    private static int mMinPurchasesInVersion;
    private static boolean mConsumedInThisVersion = true;

    static long getRateLaterIntervalMillis() {
        return mRateLaterIntervalMillis;
    }

    static void onLaterButton(Activity activity) {
        handleLaterBtn(activity);
    }

    static void onNeverButton(Activity activity) {
        handleNeverBtn(activity);
    }

    /**
     * Stores the current version code as handled and clears the postpone time; init then sees the
     * version as consumed until the version code changes.
     */
    private static void consumeForThisAppVersion(Activity activity) {
        mConsumedInThisVersion = true;
        setInt(activity, KEY_CONSUMED_VERSION_CODE, RatePopup.getAppVersionCode(activity));
        setLong(activity, KEY_TIME_TO_ALLOW, 0);
    }

    static void onRateButton(Activity activity) {
        handleRateBtn(activity);
    }

    private static void fireRatePopup(final Activity activity) {
        // The dialog is built on the UI thread; runOnUiThread runs it at once if the caller is
        // already on that thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                String rpt = activity.getString(R.string.ratePopupTitle);
                final String appName = activity.getString(R.string.app_name);
                // The title is set only when the title string is non-empty, and it is formatted
                // with the app name as its argument.
                if(rpt.length() > 0) {
                    builder.setTitle(String.format(rpt, appName));
                }

                builder.setMessage(R.string.ratePopupMsg);

                builder.setPositiveButton(R.string.ratePopupRate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        RatePopup.onRateButton(activity);
                    }
                });

                // The Later button appears only when init was given a positive postpone interval.
                if (RatePopup.getRateLaterIntervalMillis() > 0) {
                    builder.setNeutralButton(R.string.ratePopupLater, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            RatePopup.onLaterButton(activity);
                        }
                    });
                }

                builder.setNegativeButton(R.string.ratePopupNever, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        RatePopup.onNeverButton(activity);
                    }
                });

                // Not cancelable, so the dialog closes only through one of its buttons.
                builder.setCancelable(false);
                final AlertDialog dlg = builder.create();
                dlg.show();
            }
        });
    }

    /**
     * Returns 0 when the package info cannot be read.
     */
    public static int getAppVersionCode(Context context) {
        int appVersionCode = 0;
        try {
            android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionCode = info.versionCode;
        } catch (Throwable t) {
        }
        return appVersionCode;
    }

    private static int getInt(Context context, String key, int defaultVal) {
        return context.getSharedPreferences(KEY_SP,
            Context.MODE_PRIVATE).getInt(key, defaultVal);
    }

    private static long getLong(Context context, String key, long defaultVal) {
        return context.getSharedPreferences(KEY_SP,
                Context.MODE_PRIVATE).getLong(key, defaultVal);
    }

    /**
     * Example: interval 86,400,000 ms pressed at time T blocks the popup until after T +
     * 86,400,000, both in memory and in the store.
     */
    private static void handleLaterBtn(Activity activity) {
        //postpone
        setLong(activity, KEY_TIME_TO_ALLOW, mTimeToAllowMillis = System.currentTimeMillis() + mRateLaterIntervalMillis);
    }

    private static void handleNeverBtn(Activity activity) {
        consumeForThisAppVersion(activity);
    }

    /**
     * The version is consumed only after startActivity returns; if building the link or starting
     * the activity throws, nothing is stored and the popup can appear again.
     */
    private static void handleRateBtn(Activity activity) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppsUtil.getStoreLink(App.get().AMAZON_KINDLE(), activity.getPackageName())));
            activity.startActivity(i);
            consumeForThisAppVersion(activity);
        } catch (Throwable t) {
        }
    }

    public static void init(Activity activity, int minClicksToTriggerPopup, long timeAllowedMillisWhenUserCancels) {
        init(activity, minClicksToTriggerPopup, timeAllowedMillisWhenUserCancels, 1);
    }

    /**
     * Ignored before init. The count is read from the store and incremented, so purchases add up
     * across runs within the same version.
     */
    public static void onSuccessfulPurchase(Activity activity) {
        if (!mInitialized) {
            return;
        }
        setInt(activity, KEY_LAST_PURCHASE_VERSION_CODE, RatePopup.getAppVersionCode(activity));
        mPurchaseDoneInThisVersion = true;
        mPurchaseCountInVersion = RatePopup.getInt(activity, KEY_PURCHASE_COUNT_IN_VERSION_CODE, 0) + 1;
        setInt(activity, KEY_PURCHASE_COUNT_IN_VERSION_CODE, mPurchaseCountInVersion);
    }

    /**
     * Example: init(activity, 5, interval, 2) needs two purchases in this version and then shows
     * the popup from the fifth counted interaction on, as long as the current time is past the
     * postpone time. Interactions that fail the earlier checks are not counted.
     */
    public static void onUserInteraction(Activity activity) {
        if (!mInitialized || mConsumedInThisVersion || !mPurchaseDoneInThisVersion) {
            return;
        }
        if(mPurchaseCountInVersion < mMinPurchasesInVersion) {
            return;
        }
        ++mClicksInRun;

        Log.i(TAG, "onUserInteractionCount=" + mClicksInRun);
        if(mClicksInRun < mMinClicksInRun) {
            return;
        }
        if(System.currentTimeMillis() > mTimeToAllowMillis) {
            fireRatePopup(activity);
        }
    }

    private static void setInt(Context context, String key, int val) {
        // Mode 0 is MODE_PRIVATE; commit writes synchronously on the calling thread.
        SharedPreferences sp = context.getSharedPreferences(KEY_SP, 0);
        SharedPreferences.Editor e = sp.edit();
        e.putInt(key, val);
        e.commit();
    }

    private static void setLong(Context context, String key, long val) {
        SharedPreferences sp = context.getSharedPreferences(KEY_SP, 0);
        SharedPreferences.Editor e = sp.edit();
        e.putLong(key, val);
        e.commit();
    }

    /**
     * Only the first call takes effect; later calls return at once, even with different arguments.
     */
    public static void init(Activity activity, int minClicksToTriggerPopup, long timeAllowedMillisWhenUserCancels, int minPurchasesInVersionRequiredToTriggerPopup) {
        if (mInitialized) {
            return;
        }

        // A value below 1 is raised to 1, so at least one counted interaction is needed.
        mMinClicksInRun = minClicksToTriggerPopup < 1 ? 1 : minClicksToTriggerPopup; //set at least to 1
        mRateLaterIntervalMillis = timeAllowedMillisWhenUserCancels;
        mMinPurchasesInVersion = minPurchasesInVersionRequiredToTriggerPopup;

        final int currVersionCode = getAppVersionCode(activity);
        final int consumedVersionCode = getInt(activity, KEY_CONSUMED_VERSION_CODE, -1);
        final int lastPurchaseVersionCode = getInt(activity, KEY_LAST_PURCHASE_VERSION_CODE, -1);
        // The field keeps the stored count even when the store is reset below; onUserInteraction
        // still returns early in that case, because no purchase was made in this version.
        mPurchaseCountInVersion = getInt(activity, KEY_PURCHASE_COUNT_IN_VERSION_CODE, 0);

        mConsumedInThisVersion = (currVersionCode == consumedVersionCode);
        // A minimum of 0 purchases counts as a purchase already made, so the purchase requirement
        // is dropped.
        mPurchaseDoneInThisVersion = (currVersionCode == lastPurchaseVersionCode) || RatePopup.mMinPurchasesInVersion == 0;

        // A purchase recorded under another version code no longer counts, so the stored count
        // starts again from zero.
        if(!mPurchaseDoneInThisVersion) {
            setInt(activity, KEY_PURCHASE_COUNT_IN_VERSION_CODE, 0);
        }
        mTimeToAllowMillis = getLong(activity, KEY_TIME_TO_ALLOW, 0);
        mInitialized = true;
    }
}
