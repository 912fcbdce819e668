package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.inappmsg.InappMsgService;

import org.junit.Before;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * The messages the app shows after its init: P4P-life's in-app messages, the main JSON's hello message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MessagesTest {

    @Rule
    public final StartApp.Server mServer = new StartApp.Server();

    private static final String INAPP_TEXT = "Willkommen im neuen E-Paper!";

    /**
     * InappMsgService (registered for the init's event, with the messages of the earlier tests' server) is kept in a static
     * that outlives a Robolectric test: as in a new process, there is none
     */
    @Before
    public void newProcess() throws Exception {
        Field field = InappMsgService.class.getDeclaredField("smSingleton");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void pendingInappMessageIsShownOnceAndConfirmed() throws Exception {
        MainActivity activity = KioskTest.startKiosk();
        StartApp.idle(1500);
        assertTrue(StartApp.screenTexts(activity).toString(), StartApp.screenTexts(activity).contains(INAPP_TEXT));
        assertEquals(Collections.singleton(Settings.get().getUDID() + " 1"), mServer.get().getConfirmedInappMessages());

        ShadowDialog.getLatestDialog().dismiss();
        StartApp.idle(500);
        App.get().initApp(true);
        StartApp.waitForInit();
        StartApp.idle(1500);
        assertFalse(StartApp.screenTexts(activity).toString(), StartApp.screenTexts(activity).contains(INAPP_TEXT));
    }

    @Test
    public void newHelloMessageOfTheMainJsonIsShownOnce() throws Exception {
        MainActivity activity = KioskTest.startKiosk();
        DialogFragment hello = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(P4PActivity.HELLO_MESSAGE_DIALOG_TAG);
        assertNotNull(hello);
        WebView web = hello.getView().findViewById(com.obnomex.p4plib.R.id.HelloMessageDialog_HelloWebView);
        String html = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("Neu im E-Paper: die Artikelansicht."));

        hello.dismiss();
        StartApp.idle(500);
        App.get().initApp(true);
        StartApp.waitForInit();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(P4PActivity.HELLO_MESSAGE_DIALOG_TAG));
    }
}
