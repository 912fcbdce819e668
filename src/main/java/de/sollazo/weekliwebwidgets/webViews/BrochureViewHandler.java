/*
 * Carries out requests that the page's script sends through the browser's JavaScript bridge, using
 * the owning WISWebDocumentBrowser's activity, web view and document settings. It opens links,
 * shares text, closes the screen, downloads a document, returns a stored offline document and
 * handles access-token requests and failures. A download is saved under the product directory plus
 * the document id. A DocumentDownloadListener bound to that id and type reports the outcome back
 * through the browser. Replies to the page are javascript: URLs that call SollazoWebInterface
 * functions, so the browser's webView must be set for them to arrive.
 */
package de.sollazo.weekliwebwidgets.webViews;

import android.content.Intent;

import de.sollazo.weekliwebwidgets.download.WISDownloaderConf;
import de.sollazo.weekliwebwidgets.download.WISFilesDownloader;
import de.sollazo.weekliwebwidgets.services.WISBrochureDocument;
import de.sollazo.weekliwebwidgets.services.WISDefinitions;
import de.sollazo.weekliwebwidgets.services.WISProductServices;
import de.sollazo.weekliwebwidgets.services.WISPublicationDocument;
import de.sollazo.weekliwebwidgets.services.WISSollazoService;

import java.util.ArrayList;

import org.json.JSONObject;

class BrochureViewHandler implements WISWebDocumentBrowser.BrochureViewInterfaces.OnBrochureViewListener {

    /**
     * Read on every call rather than copied, so the browser's activity, webView and documentConf
     * must already be set when the page calls in.
     */
    final WISWebDocumentBrowser browser;

    BrochureViewHandler(WISWebDocumentBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void onExternalWebBrowser(String url) {
        // A null URL from the page is ignored without any message.
        if (url == null) {
            return;
        }
        WISProductServices.openExternalWebBrowser(browser.activity,url);
    }

    @Override
    public void onInternalWebBrowser(String url) {
        if (url == null) {
            return;
        }
        WISProductServices.openInternalWebBrowser(browser.activity,url);
    }

    @Override
    public void onShareLink(String link, String title, String message) {
        // Nothing is shared without an activity or a link.
        if (browser.activity != null && link != null) {
            String text = "";
            // Shared text rules: with title "Sale", no message and link L, the body is "Sale L".
            // When both are given the message wins and the title only heads the chooser. With
            // neither, the body is the link alone.
            if (title != null && message == null) {
                text = title + " " + link;
            }
            if (message != null && title == null) {
                text = message + " " + link;
            }
            if (title != null && message != null) {
                text = message + " " + link;
            }
            String body;
            if (title == null && message == null) {
                body = link;
            } else {
                body = text;
            }
            // Only an empty link with no title or message gives an empty body, because any other
            // combination adds a space.
            if (!body.equals("")) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                sendIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, title);
                browser.activity.startActivity(shareIntent);
            }
        }
    }

    @Override
    public void onClose() {
        // There is no null check here, but start() refuses to run without an activity.
        browser.activity.finish();
    }

    @Override
    public void onDownloadDocument(String url, int type) {
        WISDefinitions.ProductType  productType = WISDefinitions.ProductType.fromInt(type);
        // The id stays 0 when no product is returned or the type matches neither case, so files
        // then go to a directory ending in "/0".
        int id = 0;
        // The returned object's class depends on the product type, which is why the switch below
        // picks the cast.
        Object obj = WISProductServices.saveGetNewProduct(browser.activity,productType, url);
        switch (productType) {
            case WISProductTypeBrochure: {
                WISBrochureDocument document = (WISBrochureDocument) obj;
                if (document != null){
                    id = document.getId();
                }
            }
            break;
            case WISProductTypePublication: {
                WISPublicationDocument document = (WISPublicationDocument) obj;
                if (document != null){
                    id = document.getId();
                }
            }
            break;
        }

        ArrayList<WISDownloaderConf> downloadInfo =  WISProductServices.getUrls(obj, productType, browser.activity);
        // For a product directory D and id 7, the download root is "D/7".
        String dirPath = WISProductServices.getProductDir(browser.activity, productType) + "/" + id;
        WISFilesDownloader docDownload = new WISFilesDownloader(browser.activity.getSupportFragmentManager(), browser.activity);
        docDownload.setRootDirectory(dirPath);
        docDownload.progressStyle(browser.documentConf);
        int finalId = id;
        // The listener carries the id and type so cancel or error can delete this product and name
        // it to the page.
        docDownload.setOnDownloadListener(new DocumentDownloadListener(this, finalId, productType));
        docDownload.download(downloadInfo);
    }

    @Override
    public void onOfflineDocument(int id, int type){
        if (browser.webView == null) {
            return;
        }
        WISDefinitions.ProductType  productType = WISDefinitions.ProductType.fromInt(type);
        JSONObject item = WISProductServices.getJsonDocument(browser.activity, productType,id);
        // A null item means there is no stored document, and the page gets no reply.
        if (item == null){
            return;
        }
        // Bridge methods run off the UI thread, so the web view call is posted to it.
        browser.webView.post(() -> {
            String documentJson = null;
            // An empty JSON object is sent as null, for example
            // "setOfflineDocumentForIdentifier(null, 5)".
            if (item.length() > 0) {
                documentJson = item.toString();
            }
            browser.webView.loadUrl("javascript:SollazoWebInterface.setOfflineDocumentForIdentifier("+ documentJson + ", " + id +")");
        });
    }

    @Override
    public void  onRequestAccessToken(){
        browser.setAccessToken();
    }

    @Override
    public  void onSetAccessTokenFailedWithError(int error, String message){
        // The error reaches the app-wide context only if one is registered; otherwise it is
        // dropped.
        WISSollazoService.ApplicationContext applicationContext = WISSollazoService.getInstance().applicationContext;
        if (applicationContext != null) {
            applicationContext.setAccessTokenFailedWithError(error, message);
        }
    }
}
