package com.obnomex.p4p;

/**
 * A P4PAsyncTask without params and progress: the background work returns a Boolean result
 * that is passed to onPostExecute(Boolean) on the UI thread.
 */
public abstract class P4PSimpleAsyncTask extends P4PAsyncTask<Void, Void, Boolean> {

    @Override
    protected final Boolean doInBackground(Void... params) {
        return doInBackground();
    }

    protected abstract Boolean doInBackground();
}
