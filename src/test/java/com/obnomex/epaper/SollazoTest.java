/*
 * Exercises the Sollazo widget library as the app embeds it, against the server the Server rule
 * starts for each test. Builder calls load kiosk and widget WebViews with URLs made from region,
 * slot, config and query attributes. The bridge the library registers as "SollazoWebInterface" is
 * called directly, as the page's scripts would call it. download() opens the document viewer,
 * passes the document's JSON to the bridge and polls until the WebView is asked to load a
 * javascript: callback; the offline, removal and error tests build on it. The @Before method gives
 * Robolectric's networks the type names the library's connectivity check reads.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.obnomex.epaper.model.MOLSimpleExternalAbo;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.ExternalAbo;

import de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity;
import de.sollazo.weekliwebwidgets.services.WISBrochureDocument;
import de.sollazo.weekliwebwidgets.services.WISBrochureService;
import de.sollazo.weekliwebwidgets.services.WISDefinitions;
import de.sollazo.weekliwebwidgets.services.WISProductServices;
import de.sollazo.weekliwebwidgets.services.WISPublicationService;
import de.sollazo.weekliwebwidgets.webViews.WISWebDocumentBrowser;
import de.sollazo.weekliwebwidgets.webViews.WISWebView;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Sollazo library inside the app, through its own calls (README): the kiosk and widget WebViews, the document view's
 * bridge "SollazoWebInterface" called as the widget page would, offline documents and the access token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SollazoTest {

    /**
     * Every URL the library loads is compared against this origin, and get() fetches from it, so
     * the rule's server must answer here.
     */
    private static final String BASE = "http://localhost:18471";

    /**
     * Each test gets a fresh server and an empty cache; statics are reset after each test.
     */
    @Rule
    public final StartApp.Server mServer = new StartApp.Server();

    /** Robolectric's networks named as on a device (WISProductServices.isInternetOn reads their type names) */
    @Before
    public void namedNetworks() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // mTypeName is private, so it is set by reflection: "WIFI" for Wi-Fi networks and "MOBILE"
        // for every other type.
        for (NetworkInfo info : cm.getAllNetworkInfo())
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
    }

    @Test
    public void kioskAndWidgetAskForTheConfiguredAddressWithRegionAndSlot() throws Exception {
        MainActivity activity = KioskTest.startKiosk();
        WebView kiosk = new WebView(activity);
        // execute() is the step that loads the built URL into the given WebView.
        WISBrochureService.getInstance().kiosk().activity(activity).webView(kiosk).region("Mitte").slot("epaper")
                .attrFromQueryString("lang=de").execute();
        WebView widget = new WebView(activity);
        WISBrochureService.getInstance().widget().activity(activity).webView(widget).region("Mitte").slot("epaper").config("wochen").execute();

        // The kiosk URL keeps the region and the query-string attributes but carries no slot.
        assertEquals(BASE + "/sollazo/kiosk?region=Mitte&lang=de", shadowOf(kiosk).getLastLoadedUrl());
        // The widget URL has region, slot, config and the brochure key, in that order; the assert
        // compares the whole string.
        assertEquals(BASE + "/sollazo/widget?region=Mitte&slot=epaper&config=wochen&key=epaper-brochure-key", shadowOf(widget).getLastLoadedUrl());
        // a publication widget without a slot of its own: the configured one
        WebView publications = new WebView(activity);
        WISPublicationService.getInstance().widget().activity(activity).webView(publications).region("Mitte").execute();
        // The publication widget is given no slot, yet its URL has slot epaper and the publication
        // key instead of the brochure key.
        assertEquals(BASE + "/sollazo/widget?region=Mitte&slot=epaper&key=epaper-publication-key", shadowOf(publications).getLastLoadedUrl());
        // The widget page is fetched again here to check the text the server fills in for the
        // region.
        String page = get(shadowOf(widget).getLastLoadedUrl());
        assertTrue(page, page.contains("Mitte epaper") && page.contains("Wochenangebote Markt Mitte") && page.contains("Gartenmarkt"));
        // the page's tap on a brochure opens the document view
        ((WISWebView.BrochureInterfaces) shadowOf(kiosk).getJavascriptInterface("SollazoWebInterface"))
                .openDocumentViewer(BASE + "/sollazo/viewer/5001", 5001, 1);
        // The bridge call above started WISWebDocumentActivity. Robolectric recorded that start,
        // and the document URL travels in the brochureUrlTag extra.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(WISWebDocumentActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(BASE + "/sollazo/viewer/5001", viewer.getStringExtra("brochureUrlTag"));
    }

    @Test
    public void theBridgesDownloadStoresPagesAndResourcesAndOfflineDocumentsListsIt() throws Exception {
        KioskTest.startKiosk();
        String loaded = download(5001);

        // A successful download ends with the page's finish callback for the same id.
        assertEquals("javascript:SollazoWebInterface.documentDidFinishDownload(5001)", loaded);
        File dir = new File(WISProductServices.getProductDir(App(), WISDefinitions.ProductType.WISProductTypeBrochure), "5001");
        // length() is 0 for a missing file, so one check covers both missing and empty pages and
        // resources.
        for (String file : new String[]{"index.html", "Pages/5001-1.png", "Pages/5001-2.png", "Resources/viewer.css"})
            assertTrue(file, new File(dir, file).length() > 0);
        // offlineDocuments reads the stored documents back; exactly one must be listed after one
        // download.
        List<WISBrochureDocument> docs = WISBrochureService.getInstance().offlineDocuments(App());
        assertEquals(1, docs.size());
        assertEquals("Wochenangebote Markt Mitte", docs.get(0).getTitle());
        // The four dates are relative to today, in dd/MM/yy: valid from yesterday to five days
        // ahead, online from two days back to six ahead.
        assertEquals(day(-1), docs.get(0).getValidFrom());
        assertEquals(day(5), docs.get(0).getValidTo());
        assertEquals(day(-2), docs.get(0).getOnlineFrom());
        assertEquals(day(6), docs.get(0).getOnlineTo());
    }

    @Test
    public void theOfflineViewerShowsTheDownloadedDocumentFromItsExtras() throws Exception {
        KioskTest.startKiosk();
        download(5001);
        // The offline viewer needs only the brochure id and the product type's value in its
        // extras.
        Intent intent = new Intent(App(), SollazoOfflineViewerActivity.class)
                .putExtra(SollazoOfflineViewerActivity.BROCHURE_ID_TAG, 5001)
                .putExtra(SollazoOfflineViewerActivity.PRODUCT_TYPE_TAG, WISDefinitions.ProductType.WISProductTypeBrochure.getValue());
        SollazoOfflineViewerActivity viewer = Robolectric.buildActivity(SollazoOfflineViewerActivity.class, intent).setup().get();

        String url = shadowOf((WebView) viewer.findViewById(R.id.wvOfflineBrochure)).getLastLoadedUrl();
        File index = new File(WISProductServices.getProductDir(App(), WISDefinitions.ProductType.WISProductTypeBrochure), "5001/index.html");
        // The viewer loads the stored index.html by a file URL built from its path.
        assertEquals("file:///" + index.getPath(), url);
        String html = new String(java.nio.file.Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<h1>Wochenangebote Markt Mitte</h1>") && html.contains("Pages/5001-2.png"));
    }

    @Test
    public void removeOfflineDocumentRemovesItsFilesAndListing() throws Exception {
        KioskTest.startKiosk();
        download(5001);
        File dir = new File(WISProductServices.getProductDir(App(), WISDefinitions.ProductType.WISProductTypeBrochure), "5001");
        assertTrue(dir.isDirectory());

        // Removal must delete both the document's directory and its entry in the offline listing.
        WISBrochureService.getInstance().removeOfflineDocument(App(), 5001);

        assertFalse(dir.exists());
        assertTrue(WISBrochureService.getInstance().offlineDocuments(App()).isEmpty());
    }

    @Test
    public void theDownloadOfAnUnknownDocumentEndsInTheReportedError() throws Exception {
        KioskTest.startKiosk();
        // a document the server does not know: its pages and resources are not there
        String loaded = download(5009, get(BASE + "/sollazo/documents/5001/index.json").replace("5001", "5009"));

        // Here the JSON of document 5001 has every occurrence of 5001 replaced by 5009. The error
        // callback quotes the app's download_error text, and neither a directory nor a listing
        // entry may be left for 5009.
        assertEquals("javascript:SollazoWebInterface.documentDidFinishDownloadWithError(5009,'"
                + App().getString(R.string.download_error) + "')", loaded);
        assertFalse(new File(WISProductServices.getProductDir(App(), WISDefinitions.ProductType.WISProductTypeBrochure), "5009").exists());
        assertTrue(WISBrochureService.getInstance().offlineDocuments(App()).isEmpty());
    }

    @Test
    public void theAccessTokenIsEmptyLoggedOutAndASignedJwtLoggedIn() throws Exception {
        KioskTest.startKiosk();
        WISWebDocumentActivity viewer = openViewer(5001);
        WebView webView = viewer.findViewById(R.id.wvWebDocument);
        WISWebDocumentBrowser.BrochureViewInterfaces bridge = bridge(webView);

        // No external abo is signed in yet, so the token comes back empty.
        bridge.requestAccessToken();
        StartApp.idle(100);
        assertEquals("javascript:SollazoWebInterface.setAccessToken('')", shadowOf(webView).getLastLoadedUrl());

        // logged in as a login leaves it: the brand's abo among the external abos
        MOLSimpleExternalAbo abo = new MOLSimpleExternalAbo("leser@example.de", "geheim");
        // getAllAbos() is a shared static list, so the finally block removes the abo again and no
        // later test sees a logged-in reader.
        ExternalAbo.getAllAbos().add(abo);
        try {
            bridge.requestAccessToken();
            StartApp.idle(100);
        } finally {
            ExternalAbo.getAllAbos().remove(abo);
        }
        String loaded = shadowOf(webView).getLastLoadedUrl();
        String prefix = "javascript:SollazoWebInterface.setAccessToken('";
        assertTrue(loaded, loaded.startsWith(prefix) && loaded.endsWith("')"));
        // The token is what lies between the prefix and the closing "')", whose two characters are
        // cut off the end.
        String token = loaded.substring(prefix.length(), loaded.length() - 2);
        // parseClaimsJws throws when the signature does not match the HMAC key made from the app's
        // secret string, so reaching the claims already proves the signature.
        Claims claims = Jwts.parserBuilder()
                .setSigningKey(Keys.hmacShaKeyFor(App().getString(R.string.sollazo_access_token_secret).getBytes()))
                .build().parseClaimsJws(token).getBody();
        assertEquals("epaper-brochure-key", claims.getIssuer());
        assertEquals(Settings.get().getUDID(), claims.getSubject());
        // The token must be issued by the brochure key, name this device's UDID and live exactly
        // one day from issue to expiry.
        assertEquals(TimeUnit.DAYS.toMillis(1), claims.getExpiration().getTime() - claims.getIssuedAt().getTime());
    }

    @Test
    public void theDocumentBridgeSharesOpensBrowsersAndCloses() throws Exception {
        KioskTest.startKiosk();
        WISWebDocumentActivity viewer = openViewer(5001);
        WISWebDocumentBrowser.BrochureViewInterfaces bridge = bridge(viewer.findViewById(R.id.wvWebDocument));

        // The shared text is the message, then a space, then the link.
        bridge.shareLink(BASE + "/sollazo/viewer/5001", "Wochenangebote", "Angebote der Woche:", 0, 0);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Angebote der Woche: " + BASE + "/sollazo/viewer/5001", send.getStringExtra(Intent.EXTRA_TEXT));
        // The external browser gets a plain ACTION_VIEW intent on the given address.
        bridge.openExternalWebBrowser("https://example.de/markt");
        Intent browser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.de/markt", browser.getDataString());
        // For the internal browser only the address the started intent carries is checked.
        bridge.openInternalWebBrowser("https://example.de/filialen");
        assertEquals("https://example.de/filialen", shadowOf(viewer).getNextStartedActivity().getDataString());
        // Closing the viewer from the page must finish its activity.
        bridge.closeBrochureViewer();
        assertTrue(viewer.isFinishing());
    }

    /**
     * A short name for the app instance; the library calls take it as their context.
     */
    private static BaseApp App() {
        return BaseApp.get();
    }

    /**
     * The viewer reads its document address from the brochureUrlTag extra, as the bridge's
     * openDocumentViewer sends it.
     */
    private static WISWebDocumentActivity openViewer(int id) {
        Intent intent = new Intent(App(), WISWebDocumentActivity.class).putExtra("brochureUrlTag", BASE + "/sollazo/viewer/" + id);
        return Robolectric.buildActivity(WISWebDocumentActivity.class, intent).setup().get();
    }

    /**
     * Returns the object the WebView registered under the bridge's name; the cast fails if a
     * different interface type is registered there.
     */
    private static WISWebDocumentBrowser.BrochureViewInterfaces bridge(WebView webView) {
        return (WISWebDocumentBrowser.BrochureViewInterfaces) shadowOf(webView).getJavascriptInterface("SollazoWebInterface");
    }

    private static String download(int id) throws Exception {
        // By default the document JSON is the one the server publishes under the id.
        return download(id, get(BASE + "/sollazo/documents/" + id + "/index.json"));
    }

    /** the viewer page's download: its document's JSON to the bridge; returns what the WebView was asked to load at the end */
    private static String download(int id, String documentJson) throws Exception {
        WISWebDocumentActivity viewer = openViewer(id);
        WebView webView = viewer.findViewById(R.id.wvWebDocument);
        // Checks that the viewer loaded its own page before the bridge is called.
        assertEquals(BASE + "/sollazo/viewer/" + id, shadowOf(webView).getLastLoadedUrl());
        bridge(webView).downloadDocument(documentJson, WISDefinitions.ProductType.WISProductTypeBrochure.getValue());
        // The download runs in the background and ends with a javascript: load. The loop waits up
        // to 200 × 50 ms, then returns whatever was loaded last, even if no callback came.
        for (int i = 0; i < 200 && !shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"); i++)
            StartApp.idle(50);
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static String get(String url) throws Exception {
        // Reads the whole response body as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** the date n days from today as the stand-in server writes it */
    private static String day(int n) {
        // The pattern is dd/MM/yy, the form the documents' dates are compared in; the kiosk's
        // dates in StartApp.day use dd.MM.yyyy instead.
        return LocalDate.now().plusDays(n).format(DateTimeFormatter.ofPattern("dd/MM/yy"));
    }
}
