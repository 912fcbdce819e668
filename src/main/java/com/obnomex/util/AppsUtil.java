package com.obnomex.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import com.obnomex.p4p.App;

import java.util.List;

public class AppsUtil {

    /**
     * Properties of an installed app.
     */
    public static class AppProps {
        protected final Intent mLaunchIntent;

        protected AppProps(Context context, String packageName) {
            // Resolved once; null when the package has no launcher activity or is not installed.
            mLaunchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        }

        /** true if the app has a launcher activity */
        public boolean canLaunch() {
            return mLaunchIntent != null;
        }

        /** a new intent that starts the app's launcher activity, null if it has none */
        public Intent getLaunchIntent() {
            // A copy, so callers can add flags or extras without changing the stored intent.
            return mLaunchIntent == null ? null : new Intent(mLaunchIntent);
        }
    }

    public static AppProps getThisAppProps() {
        App app = App.get();
        return new AppProps(app, app.getPackageName());
    }

    /**
     * @return the info of the process this code runs in
     */
    public static ActivityManager.RunningAppProcessInfo getRunningProcessInfo(Context context) {
        int pid = Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The service may be missing and the list may be null; both cases fall through to the info
        // built below.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info;
                }
            }
        }
        // not listed: build it from what the process knows about itself
        String processName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? Application.getProcessName() : context.getPackageName();
        // Before Android P the package name is taken as the process name; the package list holds
        // only this app.
        return new ActivityManager.RunningAppProcessInfo(processName, pid, new String[]{context.getPackageName()});
    }

    /** the store page of the app: Amazon Appstore or Google Play */
    public static String getStoreLink(boolean amazon, String packageName) {
        // Both are store app schemes, not web URLs; opening them needs the matching store
        // installed.
        if (amazon) {
            return "amzn://apps/android?p=" + packageName;
        }
        return "market://details?id=" + packageName;
    }
}
