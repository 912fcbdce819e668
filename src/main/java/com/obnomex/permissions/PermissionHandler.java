/*
 * Wraps Android runtime permission requests, with one pending request held in a static field.
 * execWithPermissions creates a PermissionExec and makes it current. The caller chains onGranted,
 * onDenied and onRequestCancelled, then calls execute, which either runs the granted callback at
 * once or asks the activity. The activity must forward onRequestPermissionsResult to
 * processOnRequestPermissionsResult, which runs one callback and clears the current request.
 * Starting a new request replaces the pending one, so only the newest gets the result.
 */
package com.obnomex.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.HashSet;

public class PermissionHandler {

    public static class PermissionExec {
        String[] permissions;
        /**
         * Starts with every requested permission; entries are removed as results grant them, so an
         * empty set means all are granted.
         */
        HashSet pendingPermissions = new HashSet();

        Runnable grantedCallback;
        Runnable deniedCallback;
        Runnable cancelledCallback;

        protected PermissionExec(String[] permissions) {
            this.permissions = permissions;
            for (int i = 0; i < this.permissions.length; ++i) {
                pendingPermissions.add(this.permissions[i]);
            }
        }

        /**
         * Runs the granted callback and returns true if all requested permissions are already granted,
         * otherwise requests them from the passed in activity and returns false.
         */
        public boolean execute(Activity from) {

            if (hasAllRequestedPermissions(from)) {
                // The granted callback runs without a null guard here, so onGranted must be set
                // before execute.
                grantedCallback.run();
                setCurrentExec(null);
                return true;
            }

            // The result arrives later through the activity's onRequestPermissionsResult, tagged
            // with this request code.
            from.requestPermissions(permissions, ASK_FOR_PERMISSION_REQUEST_CODE);
            return false;
        }

        public boolean hasAllRequestedPermissions(Activity from) {
            // A null array counts as all granted.
            if (permissions != null) {
                for (int i = 0; i < permissions.length; ++i) {
                    if (from.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }

            return true;
        }

        public PermissionExec onDenied(Runnable deniedCallback) {
            this.deniedCallback = deniedCallback;
            return this;
        }

        public PermissionExec onGranted(Runnable grantedCallback) {
            this.grantedCallback = grantedCallback;
            return this;
        }

        public PermissionExec onRequestCancelled(Runnable cancelledCallback) {
            this.cancelledCallback = cancelledCallback;
            return this;
        }
    }

    /**
     * The request waiting for a result; null when none is pending.
     */
    private static PermissionExec mCurrExec = null;
    static void setCurrentExec(PermissionExec exec) {
        mCurrExec = exec;
    }

    public static int ASK_FOR_PERMISSION_REQUEST_CODE = 10001;
    private static PermissionHandler mSingleton = null;

    // well known permission constants
    public static final String[] STORAGE_PERMISSION = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    // first version to use requestPermission(...)
    public static final int ANDROID6_API_SDK_INT = 23;

    public static PermissionHandler get() {
        if (mSingleton == null) {
            mSingleton = new PermissionHandler();
        }

        return mSingleton;
    }

    public synchronized PermissionExec execWithPermissions(String[] permissions) {
        PermissionExec exec = mCurrExec =  new PermissionExec(permissions);
        return exec;
    }

    /**
     * Call this to process the result request from the underlying activity class when
     * Activity.onRequestPermissionsResult is run.
     */
    public synchronized boolean processOnRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == ASK_FOR_PERMISSION_REQUEST_CODE && mCurrExec != null) {
            // Empty or missing arrays are treated as a cancelled request.
            if (permissions == null || permissions.length == 0 || grantResults == null || grantResults.length == 0) {
                // no permissions, request cancelled
                try {
                    // The catch also covers an unset callback, so the pending request is always
                    // cleared.
                    mCurrExec.cancelledCallback.run();
                } catch (Throwable ex) {
                }
                mCurrExec = null;
                return true;
            }

            // check each permission and see what we've got here
            for (int i = 0; i < permissions.length; ++i) {
                // Only granted entries leave the pending set. For example, asking for the two
                // storage permissions and getting only READ granted leaves WRITE pending, so the
                // denied callback runs.
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    mCurrExec.pendingPermissions.remove(permissions[i]);
                }
            }

            boolean hasAllPermissions = mCurrExec.pendingPermissions.isEmpty();

            // run appropriate callback
            try {
                if (hasAllPermissions) {
                    mCurrExec.grantedCallback.run();
                } else {
                    mCurrExec.deniedCallback.run();
                }
            } catch (Throwable ex) {
            }

            mCurrExec = null;
            return true;
        }


        // default, not handled
        return false;
    }
}
