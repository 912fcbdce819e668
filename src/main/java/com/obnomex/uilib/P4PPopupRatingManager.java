/*
 * Counts how long the app stays in the foreground and, once a configurable threshold passes, leads
 * the user through a chain of rating dialogs, keeping all progress in a multi-process
 * SharedPreferences file. onApplicationResume (also reached through init) loads the thresholds,
 * resets the state when the version code grows, and starts a background thread. That thread adds
 * 5000 ms to the stored running time every five seconds and calls showRatingDialogIfNecessary.
 * When a threshold is crossed, the thread stops itself and the start dialog appears; its buttons
 * lead to the rating or cancel dialog, whose listeners set the flags that decide whether the
 * thread runs again. onApplicationPause must be called to stop counting; subclasses supply mail
 * feedback and may override trackEvent.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4plib.R;

public abstract class P4PPopupRatingManager
{
    protected static final boolean DEBUG = true;

    public static final String TAG = "P4PPopupRatingManager";

    /**
     * SP_RUNNING_TIME holds the foreground ms added up since the last reset; the three
     * SP_NEED_TO_* flags pick which threshold applies; SP_RATING_DISABLED records the user's
     * opt-out and SP_RATING_ACTIVE the remote switch.
     */
    private static final String SP_NAME = "spPopRatingManager";
    private static final String SP_APP_VERSION = "spAppVersion";
    private static final String SP_NEED_TO_SHOW = "spNeedToShow";
    private static final String SP_NEED_TO_REMIND = "spNeedToRemind";
    private static final String SP_NEED_TO_REMIND_AFTER_SKIP = "spNeedToRemindAfterSkip";
    private static final String SP_RATING_DISABLED = "spRatingDisabled";
    private static final String SP_RATING_ACTIVE = "spRatingActive";
    private static final String SP_RUNNING_TIME = "spTimeRunningStart";
    private static final String SP_SHOW_TIME = "spSowTime";
    private static final String SP_REMIND_TIME = "spRemindTime";
    private static final String SP_SKIP_TIME = "spSkipTime";

    public static String P4P_PARAM_DISABLED = "P4PRatingDisable";
    public static String P4P_PARAM_SHOW_THRESHOLD = "P4PRatingShow";
    public static String P4P_PARAM_SHOW_REMIND_THRESHOLD = "P4PRatingRemind";
    public static String P4P_PARAM_SHOW_SKIP_THRESHOLD = "P4PRatingSkip";

    protected static P4PPopupRatingManager mInstance;
    /**
     * Static and shared by every instance: the rating thread reads mAppIsRunning on each tick, and
     * mIsDialogActive keeps a second start dialog from being queued while one is up.
     */
    protected static boolean mAppIsRunning;
    protected static boolean mIsDialogActive;

    /**
     * Tick period, and also the exact amount added to the running time per tick, so the total
     * grows in 5000 ms steps rather than by measured wall-clock time.
     */
    private static final int RATING_THREAD_SLEEP_TIME = 5000;

    // all times in [ms]
    private static final int SHOW_THRESHOLD_DEFAULT = 10 * 60 * 1000;   // 10 min.

    /**
     * Thresholds in ms, compared against SP_RUNNING_TIME and overwritten by restoreManagerState
     * and the setters; with the default 600000 the check first passes on the 121st tick, since 121
     * × 5000 = 605000 > 600000.
     */
    private int SHOW_THRESHOLD = SHOW_THRESHOLD_DEFAULT;
    private int REMIND_THRESHOLD = SHOW_THRESHOLD_DEFAULT;
    private int SKIP_THRESHOLD = SHOW_THRESHOLD_DEFAULT;

    protected Activity mCtx;
    private SharedPreferences mSp;

    private long mStartTS;
    private long mCloseTS;

    private Thread mRatingThread;

    // Google Play Rating Constants
    private static final String GP_LINK = "market://details?id=";
    private static final String GP_HTTP_LINK = "http://play.google.com/store/apps/details?id=";

    private static final String KINDLE_LINK = "amzn://apps/android?p=";
    private static final String KINDLE_HTTP_LINK = "http://www.amazon.com/gp/mas/dl/android?p=";

    private final Runnable mRatingRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                if (DEBUG)
                {
                    Log.d(TAG, "mRatingRunnable, run() START");
                }

                while (true)
                {
                    // Sleeping first puts the first tick 5 s after start; an interrupt from
                    // stopRatingThread surfaces here as InterruptedException, caught below, which
                    // ends the thread.
                    Thread.sleep(RATING_THREAD_SLEEP_TIME);

                    if (mSp == null)
                    {
                        break;
                    }

                    // Cleared by onApplicationPause, so a thread that was not interrupted still
                    // exits on its next tick.
                    if (mAppIsRunning == false)
                    {
                        break;
                    }

                    // make sure not to execute all this if rating was deactivated
                    boolean ratingIsActive = mSp.getBoolean(SP_RATING_ACTIVE, true);
                    if (ratingIsActive == false)
                    {
                        break;
                    }

                    // Read-modify-write on the stored total, so the time carries across pauses and
                    // restarts instead of starting over each session.
                    long savedTS = mSp.getLong(SP_RUNNING_TIME, 0);
                    long diffTS = RATING_THREAD_SLEEP_TIME;
                    savedTS = savedTS + diffTS;

                    SharedPreferences.Editor editor = mSp.edit();
                    editor.putLong(SP_RUNNING_TIME, savedTS);
                    editor.commit();

                    if (DEBUG)
                    {
                        Log.d(TAG, "mRatingRunnable, current app running time = " + savedTS);
                    }

                    // When this shows a dialog it calls stopRatingThread from this same thread,
                    // setting its own interrupt flag, so the next sleep throws at once and the
                    // loop ends.
                    showRatingDialogIfNecessary();
                }

                if (DEBUG)
                {
                    Log.d(TAG,"mRatingRunnable, run() END");
                }
            }
            catch (Exception ex)
            {
                // Reached both by the interrupt from stopRatingThread and by any failure in the
                // loop; either way the thread simply ends.
                if (DEBUG)
                {
                    Log.d(TAG, "mRatingRunnable, run() ex:\n" + ex);
                }
            }
        }
    };

    /*
    * Allows differentiating rating types.
    * */
    protected enum RatingPopupType
    {
        Start, Rating, Cancel
    }

    /*
     * First dialog -> R.string.ratingDialog1Title
     * */
    private final DialogInterface.OnClickListener mStartDialogListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface di, int choice)
        {
            // Marks the first prompt as used and zeroes the running time, so remind and skip
            // thresholds count from this answer.
            if (mSp != null)
            {
                SharedPreferences.Editor editor = mSp.edit();
                editor.putBoolean(SP_NEED_TO_SHOW, false);
                editor.putLong(SP_RUNNING_TIME, 0);
                editor.commit();
            }

            // Cleared before the follow-up dialog is requested, which sets it again.
            mIsDialogActive = false;

            switch (choice)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    closeDialog(di);

                    // show rating dialog
                    showRatingPopupImpl();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    closeDialog(di);

                    // show cancel dialog
                    showCancelPopupImpl();
                    break;
            }

            // choice is the DialogInterface button constant, such as BUTTON_POSITIVE, passed
            // through unchanged.
            trackEvent(RatingPopupType.Start, choice);
        }
    };

    /*
     * Second dialog -> R.string.ratingDialog2Title
     * */
    private final DialogInterface.OnClickListener mRatingDialogListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface di, int choice)
        {
            // Clears both follow-up flags first; the neutral and negative branches then set
            // exactly one, and the positive branch leaves none, so after rating
            // checkIfShouldStartRatingThread finds nothing pending (SP_NEED_TO_SHOW was already
            // cleared by the start dialog).
            if (mSp != null)
            {
                SharedPreferences.Editor editor = mSp.edit();

                editor.putBoolean(SP_NEED_TO_REMIND, false);
                editor.putBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false);
                editor.putLong(SP_RUNNING_TIME, 0);
                editor.commit();
            }

            mIsDialogActive = false;

            switch (choice)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    // invoke app rating
                    closeDialog(di);
                    launchRateTheApp();
                    stopRatingThread();
                    break;
                // Remind: the counter was just zeroed, so the restarted thread shows the start
                // dialog again once the running time exceeds REMIND_THRESHOLD.
                case DialogInterface.BUTTON_NEUTRAL:
                    // remind
                    if (mSp != null)
                    {
                        SharedPreferences.Editor editor = mSp.edit();
                        editor.putBoolean(SP_NEED_TO_REMIND, true);
                        editor.commit();
                    }

                    closeDialog(di);
                    startRatingThread();
                    break;
                // Skip: same as remind, but timed by SKIP_THRESHOLD through
                // SP_NEED_TO_REMIND_AFTER_SKIP.
                case DialogInterface.BUTTON_NEGATIVE:
                    // skip
                    if (mSp != null)
                    {
                        SharedPreferences.Editor editor = mSp.edit();
                        editor.putBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, true);
                        editor.commit();
                    }

                    closeDialog(di);
                    startRatingThread();
                    break;
            }

            trackEvent(RatingPopupType.Rating, choice);
        }
    };

    /*
     * Third dialog -> R.string.ratingDialog3Title
     * */
    private final DialogInterface.OnClickListener mCancelDialogListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface di, int choice)
        {
            mIsDialogActive = false;

            // Set for either button, so checkIfShouldStartRatingThread returns false on every
            // later resume until resetManagerState clears it after a version-code increase.
            if (mSp != null)
            {
                SharedPreferences.Editor editor = mSp.edit();
                editor.putBoolean(SP_RATING_DISABLED, true);
                editor.commit();
            }

            switch (choice)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    closeDialog(di);
                    // Delegates to the subclass through launchMailFeedback, which swallows its
                    // exceptions.
                    launchMailFeedback();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    closeDialog(di);
                    break;
            }
            trackEvent(RatingPopupType.Cancel, choice);
        }
    };

    /**
     * onApplicationResume later reopens the preferences with whatever activity it receives and
     * replaces mCtx.
     */
    public P4PPopupRatingManager(Activity ctx)
    {
        mCtx = ctx;

        mSp = ctx.getSharedPreferences(SP_NAME, Context.MODE_MULTI_PROCESS);
    }

    /**
     * The stored code defaults to -1 when absent, so a first run resets the state for any current
     * code above -1; an equal or lower code keeps the saved state.
     */
    private void checkAppUpdate()
    {
        if (DEBUG)
        {
            Log.d(TAG, "checkAppUpdate()");
        }

        if (mSp != null)
        {
            // get previous app version
            int previousAppVersion =
                    mSp.getInt(SP_APP_VERSION, -1);

            // get current app version
            int currentAppVersion =
                    C.get.getAppVersionCode(mCtx);

            // if there was a new update, reset manager state
            if (DEBUG)
            {
                Log.d(TAG,"previousAppVersion = " + previousAppVersion);
                Log.d(TAG,"currentAppVersion = " + currentAppVersion);
            }

            if (previousAppVersion < currentAppVersion)
            {
                // save new current app version
                mSp.edit().putInt(SP_APP_VERSION, currentAppVersion).commit();

                // reset manager params
                resetManagerState();
            }
        }
    }

    /**
     * Checks in order the remote switch (default true), the user's opt-out, then any of the three
     * pending flags; a fresh preferences file returns true because SP_NEED_TO_SHOW defaults to
     * true.
     */
    private boolean checkIfShouldStartRatingThread()
    {
        if (mSp.getBoolean(SP_RATING_ACTIVE, true) == false)
        {
            // disabled by P4P
            return false;
        }

        if (mSp.getBoolean(SP_RATING_DISABLED, false) == true)
        {
            // user disabled rating
            return false;
        }

        if (mSp.getBoolean(SP_NEED_TO_SHOW, true) == true)
        {
            // first show
            return true;
        }

        if (mSp.getBoolean(SP_NEED_TO_REMIND, false) == true)
        {
            // remind
            return true;
        }

        if (mSp.getBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false) == true)
        {
            // show after skip
            return true;
        }

        return false;
    }

    private void closeDialog(DialogInterface di)
    {
        if (di == null)
        {
            return;
        }

        di.dismiss();
    }

    public static P4PPopupRatingManager get()
    {
        return mInstance;
    }

    /**
     * Stores the instance (null clears it) and runs onApplicationResume at once, which may start
     * the rating thread.
     */
    public static void init(Activity act, P4PPopupRatingManager ratingManager)
    {
        mInstance = ratingManager;

        if (ratingManager != null)
        {
            ratingManager.onApplicationResume(act);
        }
    }

    /**
     * Does nothing without an activity, and catches any exception from the subclass so the dialog
     * callback that called it does not fail.
     */
    private void launchMailFeedback()
    {
        if (DEBUG)
        {
            Log.d(TAG, "launchMailFeedback()");
        }

        if (mCtx != null)
        {
            try
            {
                launchMailFeedbackImpl();
            }
            catch (Exception ex)
            {
                if (DEBUG)
                {
                    Log.d(TAG,"launchMailFeedback(), ex " + ex);
                }
            }
        }
    }


    private void launchRateTheApp()
    {
        if (DEBUG)
        {
            Log.d(TAG, "launchRateTheApp()");
        }

        // adjusting for Amazon Kindle markets
        if (App.get().AMAZON_KINDLE()) {
            // needs to launch the kindle app, otherwise launch browser
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(KINDLE_LINK + mCtx.getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                mCtx.startActivity(intent);

                return;
            } catch (Exception ex) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(KINDLE_HTTP_LINK + mCtx.getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    mCtx.startActivity(intent);
                } catch (Exception exBrowser) {
                    if (DEBUG) {
                        Log.d(TAG, "launchRateTheApp(), ex " + exBrowser);
                    }
                }

                return;
            }
        }

        try
        {

            Uri uri = Uri.parse(GP_LINK + mCtx.getPackageName());
            Intent ratingIntent = new Intent(Intent.ACTION_VIEW, uri);
            ratingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            try
            {
                mCtx.startActivity(ratingIntent);
            }
            catch (ActivityNotFoundException anfe)
            {
                mCtx.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(GP_HTTP_LINK + mCtx.getPackageName())));
            }
        }
        catch (Exception ex)
        {
            if (DEBUG)
            {
                Log.d(TAG,"launchRateTheApp(), ex " + ex);
            }
        }
    }

    protected abstract void launchMailFeedbackImpl();

    /**
     * Returns the preferences to first-run state with only the first show pending;
     * SP_RATING_ACTIVE, the stored thresholds and the version code are left as they are, so a
     * remote disable outlives a reset.
     */
    private void resetManagerState()
    {
        if (DEBUG)
        {
            Log.d(TAG, "resetManagerState()");
        }

        if (mSp == null)
        {
            return;
        }

        SharedPreferences.Editor editor = mSp.edit();

        // reset both params
        editor.putBoolean(SP_RATING_DISABLED, false);
        editor.putLong(SP_RUNNING_TIME, 0);

        // make sure show conditions are set to "default" first
        editor.putBoolean(SP_NEED_TO_SHOW, true);
        editor.putBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false);
        editor.putBoolean(SP_NEED_TO_REMIND, false);

        editor.commit();
    }

    /**
     * Loads thresholds saved by the setters in earlier sessions, each falling back to 600000 ms,
     * so they are in place before the thread is started in onApplicationResume.
     */
    private void restoreManagerState()
    {
        if (DEBUG)
        {
            Log.d(TAG, "restoreManagerState()");
        }

        if (mSp == null)
        {
            return;
        }

        SHOW_THRESHOLD = mSp.getInt(SP_SHOW_TIME, SHOW_THRESHOLD_DEFAULT);
        REMIND_THRESHOLD = mSp.getInt(SP_REMIND_TIME, SHOW_THRESHOLD_DEFAULT);
        SKIP_THRESHOLD = mSp.getInt(SP_SKIP_TIME, SHOW_THRESHOLD_DEFAULT);

        if (DEBUG)
        {
            Log.d(TAG, "SHOW_THRESHOLD = " + SHOW_THRESHOLD + " [ms]");
            Log.d(TAG, "REMIND_THRESHOLD = " + REMIND_THRESHOLD + " [ms]");
            Log.d(TAG, "SKIP_THRESHOLD = " + SKIP_THRESHOLD + " [ms]");
        }
    }

    /**
     * Runs on the rating thread, with precedence first show, then remind, then after skip; each
     * needs no dialog active and a running time strictly above its threshold, e.g. with
     * REMIND_THRESHOLD 300000 the dialog comes on the tick that reaches 305000.
     */
    private void showRatingDialogIfNecessary()
    {
        // first show
        boolean firstShow = mSp.getBoolean(SP_NEED_TO_SHOW, true);
        long savedTS = mSp.getLong(SP_RUNNING_TIME, 0);

        // Gates all three cases, so a zero or negative show threshold suppresses reminders too
        // while the thread keeps counting.
        if (SHOW_THRESHOLD > 0)
        {
            if ((mIsDialogActive == false)
                    &&
                firstShow == true
                    &&
                savedTS > SHOW_THRESHOLD)
            {
                // Stopped before the dialog so no ticks accrue while it is open; the rating
                // listener restarts the thread when needed.
                stopRatingThread();

                // show rating dialog
                showStartPopupImpl();
                return;
            }

            // remind
            boolean needToRemind = mSp.getBoolean(SP_NEED_TO_REMIND, false);
            if ((mIsDialogActive == false)
                    &&
                needToRemind == true
                    &&
                savedTS > REMIND_THRESHOLD)
            {
                stopRatingThread();

                // show rating dialog
                showStartPopupImpl();
                return;
            }

            // skip
            boolean needToRemindAfterSkip = mSp.getBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false);
            if ((mIsDialogActive == false)
                    &&
                needToRemindAfterSkip == true
                    &&
                savedTS > SKIP_THRESHOLD)
            {
                stopRatingThread();

                // show rating dialog
                showStartPopupImpl();
            }
        }
    }

    private void startRatingThread()
    {
        if (DEBUG)
        {
            Log.d(TAG, "startRatingThread()");
        }

        // Interrupts any earlier thread before creating another; the interrupted one exits at its
        // next sleep.
        stopRatingThread();

        try
        {
            mRatingThread = new Thread(mRatingRunnable);
            mRatingThread.start();
        }
        catch (Exception ex)
        {
            if (DEBUG)
            {
                Log.d(TAG,"startRatingThread(), ex:\n" + ex);
            }
        }
    }

    /**
     * Only interrupts and drops the reference; it does not wait for the thread to finish.
     */
    private void stopRatingThread()
    {
        if (DEBUG)
        {
            Log.d(TAG, "stopRatingThread()");
        }

        if (mRatingThread != null)
        {
            try
            {
                mRatingThread.interrupt();
                mRatingThread = null;
            }
            catch (Exception ex)
            {
                if (DEBUG)
                {
                    Log.d(TAG, "stopRatingThread(), ex:\n" + ex);
                }
            }
        }
    }

    protected Activity getActivity()
    {
        return mCtx;
    }

    public void onApplicationPause(Activity act)
    {
        if (DEBUG)
        {
            Log.d(TAG, "onApplicationPause()");
        }

        // Also clearing mAppIsRunning makes any thread still between sleeps leave at its next
        // check.
        stopRatingThread();
        mAppIsRunning = false;
    }

    public void onApplicationResume(Activity act)
    {
        if (DEBUG)
        {
            Log.d(TAG, "onApplicationResume()");
        }

        // Set before the thread starts so the first tick does not exit at once; with a null
        // activity the flag is set and mCtx nulled, but nothing starts.
        mAppIsRunning = true;

        mStartTS = System.currentTimeMillis();

        mCtx = act;

        if (act != null)
        {
            mSp = mCtx.getSharedPreferences(SP_NAME, Context.MODE_MULTI_PROCESS);

            // restore rating manager state according to P4P config params
            restoreManagerState();

            // check if the app was updated
            checkAppUpdate();

            // check if should start rating thread
            if (checkIfShouldStartRatingThread())
            {
                startRatingThread();
            }
        }


    }

    public void setDisabled(String disabledStr)
    {
        if (DEBUG)
        {
            Log.d(TAG, "setDisabled(), disabledStr = " + disabledStr);
        }

        // Null or empty input changes nothing; non-numeric text throws NumberFormatException to
        // the caller.
        if (disabledStr == null || disabledStr.isEmpty())
        {
            return;
        }

        boolean isDisabled = false;
        // Any value above zero disables, so "1" disables and "0" or "-3" enables; enabling does
        // not start the thread, which waits for the next resume, while a running thread sees the
        // new value and exits on its next tick.
        if (Integer.parseInt(disabledStr) > 0)
        {
            isDisabled = true;
        }

        // save new state in SharedPreference
        if (mSp != null)
        {
            mSp.edit().putBoolean(SP_RATING_ACTIVE, !isDisabled).commit();
        }

        if (isDisabled == true)
        {
            // reset rating state if disabled
            resetManagerState();
        }
    }

    public void setRemindThresholdTime(String showTime)
    {
        if (DEBUG)
        {
            Log.d(TAG, "setRemindThresholdTime(), showTime = " + showTime + " [m]");
        }

        if (showTime == null || showTime.isEmpty())
        {
            return;
        }

        // Minutes to ms in int arithmetic, e.g. "5" gives 300000; values above 35791 minutes
        // overflow the int range.
        REMIND_THRESHOLD = Integer.parseInt(showTime) * 60 * 1000;

        if (mSp != null)
        {
            mSp.edit().putInt(SP_REMIND_TIME, REMIND_THRESHOLD).commit();
        }
    }

    // input is in [m] from param in P4P server
    public void setShowThresholdTime(String showTime)
    {
        if (DEBUG)
        {
            Log.d(TAG, "setShowThresholdTime(), showTime = " + showTime + " [m]");
        }

        if (showTime == null || showTime.isEmpty())
        {
            return;
        }

        // Same conversion, e.g. "15" gives 900000; zero or a negative value turns off every prompt
        // through the gate in showRatingDialogIfNecessary.
        SHOW_THRESHOLD = Integer.parseInt(showTime) * 60 * 1000;

        if (mSp != null)
        {
            mSp.edit().putInt(SP_SHOW_TIME, SHOW_THRESHOLD).commit();
        }
    }

    public void setSkipThresholdTime(String showTime)
    {
        if (DEBUG)
        {
            Log.d(TAG, "setSkipThresholdTime(), showTime = " + showTime + " [m]");
        }

        if (showTime == null || showTime.isEmpty())
        {
            return;
        }

        // Stored so restoreManagerState reloads it on the next resume; same conversion as the
        // other setters.
        SKIP_THRESHOLD = Integer.parseInt(showTime) * 60 * 1000;

        if (mSp != null)
        {
            mSp.edit().putInt(SP_SKIP_TIME, SKIP_THRESHOLD).commit();
        }
    }

    protected void showCancelPopupImpl()
    {
        if (DEBUG)
        {
            Log.d(TAG, "showCancelPopupImpl()");
        }

        if (mCtx == null)
        {
            return;
        }

        // Built on the UI thread because callers may be on another thread; not cancelable, so only
        // a button closes it and its listener always clears mIsDialogActive.
        mCtx.runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder dialogBuilder3 = new AlertDialog.Builder(mCtx);

                dialogBuilder3
                        .setTitle(R.string.ratingDialog3Title)
                        .setMessage(R.string.ratingDialog3Msg)
                        .setPositiveButton(R.string.ratingDialog3Yes, mCancelDialogListener)
                        .setNegativeButton(R.string.ratingDialog3No, mCancelDialogListener);

                dialogBuilder3.setCancelable(false);
                AlertDialog alertDialog3 = dialogBuilder3.create();
                alertDialog3.show();
            }
        });

        // Set on the calling thread right after posting, before the dialog is actually shown.
        mIsDialogActive = true;
    }

    protected void showRatingPopupImpl()
    {
        if (DEBUG)
        {
            Log.d(TAG, "showRatingPopupImpl()");
        }

        if (mCtx == null)
        {
            return;
        }

        // Reached from the start dialog's listener; the same non-cancelable rule keeps
        // mIsDialogActive in step with the listener.
        mCtx.runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder dialogBuilder2 = new AlertDialog.Builder(mCtx);
                dialogBuilder2
                        .setTitle(R.string.ratingDialog2Title)
                        .setMessage(R.string.ratingDialog2Msg)
                        .setPositiveButton(R.string.ratingDialogRateBtnLabel, mRatingDialogListener)
                        .setNegativeButton(R.string.ratingDialogNoBtnLabel, mRatingDialogListener)
                        .setNeutralButton(R.string.ratingDialogRemindBtnLabel, mRatingDialogListener);

                dialogBuilder2.setCancelable(false);
                AlertDialog alertDialog2 = dialogBuilder2.create();
                alertDialog2.show();
            }
        });

        mIsDialogActive = true;
    }

    protected void showStartPopupImpl()
    {
        if (DEBUG)
        {
            Log.d(TAG, "showStartPopupImpl()");
        }

        if (mCtx == null)
        {
            return;
        }

        // This is the dialog the rating thread triggers, so it must be posted to the UI thread
        // rather than built here.
        mCtx.runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder dialogBuilder1 = new AlertDialog.Builder(mCtx);
                dialogBuilder1
                        .setMessage(R.string.ratingDialog1Title)
                        .setPositiveButton(R.string.ratingDialog1Yes, mStartDialogListener)
                        .setNegativeButton(R.string.ratingDialog1No, mStartDialogListener);
                dialogBuilder1.setCancelable(false);
                AlertDialog alertDialog1 = dialogBuilder1.create();
                alertDialog1.show();
            }
        });

        mIsDialogActive = true;
    }

    /**
     * No-op hook called after every button press in the three dialogs, with the dialog type and
     * the button constant.
     */
    protected void trackEvent(RatingPopupType type, int choice)
    {
    }
}
