package com.obnomex.events;

/**
 * Receives the events posted with EV.post(..) / EV.postDelayed(..) / EV.postMultiProcess(..),
 * always on the UI thread.
 */
public interface EvReceiver {

    /**
     * @param event the event name
     * @param data  the object posted with the event (a String for multi process events), may be null
     * @return true to stay registered for this event, false to be unregistered
     */
    boolean uiEvent(String event, Object data);
}
