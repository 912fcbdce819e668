package com.obnomex.pdf;

import com.obnomex.p4p.App;

import java.io.File;

/**
 * Settings of the pdf reader that the app makes (the thumbnail index and article view activities) and the places of its
 * shared files (the article view html templates).
 */
public class PdfReader {

    private static final String AV_TEMPLATE_DIR_NAME = "avTemplate";

    /** width and height of the fragments of a large tile; set by PdfTileManager for the display */
    public static int MAX_LARGE_TILE_FRAGMENT_WIDTH = 1024;

    private static PdfReader smSingleton;

    /**
     * Null by default, so readers show no index button until an app sets a class.
     */
    protected Class mPdfIndexActivityClass = null;
    /**
     * Each reader looks this class up when an article is tapped, so a class set here applies to
     * the next article opened.
     */
    protected Class mArticleViewActivityClass = PdfArticleViewActivity.class;

    public static synchronized PdfReader get() {
        if (smSingleton == null) {
            smSingleton = new PdfReader();
        }
        return smSingleton;
    }

    /** the activity the thumbnail index button of the reader opens; null: no index button */
    public Class getPdfIndexActivityClass() {
        return mPdfIndexActivityClass;
    }

    public void setPdfIndexActivityClass(Class pdfIndexActivityClass) {
        mPdfIndexActivityClass = pdfIndexActivityClass;
    }

    /** the activity the reader opens an article of the issue in */
    public Class getArticleViewActivityClass() {
        return mArticleViewActivityClass;
    }

    public void setArticleViewActivityClass(Class articleViewActivityClass) {
        mArticleViewActivityClass = articleViewActivityClass;
    }

    /** the article view html template of the app (MainJSON avTemplateZipUrl) */
    public static File getArticleViewHtmlTemplateDir() {
        return new File(App.get().getBaseStorageDir(), AV_TEMPLATE_DIR_NAME);
    }

    /** the article view html template of a pdf group (its avTemplateUrl) */
    public static File getArticleViewHtmlTemplateDir(int groupId) {
        // One dir per group, beside the app's own template dir; e.g. group 12 uses avTemplate_12
        // in the base storage dir.
        return new File(App.get().getBaseStorageDir(), AV_TEMPLATE_DIR_NAME + "_" + groupId);
    }
}
