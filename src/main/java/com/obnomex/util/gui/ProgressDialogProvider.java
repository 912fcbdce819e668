package com.obnomex.util.gui;

/**
 * A screen that can block its UI with a progress indicator while a background operation runs.
 */
public interface ProgressDialogProvider {

    /**
     * Blocks the screen's UI until hideBlockingProgressDialog is called.
     */
    void showBlockingProgressDialog();

    void hideBlockingProgressDialog();
}
