/*
 * Holds the colors, font sizes and texts for the download progress bar and the result messages of
 * the document browser as plain values that are only read back through getters. It is
 * Serializable, and every field is a String or a float, so the whole set can go through Java
 * serialization.
 */
package de.sollazo.weekliwebwidgets.download;

import java.io.Serializable;

/**
 * Look of the download progress dialog and texts of the document browser.
 * Colors are color strings (e.g. "#RRGGBB"), sizes are in sp (0 = default), null = default.
 */
public class WISDocumentBrowserConf implements Serializable {
    /**
     * Each String field left unassigned stays null, which the class contract treats as the
     * default.
     */
    private String downloadBarBackground;
    private String downloadBarTitle;
    private String downloadBarTitleColor;
    /**
     * A float field that is never assigned reads as 0.0f, the value the class contract keeps for
     * the default size, so an unset size needs no separate flag.
     */
    private float downloadBarTitleSize;
    private String downloadBarProgressColor;
    private float downloadBarProgressSize;
    private String downloadBarCancel;
    private String downloadBarCancelColor;
    private float downloadBarCancelSize;
    private String downloadBarLineColor;
    /**
     * These four texts are separate from the bar's labels above. Any of them may be null.
     */
    private String downloadFinishText;
    private String downloadFailedText;
    private String downloadCancelledText;
    private String webContentFailedText;

    /**
     * Each getter returns the stored value unchanged, so callers must read null and 0 as "use the
     * default" themselves.
     */
    public String getDownloadBarBackground() {
        return downloadBarBackground;
    }
    public String getDownloadBarCancel() {
        return downloadBarCancel;
    }
    public String getDownloadBarCancelColor() {
        return downloadBarCancelColor;
    }
    public float getDownloadBarCancelSize() {
        return downloadBarCancelSize;
    }
    public String getDownloadBarLineColor() {
        return downloadBarLineColor;
    }
    public String getDownloadBarProgressColor() {
        return downloadBarProgressColor;
    }
    public float getDownloadBarProgressSize() {
        return downloadBarProgressSize;
    }
    public String getDownloadBarTitle() {
        return downloadBarTitle;
    }
    public String getDownloadBarTitleColor() {
        return downloadBarTitleColor;
    }
    public float getDownloadBarTitleSize() {
        return downloadBarTitleSize;
    }
    public String getDownloadCancelledText() {
        return downloadCancelledText;
    }
    public String getDownloadFailedText() {
        return downloadFailedText;
    }
    public String getDownloadFinishText() {
        return downloadFinishText;
    }
    public String getWebContentFailedText() {
        return webContentFailedText;
    }
}
