/*
 * Drives the app's push features the way a user would, against a local server started for each
 * test. It covers the onboarding push page and the menu's push page, the auto-download switch, and
 * a push delivered to the push service that is shown as a notification and then opened. Server
 * state is checked through get() and subscribed(). Each test starts from cleared statics, so
 * nothing carries over from an earlier test. The waits after each click come from StartApp.idle: a
 * server call made by a click has finished only after that idle time.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.epaper.onboarding.OnboardingFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.Settings;
import com.obnomex.pushlib.PushService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Push as a user meets it: the onboarding's and the menu's push page, a push shown as a notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PushTest {

    /**
     * A fresh server for each test; it serves the base URL, the channel list and the confirmed
     * push opens that the tests read.
     */
    @Rule
    public final StartApp.Server mServer = new StartApp.Server();

    /**
     * PushService's notification channels and GlobalAppMonitor (with the count of the earlier tests' activities) are kept in
     * statics that outlive a Robolectric test: as in a new process, there are none
     */
    @Before
    public void newProcess() throws Exception {
        // Both channel fields are cleared so that the first push of a test creates its
        // notification channels again.
        for (String name : new String[]{"mChannel", "mSilentChannel"})
            clearStatic(PushService.class, name);
        clearStatic(GlobalAppMonitor.class, "mInstance");
        clearStatic(GlobalAppMonitor.class, "mAppContext");
    }

    /**
     * Sets the named static field to null through reflection. The null receiver is ignored for a
     * static field. If a field is renamed, getDeclaredField throws and every test fails in
     * newProcess.
     */
    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        // Needed because the fields may be private. Without it, set() throws
        // IllegalAccessException.
        field.setAccessible(true);
        field.set(null, null);
    }

    /** what the stand-in server answers to a GET of the path under its base URL */
    private static String get(String path) throws Exception {
        // The server base is the push URL with "/api/push/mobile" removed. For example,
        // "<base>/api/push/mobile" plus path "/api/push/x" becomes "<base>/api/push/x".
        try (InputStream in = new URL(App.get().getState().getMainJSON().getPushServerUrl().replace("/api/push/mobile", "") + path)
                .openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** true if the server has this device subscribed to the channel */
    private static boolean subscribed(String channel) throws Exception {
        // Lists the server's channels for this install's UDID, each an object with "id" and
        // "subscribed".
        JSONArray channels = new JSONArray(get("/api/push/directpush/puchannel?appid=x&udid=" + Settings.get().getUDID()));
        for (int i = 0; i < channels.length(); i++) {
            // The first entry whose id matches decides the result.
            if (channels.getJSONObject(i).getString("id").equals(channel))
                return channels.getJSONObject(i).getBoolean("subscribed");
        }
        // An unknown channel fails the test instead of counting as not subscribed, so a misspelt
        // id cannot pass an assertFalse.
        throw new AssertionError("no channel " + channel + ": " + channels);
    }

    @Test
    public void onboardingPushPageLoadsTheChannelsAndItsSwitchSubscribesThisDevice() throws Exception {
        // setup() takes the activity through create, start and resume; waitForInit then lets the
        // app's start-up finish.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.waitForInit();
        // the token of this install is registered with the push server
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The server returns the state as the string "true", not as a JSON boolean.
        assertEquals("true", new JSONObject(get("/api/push/mobile?opcode=getpushstate&token=" + token)).getString("state"));
        // Precondition: the switch must really change the subscription, not find it already on.
        assertFalse(subscribed("pdf"));

        activity.findViewById(R.id.onboarding_nextBtn).performClick(); // login -> region
        // The idles let each onboarding page load before the next click.
        StartApp.idle(1000);
        activity.findViewById(R.id.onboarding_nextBtn).performClick(); // region -> push
        StartApp.idle(1500);
        SwitchCompat pdf = activity.findViewById(R.id.push_pdfswitch);
        // The screen texts are passed as the message so that a failure shows what was on screen.
        assertTrue(StartApp.screenTexts(activity).toString(), StartApp.screenTexts(activity).contains(activity.getString(R.string.push_pdf_switch)));
        assertFalse(StartApp.screenTexts(activity).toString(),
                StartApp.screenTexts(activity).contains(activity.getString(R.string.popPushSettingFailedOnConnection)));
        assertTrue(activity.findViewById(R.id.push_p4pswitch).isEnabled());

        // The click alone does not show up on the server. The subscription is checked only after
        // the page is left with the next button and the app has idled.
        pdf.performClick();
        activity.findViewById(R.id.onboarding_nextBtn).performClick();
        StartApp.idle(1500);

        assertTrue(subscribed("pdf"));
        // Only the channel whose switch was clicked changes.
        assertFalse(subscribed("autodownload"));
    }

    /** opens the menu's push page */
    private static SwitchCompat openMenuPushPage(MainActivity activity) throws Exception {
        OnboardingTest.openMenuEntry(activity, R.string.menu_push);
        StartApp.idle(500);
        // The connection-failure text would mean the page could not load the channels from the
        // server.
        assertFalse(StartApp.screenTexts(activity).toString(),
                StartApp.screenTexts(activity).contains(activity.getString(R.string.popPushSettingFailedOnConnection)));
        return activity.findViewById(R.id.push_pdfswitch);
    }

    /** leaves the menu */
    private static void closeMenu(MainActivity activity) throws Exception {
        // The first back press leaves the push page and the second leaves the menu. The longer
        // idle lets the change reach the server before subscribed() asks.
        activity.onBackPressed();
        StartApp.idle(500);
        activity.onBackPressed();
        StartApp.idle(1500);
    }

    @Test
    public void menuPushPageTurnsTheIssuePushOnAndOffOnTheServer() throws Exception {
        MainActivity activity = KioskTest.startKiosk();

        SwitchCompat pdf = openMenuPushPage(activity);
        // After the cleared statics, a fresh install starts with the issue push off.
        assertFalse(pdf.isChecked());
        pdf.performClick();
        closeMenu(activity);
        assertTrue(subscribed("pdf"));

        // Reopening the page reads the state back, so the checked switch shows that the app kept
        // the subscription.
        pdf = openMenuPushPage(activity);
        assertTrue(pdf.isChecked());
        pdf.performClick();
        closeMenu(activity);
        assertFalse(subscribed("pdf"));
    }

    @Test
    public void menuAutoDownloadSwitchSubscribesTheAutoDownloadChannelOnTheServer() throws Exception {
        MainActivity activity = KioskTest.startKiosk();

        // First pass: the switch starts off and is turned on. Second pass: it starts on and is
        // turned off. So each pass expects the opposite of the previous one.
        for (boolean on : new boolean[]{true, false}) {
            OnboardingTest.openMenuEntry(activity, R.string.menu_autodownload);
            StartApp.idle(500);
            SwitchCompat autoDownload = activity.findViewById(R.id.autodownload_switch);
            assertEquals(!on, autoDownload.isChecked());
            autoDownload.performClick();
            closeMenu(activity);
            assertEquals(on, subscribed("autodownload"));
        }
    }

    /** a push with the message, from the sender, after the app was started and left */
    private static Bundle pushToTheAppInTheBackground(String message) throws Exception {
        // Marks the onboarding as shown before the activity is built.
        App.editPreferences().putBoolean(OnboardingFragment.PREF_ONBOARDING_SHOWED, true).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.waitForInit();
        // Destroying the only activity leaves no activity in the foreground when the push arrives.
        main.pause().stop().destroy(); // the app is in the background
        StartApp.idle(200);
        Bundle push = new Bundle();
        // "from" is read by RemoteMessage as the sender; "message" becomes the notification's
        // text.
        push.putString("from", "sender");
        push.putString("message", message);
        return push;
    }

    @Test
    public void pushShowsANotificationThatOpensTheMainActivityWithItsDeeplink() throws Exception {
        Bundle push = pushToTheAppInTheBackground("Die neue Ausgabe ist da");
        // The "acction" value is a JSON string holding the deeplink to open and a trackId.
        push.putString("acction", "{\"deeplink\":\"epaper://issue/1003\",\"trackId\":\"t-1\"}");

        // The service is created and its callback called directly, as the messaging library would
        // call it.
        Robolectric.buildService(MOLPushService.class).create().get().onMessageReceived(new RemoteMessage(push));

        NotificationManager nm = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Exactly one notification: the push must not be shown twice or split up.
        assertEquals(1, shown.size());
        assertEquals("Die neue Ausgabe ist da", shadowOf(shown.get(0)).getContentText().toString());
        // The saved intent is the one the notification's PendingIntent would start when tapped.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("epaper://issue/1003", open.getDataString());
    }

    @Test
    public void pushWhoseImageDoesNotLoadIsShownWithoutIt() throws Exception {
        Bundle push = pushToTheAppInTheBackground("Bild der Woche");
        // A media URL on the server that does not load, so the image fetch fails.
        push.putString("media-url", mServer.get().getBaseUrl() + "/push/fehlt.jpg");

        Robolectric.buildService(MOLPushService.class).create().get().onMessageReceived(new RemoteMessage(push));

        NotificationManager nm = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 100 times 50 ms of idle time, because the notification appears only after
        // the image attempt ends. It stops as soon as one is shown.
        for (int i = 0; i < 100 && shadowOf(nm).getAllNotifications().isEmpty(); i++)
            StartApp.idle(50);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("Bild der Woche", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
    }

    @Test
    public void openingAPushFromItsNotificationIsConfirmedToP4PLifeAndFollowsItsRedeemDeeplink() throws Exception {
        Bundle push = pushToTheAppInTheBackground("Eilmeldung");
        push.putString("acction", "{\"deeplink\":\"obnomex://engine/redeem/STADT1002\",\"trackId\":\"t-2\"}");
        Robolectric.buildService(MOLPushService.class).create().get().onMessageReceived(new RemoteMessage(push));
        NotificationManager nm = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Read without waiting: a push without an image is shown at once, as in the first push
        // test.
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Nothing is confirmed before the notification's intent is opened.
        assertTrue(mServer.get().getConfirmedPushOpens().isEmpty());

        // Starts the main activity with exactly the intent the notification carries.
        Robolectric.buildActivity(MainActivity.class, open).setup();
        for (int i = 0; i < 100 && mServer.get().getConfirmedPushOpens().isEmpty(); i++)
            StartApp.idle(50);

        // Each confirmed open is recorded as "UDID trackId", so one open gives "[<udid> t-2]".
        assertEquals("[" + Settings.get().getUDID() + " t-2]", mServer.get().getConfirmedPushOpens().toString());
        // the push's coupon is redeemed
        for (int i = 0; i < 100 && !App.get().abo().hasDocAccess(App.get().getState().getPdfPlaces().findDocumentById(1002)); i++)
            StartApp.idle(50);
        // Document 1002 becomes accessible only through the redeem deeplink, polled with the same
        // 5-second limit.
        assertTrue(App.get().abo().hasDocAccess(App.get().getState().getPdfPlaces().findDocumentById(1002)));
    }
}
