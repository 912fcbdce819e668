/*
 * Robolectric tests drive the AppID menu page of a started kiosk and check both the AppID the page
 * shows and the device sets that the rule's stub server records for each AppID. The helpers tap a
 * page button, answer the question dialog with yes when asked, read the screen texts while the
 * result dialog is open, then close that dialog with its neutral button. Each click is followed by
 * a StartApp.idle wait, so the request and its dialog exist before they are read. The tests cover
 * register, unregister and unregister-all, an activity recreated mid-request, and getting back an
 * AppID after Settings has lost it.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

/**
 * The menu's AppID screen: the brand's devices share their purchases through an AppID.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class AppIdTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own Server
     * rule.
     */
    @Rule
    public final StartApp.Server mServer = new StartApp.Server();

    /**
     * Reads the AppID as the page's text view displays it; the tests compare it with Settings and
     * with the server's device sets.
     */
    private static String shownAppId(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.appid_appIdTextView)).getText().toString();
    }

    /** taps the button, answers its question with yes when it asks, and dismisses the result's message */
    private static String tap(MainActivity activity, int buttonId, boolean confirm) throws Exception {
        activity.findViewById(buttonId).performClick();
        // The short wait lets the question or the result dialog appear before it is fetched as the
        // latest dialog.
        StartApp.idle(300);
        if (confirm) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // The longer wait covers the request's answer; the texts are read before the result dialog
        // is closed, so they hold its message.
        StartApp.idle(1500);
        String texts = StartApp.screenTexts(activity).toString();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Lets the page settle after the dialog closes, before the caller reads the page or taps
        // again.
        StartApp.idle(300);
        return texts;
    }

    /**
     * Registering asks no question, so tap gets confirm false; if the expected message is missing,
     * the assertion message prints all the screen texts.
     */
    private void register(MainActivity activity, String appId, int expectedMsg) throws Exception {
        ((EditText) activity.findViewById(R.id.appid_editText)).setText(appId);
        String texts = tap(activity, R.id.appid_registerButton, false);
        assertTrue(texts, texts.contains(activity.getString(expectedMsg)));
    }

    @Test
    public void registerUnregisterAndUnregisterAllChangeTheDevicesOfTheAppIds() throws Exception {
        MainActivity activity = KioskTest.startKiosk();
        String udid = Settings.get().getUDID();
        // init asked for an AppID: this device has a new one
        String first = Settings.get().getAppId();
        assertEquals(Collections.singleton(udid), mServer.get().getAppIdDevices(first));
        OnboardingTest.openMenuEntry(activity, R.string.menu_appid);
        assertEquals(first, shownAppId(activity));

        // an AppID with its two devices is full
        register(activity, "BUERO-0815-42", R.string.settAppIdDeviceRegisterFailed);
        // The refused registration leaves the full AppID with its two devices, and the page stays
        // on the first AppID.
        assertEquals(new TreeSet<>(Arrays.asList("laptop-buero", "pc-buero")), mServer.get().getAppIdDevices("BUERO-0815-42"));
        assertEquals(first, shownAppId(activity));

        // A successful registration moves the device: it joins FAMILIE-4711, leaves its first
        // AppID, and the page shows the new ID.
        register(activity, "FAMILIE-4711", R.string.settAppIdDeviceRegisterSuccess);
        assertEquals(new TreeSet<>(Arrays.asList("tablet-wohnzimmer", udid)), mServer.get().getAppIdDevices("FAMILIE-4711"));
        assertFalse(mServer.get().getAppIdDevices(first).contains(udid));
        assertEquals("FAMILIE-4711", shownAppId(activity));

        // Unregistering needs a yes; afterwards FAMILIE-4711 keeps only the other device, and this
        // device shows a further AppID that Settings stores and the server lists with this device
        // alone.
        assertTrue(tap(activity, R.id.appid_unregisterButton, true).contains(activity.getString(R.string.settAppIdUnregisterDeviceSuccess)));
        assertEquals(Collections.singleton("tablet-wohnzimmer"), mServer.get().getAppIdDevices("FAMILIE-4711"));
        String second = shownAppId(activity);
        assertEquals(Settings.get().getAppId(), second);
        assertEquals(Collections.singleton(udid), mServer.get().getAppIdDevices(second));

        // The device rejoins FAMILIE-4711 first, so unregister-all has to empty a set that holds
        // both devices.
        register(activity, "FAMILIE-4711", R.string.settAppIdDeviceRegisterSuccess);
        assertTrue(tap(activity, R.id.appid_unregisterAllButton, true)
                .contains(activity.getString(R.string.settAppIdUnregisterAllDevicesSuccess)));
        assertEquals(Collections.emptySet(), mServer.get().getAppIdDevices("FAMILIE-4711"));
        String third = shownAppId(activity);
        // The third AppID must differ from both the emptied one and the second one.
        assertFalse(third.equals("FAMILIE-4711") || third.equals(second));
        assertEquals(Collections.singleton(udid), mServer.get().getAppIdDevices(third));
    }

    @Test
    public void turningTheDeviceBeforeTheAnswerStillRegistersIt() throws Exception {
        MainActivity activity = KioskTest.startKiosk();
        OnboardingTest.openMenuEntry(activity, R.string.menu_appid);
        ((EditText) activity.findViewById(R.id.appid_editText)).setText("FAMILIE-4711");
        activity.findViewById(R.id.appid_registerButton).performClick();
        // The activity is recreated right after the click, with no idle before it, so the
        // registration has to finish and be stored although the page that started it is gone.
        activity.recreate();
        StartApp.idle(1500);

        assertEquals("FAMILIE-4711", Settings.get().getAppId());
        assertTrue(mServer.get().getAppIdDevices("FAMILIE-4711").contains(Settings.get().getUDID()));
    }

    @Test
    public void afterAReinstallTheDeviceGoesOnWithTheAppIdTheServerKnowsItUnder() throws Exception {
        MainActivity kiosk = KioskTest.startKiosk();
        // Downloading issue 1003 to status 3 first gives the device an issue whose status after
        // the new init is checked below.
        assertEquals(3, StartApp.tapAndWaitForDownload(kiosk, 1003).getStatus());
        String appId = Settings.get().getAppId();
        Settings.get().setAppId(null); // the app's data is gone, the server still knows the device

        // Init runs again with true and is waited for while Settings holds no AppID; the asserts
        // then expect the earlier ID back.
        App.get().initApp(true);
        StartApp.waitForInit();
        StartApp.idle(1500);

        assertEquals(appId, Settings.get().getAppId());
        // the init's restore deletes the issues nothing grants: the server lists the open issue as this device's
        assertEquals(3, App.get().getZipDirForDoc(App.get().getState().getPdfPlaces().findDocumentById(1003)).getStatus());
        // Init must end with INIT_OK, and the server must list only this device's UDID under the
        // restored AppID.
        assertEquals(AppState.INIT_OK, App.get().getState().getStatusCode());
        assertEquals(Collections.singleton(Settings.get().getUDID()), mServer.get().getAppIdDevices(appId));
    }
}
