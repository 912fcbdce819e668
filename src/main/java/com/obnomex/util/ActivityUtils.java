package com.obnomex.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ActivityUtils {

    /** true if the activity class is declared in the app's manifest */
    public static boolean activityDeclaredInManifest(Context context, Class<?> activityClass) {
        try {
            // Flags 0 are enough because only the lookup's success matters; an undeclared class
            // throws NameNotFoundException.
            context.getPackageManager().getActivityInfo(new ComponentName(context, activityClass), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
