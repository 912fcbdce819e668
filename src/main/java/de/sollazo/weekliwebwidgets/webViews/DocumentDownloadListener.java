/*
 * Turns the download outcome for one document into browser and page updates. Cancel and pause both
 * go to onDownloadCancel, which deletes the stored product. Errors go to onDownloadError. On
 * finish, the page is told through documentDidFinishDownload(id), and a toast is shown if toasts
 * are enabled.
 */
package de.sollazo.weekliwebwidgets.webViews;

import android.widget.Toast;

import de.sollazo.weekliwebwidgets.R;
import de.sollazo.weekliwebwidgets.download.WISFilesDownloader;
import de.sollazo.weekliwebwidgets.services.WISDefinitions;

class DocumentDownloadListener implements WISFilesDownloader.OnDownload {

    DocumentDownloadListener(BrochureViewHandler handler, int id, WISDefinitions.ProductType type) {
        this.handler = handler;
        this.id = id;
        this.type = type;
    }

    final BrochureViewHandler handler;
    final int id;
    final WISDefinitions.ProductType type;

    @Override
    public void onCancel() {
        handler.browser.onDownloadCancel(type, id);
    }

    @Override
    public void onError(int error) {
        handler.browser.onDownloadError(type, id, error);
    }

    @Override
    public void onFinish() {
        // Unlike cancel or error, finishing leaves the stored product in place.
        if (handler.browser.webView != null){
            handler.browser.webView.loadUrl("javascript:SollazoWebInterface.documentDidFinishDownload(" + id + ")");
        }
        // The resource text is used unless documentConf supplies its own finish text.
        String message = (String) handler.browser.activity.getResources().getText(R.string.download_success);
        if (handler.browser.documentConf != null && handler.browser.documentConf.getDownloadFinishText() != null) {
            message = handler.browser.documentConf.getDownloadFinishText();
        }
        if (handler.browser.showToastMessage) {
            Toast.makeText(handler.browser.activity, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause() {
        handler.browser.onDownloadCancel(type, id);
    }
}
