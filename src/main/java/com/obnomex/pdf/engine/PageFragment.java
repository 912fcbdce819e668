/*
 * A page of the reader's pager that finds its view page from the index argument, through the
 * activity returned by PdfReaderActivity.get(), and shows it in a PdfView built in code. The view
 * is made in onCreateView and dropped in onDestroyView, so the cut, back and invalidate methods
 * check it for null first. The inner delegate answers the view's queries, mostly by forwarding
 * them to that activity.
 */
package com.obnomex.pdf.engine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

/**
 * A page of the reader's pager: shows its {@link PdfViewPage} in a {@link PdfView}. Pages with
 * content of their own (adverts) subclass it.
 */
public class PageFragment extends Fragment {

    /** the argument: index of the page in the reader */
    public static final String ARG_PAGE_INDEX = "pageFragmentIdx";

    /**
     * Null when the fragment has no arguments; otherwise whatever getViewPage returns for the
     * index, with a missing index read as -1.
     */
    protected PdfViewPage mViewPage;
    protected PdfView mPdfView;
    /**
     * One delegate per fragment, so recreated views share it and it always reads the current
     * mViewPage.
     */
    private final PdfViewDelegate mDelegate = new PageDelegate();

    /**
     * The index travels in the arguments bundle, so the page can be found again when the system
     * recreates the fragment.
     */
    public static PageFragment newInstance(int pageIdx) {
        PageFragment f = new PageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_INDEX, pageIdx);
        f.setArguments(args);
        return f;
    }

    public PdfViewPage getViewPage() {
        return mViewPage;
    }

    public PdfView getPdfView() {
        return mPdfView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // Looked up again each time the view is created, not only once.
            mViewPage = PdfReaderActivity.get().getViewPage(getArguments().getInt(ARG_PAGE_INDEX, -1));
        }
        mPdfView = new PdfView(inflater.getContext());
        // Makes sure the view's onDraw is called.
        mPdfView.setWillNotDraw(false);
        mPdfView.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.pdf_reader_bg));
        mPdfView.setDelegate(mDelegate);
        return mPdfView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the methods below do nothing between onDestroyView and the next onCreateView.
        mPdfView = null;
    }

    /** starts cutting a rect (or a free shape) out of the page; false if the page shows no pdf */
    public boolean startCutMode(boolean rect) {
        // A null raw page index means the page shows no pdf page, such as an advert page, so there
        // is nothing to cut.
        if (mPdfView == null || mViewPage == null || mViewPage.getRawPageIdx() == null) {
            return false;
        }
        if (rect) {
            mPdfView.startRectCut();
        } else {
            mPdfView.startFreeCut();
        }
        return true;
    }

    /** @return true if the page handled it (ended the cut mode) */
    public boolean onBackPressed() {
        // False when there is no view, so the caller handles back itself.
        return mPdfView != null && mPdfView.onBackPressed();
    }

    public void invalidatePage() {
        if (mPdfView != null) {
            // postInvalidate lets this be called from a thread other than the UI thread.
            mPdfView.postInvalidate();
        }
    }

    private class PageDelegate implements PdfViewDelegate {

        @Override
        public PdfViewPage getPage() {
            return mViewPage;
        }

        @Override
        public PdfViewPage getCurrentPage() {
            return PdfReaderActivity.get().getCurrentViewPage();
        }

        @Override
        public boolean isCurrentPage() {
            // Compares identity, so this is true only for this fragment's own view page object,
            // and false when there is none.
            return mViewPage != null && mViewPage == getCurrentPage();
        }

        @Override
        public PdfTileManager getTileManager() {
            return PdfReaderActivity.get().getTileManager();
        }

        @Override
        public List<PdfMediaItem> getMediaForPage(int rawPageIdx) {
            return PdfReaderActivity.get().getPdfMediaForPage(rawPageIdx);
        }

        @Override
        public boolean trackPdfMediaEvent(List<PdfMediaItem> mediaItems, String event) {
            return PdfReaderActivity.get().trackPdfMediaEvent(mediaItems, event);
        }

        @Override
        public boolean handlePdfMediaClick(List<PdfMediaItem> mediaItems) {
            return PdfReaderActivity.get().handlePdfMediaClick(mediaItems);
        }

        @Override
        public boolean isOverlayShown() {
            return PdfReaderActivity.get().isOverlayShown();
        }

        @Override
        public void hideOverlay() {
            PdfReaderActivity.get().hideOverlay();
        }

        @Override
        public void showOverlay() {
            PdfReaderActivity.get().showOverlay();
        }

        @Override
        public boolean isPortrait() {
            return PdfReaderActivity.get().isPortrait();
        }

        @Override
        public boolean getWidth50zoomFlag() {
            return PdfReaderActivity.get().getWidth50zoomFlag();
        }
    }
}
