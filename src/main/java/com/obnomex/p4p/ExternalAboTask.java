/*
 * Runs an ExternalAbo's check off the UI thread, telling the optional listener before and after,
 * and on a VALID result announces updated document access through App.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.ExternalAbo;

/**
 * Background AsyncTask to check (log in) an external subscription.
 * A valid subscription is kept by ExternalAbo.check(); the access to the documents is updated.
 */
public class ExternalAboTask extends P4PAsyncTask<Void, Void, ExternalAbo.EXT_ABO_STATUS>
{
    public interface ExternalAboTaskListener
    {
        public void externalAboTaskStarts(ExternalAbo extAbo);

        public void externalAboTaskDone(ExternalAbo.EXT_ABO_STATUS status, ExternalAbo extAbo);
    }

    protected ExternalAbo mExtAbo;
    protected ExternalAboTaskListener mListener;

    public ExternalAboTask(ExternalAbo extAbo, ExternalAboTaskListener listener) {
        mExtAbo = extAbo;
        mListener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        if (mListener != null) {
            mListener.externalAboTaskStarts(mExtAbo);
        }
    }

    @Override
    protected ExternalAbo.EXT_ABO_STATUS doInBackground(Void... params)
    {
        // Without a subscription the task reports FAILED_TO_CHECK instead of throwing.
        if (mExtAbo == null) {
            return ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
        }
        return mExtAbo.check();
    }

    @Override
    protected void onPostExecute(ExternalAbo.EXT_ABO_STATUS status)
    {
        // App's access event is fired before the listener's callback.
        if (status == ExternalAbo.EXT_ABO_STATUS.VALID) {
            App.get().fireDocAccessUpdated();
        }
        if (mListener != null) {
            mListener.externalAboTaskDone(status, mExtAbo);
        }
    }
}
