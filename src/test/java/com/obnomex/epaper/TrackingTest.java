package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.p4p.App;

import de.infonline.lib.IOLSession;
import de.infonline.lib.IOLSessionType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's tracking as the servers see it: P4P-life's tracker gets its config (batches of at most 2 events) from the
 * stand-in server and posts the events of the kiosk's downloads and opens there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class TrackingTest {

    @Rule
    public final StartApp.Server mServer = new StartApp.Server();

    /** the events the server received, each as "category p2" (p2: the issue of issue events), oldest first */
    private List<String> trackedEvents() throws Exception {
        List<String> events = new ArrayList<>();
        for (List<String> batch : mServer.get().getTrackedEventBatches()) {
            // Each batch must hold at most 2 events, the batch size the tracker's config sets.
            assertTrue(batch.toString(), batch.size() <= 2);
            for (String event : batch) {
                JSONObject json = new JSONObject(event);
                // A missing p2 gives "", so an event without an issue reads as "session_start ",
                // trailing space included.
                events.add(json.getString("c") + " " + json.optString("p2"));
            }
        }
        return events;
    }

    @Test
    public void downloadsAndOpensOfIssuesReachTheServerInBatches() throws Exception {
        MainActivity kiosk = KioskTest.startKiosk();
        // the tracker sends only for an install with an AppID (App.setupP4PLifeTrackingCustomParams): the init asked for it
        StartApp.tapAndWaitForDownload(kiosk, 1001);
        StartApp.row(kiosk, 1001).itemView.performClick();
        assertTrue(shadowOf(kiosk).getNextStartedActivity() != null);
        StartApp.tapAndWaitForDownload(kiosk, 1002); // refused by the server

        List<String> events = trackedEvents();
        // Batches are sent later, so this polls for at most 100 × 100 ms until the failed
        // download's event arrives.
        for (int i = 0; i < 100 && !events.contains("download_fail 1002"); i++) {
            StartApp.idle(100);
            events = trackedEvents();
        }
        assertTrue(mServer.get().getRequests().contains("GET /api/p4plife/tracking/" + App.get().getPackageName() + ".config.json"));
        assertTrue(events.toString(), events.contains("session_start "));
        int download = events.indexOf("download 1001");
        // A missing event gives -1 from indexOf, which breaks this order, so all three must be
        // present.
        assertTrue(events.toString(), 0 <= download && download < events.indexOf("open_issue 1001")
                && events.indexOf("open_issue 1001") < events.indexOf("download_fail 1002"));
    }

    @Test
    public void aFailedAndARightLoginAreCountedByGAAndIVW() throws Exception {
        MainActivity kiosk = KioskTest.startKiosk();
        OnboardingTest.openMenuEntry(kiosk, R.string.menu_login);
        LoginTest.login(kiosk, "leser", "falsch");

        List<String> ga = FirebaseAnalytics.getInstance(kiosk).getLoggedEvents();
        assertTrue(ga.toString(), ga.get(ga.size() - 1).startsWith("buttonClick EventCategory=Anmeldung "));
        List<String> ivw = IOLSession.getSessionForType(IOLSessionType.SZM).getLoggedEvents();
        assertEquals("Failed " + BaseApp.get().getIVWOfferIdentifier() + "_login", ivw.get(ivw.size() - 1));

        LoginTest.login(kiosk, "leser@tagblatt.test", "stadt-2025");
        ivw = IOLSession.getSessionForType(IOLSessionType.SZM).getLoggedEvents();
        assertEquals("Succeeded " + BaseApp.get().getIVWOfferIdentifier() + "_login", ivw.get(ivw.size() - 1));
        // The right login adds exactly one Firebase event to the ones before it.
        assertEquals(ga.size() + 1, FirebaseAnalytics.getInstance(kiosk).getLoggedEvents().size());

        // P4P-life's login event names the subscription and the last day it covers (today)
        JSONObject login = null;
        // If no matching event arrives within 100 × 100 ms, login stays null and the asserts below
        // throw.
        for (int i = 0; i < 100 && login == null; i++) {
            StartApp.idle(100);
            for (List<String> batch : mServer.get().getTrackedEventBatches())
                for (String event : batch) {
                    JSONObject json = new JSONObject(event);
                    if (json.getString("c").equals("login") && json.optString("p1").equals("1"))
                        login = json;
                }
        }
        assertEquals("[\"TAGBLATT_STADT\"]", login.getString("p2"));
        // p3 is in epoch seconds of today's midnight in the device's zone.
        assertEquals(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond(), login.getLong("p3"));
    }

    /** the login outlives the test in ExternalAbo's statics: as in a new process, there is none */
    @After
    public void forgetLogins() throws Exception {
        LoginTest.forgetLogins();
    }
}
