package com.obnomex.pdf.engine;

import com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem;

import java.util.List;

/**
 * What a {@link PdfView} needs from the screen showing it: its page, the tiles, the rich media and the overlay.
 */
public interface PdfViewDelegate {

    /** the page this view shows */
    PdfViewPage getPage();

    /** the page the reader currently shows */
    PdfViewPage getCurrentPage();

    /**
     * True when getPage() is the page the reader currently shows.
     */
    boolean isCurrentPage();

    PdfTileManager getTileManager();

    /**
     * Takes a pdf page index, not a view page index. PdfViewPage treats a null result as "no media
     * on that page".
     */
    List<PdfMediaItem> getMediaForPage(int rawPageIdx);

    /** tracks a gesture (e.g. "zoom", "double_tap") on rich media; true if tracked */
    boolean trackPdfMediaEvent(List<PdfMediaItem> mediaItems, String event);

    /** opens tapped rich media; true if one was opened */
    boolean handlePdfMediaClick(List<PdfMediaItem> mediaItems);

    boolean isOverlayShown();

    void hideOverlay();

    void showOverlay();

    boolean isPortrait();

    /** true: the pages of a double page share the width, 50% each (pdf group flag for the orientation) */
    boolean getWidth50zoomFlag();
}
