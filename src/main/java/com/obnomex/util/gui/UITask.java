package com.obnomex.util.gui;

/**
 * A Runnable meant to be run on the UI thread (runOnUiThread, Handler.post..); does its work in doTask().
 */
public abstract class UITask implements Runnable {

    /**
     * run() is final, so subclasses put their work in doTask() and cannot replace run().
     */
    @Override
    public final void run() {
        doTask();
    }

    protected abstract void doTask();
}
