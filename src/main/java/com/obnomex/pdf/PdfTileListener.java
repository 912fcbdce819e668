package com.obnomex.pdf;

import com.obnomex.pdf.engine.PdfTileManager;

/**
 * Gets the tiles a {@link PdfTileManager} rendered or loaded; called on the render or disk thread.
 */
public interface PdfTileListener {

    /**
     * @param isFinal true if the tile holds the whole page in the requested size
     */
    void onTileAvailable(PdfTileManager.Tile tile, boolean isFinal);
}
