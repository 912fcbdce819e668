package com.obnomex.pdf;

import java.io.File;

/**
 * Gets a page image the {@link com.obnomex.pdf.engine.PdfTileManager} rendered into a file; called on the render thread.
 */
public interface PdfTileFileListener {

    /**
     * Runs on the render thread, so any UI work has to be posted to the main thread.
     */
    void onPdfTileFileReady(File file, int width, int height);
}
