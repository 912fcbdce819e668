/*
 * Exercises the app's purchase paths against the local server and a store API whose purchases are
 * set by the tests: the buy deeplink, a store subscription verified by the server and restored
 * after a simulated reinstall, the trial, the free issue, and a print subscription listed by the
 * server. Each test starts from an empty store and usually edits the server's data copy first,
 * with serveWithPlaces rewriting places.json. It then starts the kiosk with the onboarding marked
 * as shown. Results are read from the abo model's access answers, from the server's request log
 * filtered by requests, and from the status of a tapped download. reinstall wipes preferences and
 * files and clears the Settings singleton and App's state, so the next start behaves like a first
 * launch.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.obnomex.epaper.onboarding.OnboardingFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.SkuItem;
import com.obnomex.paylib.googleplaylib.PayLibGooglePlayApi;
import com.obnomex.stubserver.P4PStubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Purchases through the store stand-in (which owns only what a test records) verified by the stand-in payment server:
 * the buy deeplink, a subscription restored after a reinstall, the trial and the free issue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class PurchaseTest {

    @Rule
    public final StartApp.Server mServer = new StartApp.Server();
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Before
    public void emptyStore() {
        // The store's recorded purchases and attempts are static, so they are cleared before every
        // test.
        PayLibGooglePlayApi.clearPurchases();
    }

    private static PdfDocument doc(int id) {
        return App.get().getState().getPdfPlaces().findDocumentById(id);
    }

    /**
     * Keeps the server's log lines that start with the prefix, in log order; for example "POST
     * /api/payments/buy" keeps only the verification requests.
     */
    private List<String> requests(String prefix) {
        List<String> found = new ArrayList<>();
        for (String request : mServer.get().getRequests())
            if (request.startsWith(prefix))
                found.add(request);
        return found;
    }

    /** serves a copy of the stand-in data whose places.json has the replacements (pairs of text and its replacement) */
    private File serveWithPlaces(String... replacements) throws Exception {
        // Creates a folder named data; calling this twice in one test makes newFolder throw,
        // because the folder already exists.
        File data = mTmp.newFolder("data");
        Path from = new File(P4PStubServer.DEFAULT_DATA_DIR).toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists a folder before its contents, so each directory is created before
            // its files are copied. REPLACE_EXISTING lets the root, already created by newFolder,
            // be copied onto itself.
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, data.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        Path places = data.toPath().resolve("pdf/places.json");
        String json = new String(Files.readAllBytes(places), StandardCharsets.UTF_8);
        // Replacements come in pairs, so their count must be even; each text must occur, and every
        // occurrence is replaced.
        for (int i = 0; i < replacements.length; i += 2) {
            assertTrue(replacements[i], json.contains(replacements[i]));
            json = json.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(places, json.getBytes(StandardCharsets.UTF_8));
        // The server switches to the edited copy before the app starts.
        mServer.serve(data);
        return data;
    }

    @Test
    public void theBuyDeeplinkEndsUnpaidWithoutAStorePurchaseAndPaidWithOne() throws Exception {
        Files.write(mServer.serveCopy(mTmp.newFolder("data")).toPath().resolve("access.json"),
                "{\"openDocuments\": [4001]}".getBytes(StandardCharsets.UTF_8));
        App.editPreferences().putBoolean(OnboardingFragment.PREF_ONBOARDING_SHOWED, true).commit();
        // The deeplink names place 101 and product tagblatt.stadt.abo30; starting with it makes
        // the app try the store purchase at once.
        Intent buy = new Intent(Intent.ACTION_VIEW, Uri.parse("obnomex://engine/buy/101/tagblatt.stadt.abo30"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, buy).setup();
        StartApp.waitForInit();

        // With nothing recorded in the store, the attempt is made but nothing is paid, so the
        // server is never asked to verify anything.
        assertEquals(List.of("tagblatt.stadt.abo30"), PayLibGooglePlayApi.getPurchaseAttempts());
        assertFalse(App.get().abo().hasProduct("tagblatt.stadt.abo30"));
        assertFalse(App.get().abo().hasDocAccess(doc(1003)));
        assertEquals(List.of(), requests("POST /api/payments/buy"));

        // the store account pays: the purchase from the newest issue on is verified by the server, which lets the device download it
        PayLibGooglePlayApi.recordSubscription("tagblatt.stadt.abo30", "GPA.0815", "token-0815",
                new java.util.Date(), new java.util.Date(System.currentTimeMillis() + 30 * 86400000L));
        // Delivering the same deeplink again to the running activity retries the purchase, which
        // now finds the recorded subscription.
        main.newIntent(buy);
        StartApp.idle(1500);
        assertEquals(1, requests("POST /api/payments/buy").size());
        assertTrue(App.get().abo().hasProduct("tagblatt.stadt.abo30"));
        assertEquals(3, StartApp.tapAndWaitForDownload(main.get(), 1003).getStatus());
    }

    @Test
    public void aSubscriptionBoughtIsVerifiedByTheServerAndRestoredAfterAReinstall() throws Exception {
        ActivityController<MainActivity> first = startKiosk();
        // the store account holds the subscription, bought four days ago
        PayLibGooglePlayApi.recordSubscription("tagblatt.stadt.abo30", "GPA.4711", "token-4711",
                new java.util.Date(System.currentTimeMillis() - 4 * 86400000L), new java.util.Date(System.currentTimeMillis() + 26 * 86400000L));
        // The product is taken from place group 101's loaded products; the SkuItem names the same
        // product as a subscription.
        AboProduct abo30 = App.get().getState().getPdfPlaces().findGroupById(101).getProductById("tagblatt.stadt.abo30");
        SkuItem item = new SkuItem("tagblatt.stadt.abo30", SkuItem.SkuItemType.SUBSCRIPTION, true);
        List<Boolean> results = new ArrayList<>();

        // as a brand's buy button: the store's purchase, then the app's
        App.get().purchaseWithPayLib(first.get(), (error, sku, paid, tag) -> {
            results.add(paid);
            if (paid)
                results.add(App.get().finalizePurchaseSuccess((PurchaseTag) tag, sku.getTransactionId(), false));
        }, abo30, item, new PurchaseTag(abo30, doc(1001), item));

        // The callback adds paid and then the result of finalizePurchaseSuccess, so [true, true]
        // means both the store purchase and the app's finalization succeeded.
        assertEquals(List.of(true, true), results);
        assertEquals(1, requests("POST /api/payments/buy").size());
        assertTrue(App.get().abo().hasDocAccess(doc(1002)));
        assertEquals(3, StartApp.tapAndWaitForDownload(first.get(), 1002).getStatus());
        // The UDID is kept to show that the reinstall produced a new one.
        String udid = Settings.get().getUDID();

        // a reinstall: fresh app data, a new UDID, the same store account; the init (AppID) restores the store's purchases
        first.pause().stop().destroy();
        // reinstall deletes the data while the app object lives on, and the next kiosk start then
        // runs like a first launch.
        reinstall();
        MainActivity reinstalled = startKiosk().get();
        assertNotEquals(udid, Settings.get().getUDID());

        // The restored item keeps the transaction id the store recorded.
        AboModel.Item restored = App.get().abo().getAllAbos().get(0);
        assertEquals("GPA.4711", restored.getTransactionId());
        assertTrue(App.get().abo().hasDocAccess(doc(1002)));
        assertFalse(App.get().abo().hasDocAccess(doc(2002)));
        // the region's Prospekte stay free after the restore
        assertTrue(App.get().abo().hasDocAccess(doc(4001)));
        // The restore asks the server for the payments under the new UDID exactly once.
        assertEquals(1, requests("POST /api/payments/list/" + Settings.get().getUDID()).size());
        // the restored purchase is synced: the server lets the new install download the issue
        for (int i = 0; i < 50 && !App.get().abo().getUnsyncedItems().isEmpty(); i++)
            StartApp.idle(50);
        // Waits up to 50 times 50 ms for the unsynced items to clear before the download.
        assertEquals(3, StartApp.tapAndWaitForDownload(reinstalled, 1002).getStatus());
    }

    @Test
    public void theTrialGrantsItsDayOnceAndTheNextInitRestoresItWithoutAskingAgain() throws Exception {
        // Adds probeaboDays 1 to the place tagged news,stadt, and puts a probeAbo product with
        // subscriptionPeriod 0 in front of abo30.
        File data = serveWithPlaces("\"tags\": \"news,stadt\"}", "\"tags\": \"news,stadt\", \"probeaboDays\": 1}",
                "{\"productId\": \"tagblatt.stadt.abo30\"", "{\"productId\": \"probeAbo.tagblatt.stadt\", \"subscriptionPeriod\": 0, \"available\": 1},\n"
                        + "        {\"productId\": \"tagblatt.stadt.abo30\"");
        Files.write(data.toPath().resolve("access.json"), "{\"openDocuments\": [4001]}".getBytes(StandardCharsets.UTF_8));
        // The init grants the trial: the newest issue, 1003, opens, but 1002 does not.
        startKiosk();
        assertTrue(App.get().abo().hasDocAccess(doc(1003)));
        assertFalse(App.get().abo().hasDocAccess(doc(1002)));
        // There is one trial request, and the sync of its purchase then sends one buy request.
        assertEquals(1, requests("POST /api/payments/probeabo").size());
        for (int i = 0; i < 50 && !App.get().abo().getUnsyncedItems().isEmpty(); i++)
            StartApp.idle(50);
        assertEquals(1, requests("POST /api/payments/buy").size());

        // the app forgets its trial: the next init gets it back from the purchases the server lists for the AppID
        App.get().abo().clearAbos();
        App.get().abo().clearTmpAbos();
        BaseApp.get().regionModel().setProbeAboChecked(false, false);
        App.get().initApp(true);
        StartApp.waitForInit();
        assertTrue(App.get().abo().hasDocAccess(doc(1003)));
        assertEquals(1, requests("POST /api/payments/probeabo").size());
    }

    @Test
    public void theFreeIssueIsGrantedByTheServerOnce() throws Exception {
        // Gives the place whose entry ends with pdfSize 1827 a freeIssue product for issue 1002.
        serveWithPlaces("\"pdfSize\": 1827}", "\"pdfSize\": 1827, \"products\": [{\"productId\": \"freeIssue.tagblatt.1002\", \"subscriptionPeriod\": 1, \"available\": 1}]}");
        MainActivity activity = startKiosk().get();
        List<Boolean> results = new ArrayList<>();

        // The call returns true here, and its callback has reported success by the time the 1500
        // ms idle ends.
        assertTrue(App.get().purchaseFreeIssue(doc(1002), null, false, (issue, ref, success) -> results.add(success)));
        StartApp.idle(1500);

        assertEquals(List.of(true), results);
        assertTrue(App.get().abo().hasDocAccess(doc(1002)));
        assertEquals(3, StartApp.tapAndWaitForDownload(activity, 1002).getStatus());
        // The second call, with true as its third argument, reaches the server (two buy requests
        // in all) but reports failure, since the issue was already granted.
        App.get().purchaseFreeIssue(doc(1002), null, true, (issue, ref, success) -> results.add(success));
        StartApp.idle(1500);
        assertEquals(List.of(true, false), results);
        assertEquals(2, requests("POST /api/payments/buy").size());
    }

    @Test
    public void aPrintSubscriptionTheServerListsGrantsItsPlaceAndOneNoLongerListedTakesItBack() throws Exception {
        // Marks the place as print abo TB-STADT; printabos.json then lists one print abo for this
        // device's UDID.
        File data = serveWithPlaces("\"tags\": \"news,stadt\"}", "\"tags\": \"news,stadt\", \"printAboId\": \"TB-STADT\"}");
        Files.write(data.toPath().resolve("access.json"), "{\"openDocuments\": [4001]}".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = startKiosk().get();
        Path printAbos = data.toPath().resolve("payments/printabos.json");
        Files.write(printAbos, ("{\"printAbos\": [{\"code\": \"4711\", \"email\": \"leser@tagblatt\", \"pdfPlace\": 101, "
                + "\"objectId\": \"TB-STADT\", \"since\": \"{DAY-30}\", \"accounts\": [\"" + Settings.get().getUDID() + "\"]}]}")
                .getBytes(StandardCharsets.UTF_8));

        // Both flags set to true make the restore fetch the print abos once, as the request log
        // then shows.
        assertTrue(App.get().restoreAbos(App.get().getState(), App.get().abo(), App.get().archive(), true, true));

        // The product id joins "PrintAbo", the code, the email and the place id with dots.
        assertEquals("PrintAbo.4711.leser@tagblatt.101", App.get().abo().getPrintAbos().get(0).getProductId());
        assertTrue(App.get().abo().hasDocAccess(doc(1001)));
        assertFalse(App.get().abo().hasDocAccess(doc(2002)));
        assertEquals(List.of("GET /api/printabo"), requests("GET /api/printabo"));
        assertEquals(3, StartApp.tapAndWaitForDownload(activity, 1002).getStatus());
        // the print subscription ended: the server no longer lists it
        Files.write(printAbos, "{\"printAbos\": []}".getBytes(StandardCharsets.UTF_8));
        // Restoring against the empty list removes the print abo and the access it gave.
        App.get().restoreAbos(App.get().getState(), App.get().abo(), App.get().archive(), true, true);
        assertTrue(App.get().abo().getPrintAbos().isEmpty());
        assertFalse(App.get().abo().hasDocAccess(doc(1001)));
    }

    /**
     * Marks the onboarding as shown, builds the activity through its full lifecycle and waits for
     * the init; the controller is returned so a test can destroy the activity later.
     */
    static ActivityController<MainActivity> startKiosk() throws Exception {
        App.editPreferences().putBoolean(OnboardingFragment.PREF_ONBOARDING_SHOWED, true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.waitForInit();
        return controller;
    }

    /** the app's data as after a new install: no files, no preferences, settings with a new UDID */
    static void reinstall() throws Exception {
        // Clears the shared preferences, then deletes the files folder and the base storage
        // folder, the folders included.
        App.getPreferences().edit().clear().commit();
        for (File dir : new File[]{App.get().getFilesDir(), App.get().getBaseStorageDir()}) {
            try (Stream<Path> files = Files.walk(dir.toPath())) {
                // Reverse order deletes each folder's contents before the folder itself.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        // as in a new process: no settings, no state
        for (Field field : new Field[]{Settings.class.getDeclaredField("smSingleton"), App.class.getDeclaredField("mState")}) {
            field.setAccessible(true);
            // Settings' smSingleton is static, so it is set on null; App's mState belongs to the
            // App instance, so it is set on App.get().
            field.set(field.getType() == Settings.class ? null : App.get(), null);
        }
    }
}
