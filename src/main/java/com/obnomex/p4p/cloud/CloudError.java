package com.obnomex.p4p.cloud;

import android.util.Log;

import com.obnomex.events.EV;

import java.util.List;

/**
 * The error of a cloud operation (a sync step or a file download)
 *
 */
public class CloudError {

    private static final String TAG = "CloudError";

    private static final String ERRCODE_SYNC = "syncError";
    private static final String ERRCODE_DOWNLOAD_FILE = "downloadFileError";

    protected CloudManager mCM;
    protected int mPriority;        // android.util.Log priority
    protected String mCode;
    protected String mMessage;
    protected Throwable mThrowable;
    protected CloudSync mSync;      // the sync operation, null if none
    protected CloudFile mFile;      // the file concerned, null if none
    protected List<CloudError> mSubErrors;

    public CloudError(CloudManager cm, int priority, String code, String message,
                      Throwable t, CloudSync sync, CloudFile file){
        this.mCM = cm;
        this.mPriority = priority;
        this.mCode = code;
        this.mMessage = message;
        this.mThrowable = t;
        this.mSync = sync;
        this.mFile = file;
    }

    /**
     * A sync completed with errors: logs them and posts EV.CLOUD_ERROR
     */
    public static CloudError syncError(CloudManager cm, CloudSync sync, List<CloudError> subOpsErrors){
        // The message counts the failures, e.g. 3 sub errors give "3 sync operation(s) failed".
        // Each sub error is only logged; only this summary is reported.
        CloudError err = new CloudError(cm, Log.ERROR, ERRCODE_SYNC,
                subOpsErrors.size() + " sync operation(s) failed", null, sync, null);
        err.mSubErrors = subOpsErrors;
        for(CloudError subErr: subOpsErrors){
            subErr.log();
        }
        err.report();
        return err;
    }

    /**
     * A cloud file could not be downloaded: logs it and posts EV.CLOUD_ERROR
     */
    public static CloudError downloadFileError(CloudManager cm, CloudFile file, Throwable t){
        CloudError err = new CloudError(cm, Log.ERROR, ERRCODE_DOWNLOAD_FILE,
                t != null ? t.getClass().getCanonicalName() : "file not downloaded", t, null, file);
        err.report();
        return err;
    }

    /**
     * Appends the stack trace only when there is a throwable.
     */
    private void log(){
        Log.println(mPriority, TAG, toString()
                + (mThrowable != null ? "\n" + Log.getStackTraceString(mThrowable) : ""));
    }

    private void report(){
        log();
        EV.post(EV.CLOUD_ERROR, this);
    }

    @Override
    public String toString() {
        // e.g. "downloadFileError: file not downloaded (file name)" for a file error without a
        // throwable.
        return mCode + ": " + mMessage
                + (mFile != null ? " (file " + mFile.getName() + ")" : "");
    }

}
