/*
 * Tracks app sessions by counting started components. Activity start and stop callbacks are sent
 * through MultiProcessComm as componentStart and componentStop actions, and processAction applies
 * them to a shared counter. A session starts when the count rises from zero with no session
 * active. When the count falls to zero, an end task is scheduled ten seconds later and ends the
 * session only if the count is still zero, so a quick stop and start keeps one session.
 */
package com.obnomex.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

class SessionTracker implements
        Application.ActivityLifecycleCallbacks,
        MultiProcessComm.Callback {

    protected P4PLifeTracker tracker;
    protected int componentCount = 0;
    /**
     * Stops a second session_start when the count returns from zero before the pending end task
     * has run.
     */
    protected boolean sessionActive = false;
    protected Runnable sessionEndTask = new Runnable() {
        @Override
        public synchronized void run() {
            // Rechecked at run time: a stop at t=0 and a start at t=3 leave the count at 1, so
            // this task does nothing.
            if (componentCount == 0) {
                endSession();
            }
        }
    };

    SessionTracker(P4PLifeTracker tracker) {
        this.tracker = tracker;
        tracker.mInitParams.mApp.registerActivityLifecycleCallbacks(this);

        this.tracker.mMultiProcessComm.registerCallback(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only sends the action; the counter is updated when processAction receives it.
        tracker.mMultiProcessComm.sendAction("componentStart", activity.getClass().getName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        tracker.mMultiProcessComm.sendAction("componentStop", activity.getClass().getName());
    }

    /*
     * MultiProcessComm.Callback
     */

    @Override
    public boolean processAction(String action, String extra) {

        if (action.equals("componentStart")) {
            componentStarted(extra);
            return true;
        }

        if (action.equals("componentStop")) {
            componentStopped(extra);
            return true;
        }

        // Any other action is reported as not handled.
        return false;
    }

    public synchronized void componentStarted(String component) {
        if ((componentCount == 0) && !sessionActive) {
            startSession();
        }

        componentCount++;
        tracker.log("SessionTracker.componentStart(" + component + ") -> ActiveComponentsCount=" + componentCount);
    }

    public synchronized void componentStopped(String component) {
        componentCount--;

        if (componentCount == 0) {
            // Each drop to zero schedules its own delayed end task.
            tracker.mExecutor.schedule(sessionEndTask, 10, TimeUnit.SECONDS);
        }

        tracker.log("SessionTracker.componentStop(" + component + ") -> ActiveComponentsCount=" + componentCount);
    }

    protected synchronized void endSession() {
        sessionActive = false;
        tracker.trackEvent("session_end");
        tracker.mConfig.loadFromServer();
        // Events are flushed after session_end has been tracked, and the config refresh is
        // requested too.
        tracker.flushEvents(true);
    }

    protected synchronized void startSession() {
        sessionActive = true;

        tracker.trackEvent("session_start");
        // Each session start also requests a config refresh, which only downloads when the config
        // is not up to date.
        tracker.mConfig.loadFromServer();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
