package com.obnomex.pdftest;

import android.os.Bundle;
import android.widget.Toast;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.download.zip.ZipDir;

/**
 * Test screen of the pdf reader: the bookmarks of all issues (PdfTestBookmarksFragment); a tap opens
 * the issue in the reader at the bookmarked page.
 */
public class PdfTestActivity extends P4PActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdftest_activity);
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, so adding it again would stack a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.pdftestFragmentContainer, new PdfTestBookmarksFragment())
                    .commit();
        }
    }

    /**
     * Opens the downloaded document (or its preview) in the reader.
     *
     * @param rawPageIdx the page to show first
     */
    public void openPdf(PdfDocument document, int rawPageIdx, boolean preview, boolean portrait50Zoom, boolean landscape50Zoom) {
        // A null document is ignored without a message.
        if (document == null) {
            return;
        }
        ZipDir zipDir = preview ? App.get().getPreviewZipDirForDoc(document) : App.get().getZipDirForDoc(document);
        // Only a zip dir with status 3 is opened. A missing zip dir or any other status shows the
        // not-downloaded message instead.
        if (zipDir == null || zipDir.getStatus() != 3) {
            Toast.makeText(this, R.string.pdf_notDownloaded, Toast.LENGTH_LONG).show();
            return;
        }
        startActivity(PdfReaderActivity.createIntent(this, document, zipDir, rawPageIdx, preview, portrait50Zoom, landscape50Zoom));
    }
}
