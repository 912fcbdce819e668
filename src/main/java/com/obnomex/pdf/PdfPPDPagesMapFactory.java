package com.obnomex.pdf;

import com.obnomex.pdf.engine.PPDPagesMap;

import java.io.File;

/**
 * Creates the {@link PPDPagesMap} of a page-by-page pdf dir. Apps may set a subclass
 * with {@link PdfPPDService#setCustomPagesMapFactory(PdfPPDPagesMapFactory)}.
 */
public class PdfPPDPagesMapFactory {

    /** name of the pages map file in the pdf dir */
    public static final String PAGES_MAP_FILE_NAME = "PagesMap.json";

    /**
     * @param dir - parent pdf dir
     * @return the pages map read from the dir, or null if there is none or it is broken
     */
    public PPDPagesMap loadPagesMap(File dir) {
        if (dir == null || !new File(dir, PAGES_MAP_FILE_NAME).isFile()) {
            return null;
        }
        // Any exception or error while reading the map gives null, so callers treat a broken map
        // like a missing one.
        try {
            return new PPDPagesMap(dir);
        } catch (Throwable t) {
            return null;
        }
    }
}
