/*
 * Checks the dialogs the app shows once its init has run: the pending in-app message, the hello
 * dialog with its hello, update and end-of-life messages from the main JSON, and the rating
 * prompt. Tests edit the server's data copy, with changeMainJson for companies_v2.json, before
 * starting the kiosk. Several then run App.initApp(true) again to show that a message already seen
 * or dismissed does not come back. InappMsgService and P4PPopupRatingManager live in statics, so
 * newProcess clears the service before each test and stopRating resets the rating manager after
 * each one.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Base64;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4plib.R;
import com.obnomex.uilib.P4PPopupRatingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

/**
 * The messages the app shows after its init: P4P-life's in-app messages, the main JSON's hello message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MessagesTest {

    @Rule
    public final StartApp.Server mServer = new StartApp.Server();

    @Rule
    public final TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * The text of the pending in-app message in the server's default data, looked for among the
     * texts on screen.
     */
    private static final String INAPP_TEXT = "Willkommen im neuen E-Paper!";

    /**
     * InappMsgService (with the messages of the earlier tests' server) is kept in a static
     * that outlives a Robolectric test: as in a new process, there is none
     */
    @Before
    public void newProcess() throws Exception {
        // If the field is renamed, getDeclaredField throws and every test in the class fails.
        Field field = InappMsgService.class.getDeclaredField("smSingleton");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void pendingInappMessageIsShownOnceAndConfirmed() throws Exception {
        MainActivity activity = KioskTest.startKiosk();
        StartApp.idle(1500);
        assertTrue(StartApp.screenTexts(activity).toString(), StartApp.screenTexts(activity).contains(INAPP_TEXT));
        // The server's set of confirmations holds exactly one entry: the device's UDID followed by
        // " 1".
        assertEquals(Collections.singleton(Settings.get().getUDID() + " 1"), mServer.get().getConfirmedInappMessages());

        ShadowDialog.getLatestDialog().dismiss();
        StartApp.idle(500);
        // A new init after the dismissal must not show the confirmed message again.
        App.get().initApp(true);
        StartApp.waitForInit();
        StartApp.idle(1500);
        assertFalse(StartApp.screenTexts(activity).toString(), StartApp.screenTexts(activity).contains(INAPP_TEXT));
    }

    @Test
    public void newHelloMessageUpdateMessageForThisVersionAndEndOfLifeMessageAreShownOnce() throws Exception {
        // The update and EOL pages are written into the hello folder of the data copy, and
        // changeMainJson inserts entries for both at the start of helloMessages.
        File data = mServer.serveCopy(mTmp.newFolder("data"));
        Files.write(new File(data, "hello/update.html").toPath(), "<p>Neu in Version 1.0: Vorlesen.</p>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(data, "hello/eol.html").toPath(), "<p>Diese App wird eingestellt.</p>".getBytes(StandardCharsets.UTF_8));
        changeMainJson(data, "\"helloMessages\": {", "\"helloMessages\": {\"Update\": " + helloEntry("update.html")
                + ", \"EOL\": " + helloEntry("eol.html") + ", ");

        MainActivity activity = KioskTest.startKiosk();
        DialogFragment hello = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(P4PActivity.HELLO_MESSAGE_DIALOG_TAG);
        // The hello message itself comes from the default data; each kind of message has its own
        // web view in the dialog.
        assertTrue(shownHtml(hello, com.obnomex.p4plib.R.id.HelloMessageDialog_HelloWebView).contains("Neu im E-Paper: die Artikelansicht."));
        assertTrue(shownHtml(hello, com.obnomex.p4plib.R.id.HelloMessageDialog_UpdateWebView).contains("Neu in Version 1.0"));
        assertTrue(shownHtml(hello, com.obnomex.p4plib.R.id.HelloMessageDialog_EOLWebView).contains("wird eingestellt"));

        hello.dismiss();
        StartApp.idle(500);
        App.get().initApp(true);
        StartApp.waitForInit();
        // After the dismissal and a new init, no hello dialog fragment is attached.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(P4PActivity.HELLO_MESSAGE_DIALOG_TAG));
    }

    @Test
    public void ratingPromptAppearsOnceTheUseTimeIsReachedAndLaterWaitsForTheRemindThreshold() throws Exception {
        File data = mServer.serveCopy(mTmp.newFolder("data"));
        // ratePopup turns the prompt on; P4PRatingShow 1 and P4PRatingRemind 2 set the thresholds
        // that the test's numbers treat as 60 s and 120 s.
        changeMainJson(data, "\"ratePopup\": false", "\"ratePopup\": true");
        changeMainJson(data, "\"parameters\": {", "\"parameters\": {\"P4PRatingShow\": \"1\", \"P4PRatingRemind\": \"2\", ");
        // this version has been used for 55 s: the prompt is due after 60 s
        SharedPreferences sp = App.get().getSharedPreferences("spPopRatingManager", 0);
        // spAppVersion is set to the running version code next to spTimeRunningStart 55000, so the
        // use counter starts 5 s short of the 60 s threshold.
        sp.edit().putInt("spAppVersion", C.get.getAppVersionCode(App.get())).putLong("spTimeRunningStart", 55000).commit();

        MainActivity activity = KioskTest.startKiosk();
        String prompt = activity.getString(R.string.ratingDialog1Title);
        // Right after the start the prompt is not there yet; waitForRatingDialog then idles for up
        // to 15 s until it appears.
        assertFalse(StartApp.screenTexts(activity).contains(prompt));
        // The positive answer on the first dialog leads to a second dialog, whose neutral button
        // is the later choice.
        waitForRatingDialog(activity, prompt, 15000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog rate = waitForRatingDialog(activity, activity.getString(R.string.ratingDialog2Title), 1000);
        rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        // "later": past the first threshold, not yet the remind threshold (2 min)
        sp.edit().putLong("spTimeRunningStart", 65000).commit();
        StartApp.idle(6000);
        assertFalse(StartApp.screenTexts(activity).contains(prompt));
        sp.edit().putLong("spTimeRunningStart", 118000).commit();
        waitForRatingDialog(activity, prompt, 12000);
    }

    /** the rating thread of the test's app ends with it, as with its process */
    @After
    public void stopRating() {
        // Only an existing manager is paused; init with nulls then resets it so the next test
        // starts without it.
        if (P4PPopupRatingManager.get() != null)
            P4PPopupRatingManager.get().onApplicationPause(null);
        P4PPopupRatingManager.init(null, null);
    }

    /**
     * Idles in steps of 100 ms until the text is on screen or the wall-clock time runs out, then
     * returns the latest dialog, taken to be the one showing that text.
     */
    private static AlertDialog waitForRatingDialog(MainActivity activity, String text, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            StartApp.idle(100);
            if (StartApp.screenTexts(activity).contains(text))
                return (AlertDialog) ShadowDialog.getLatestDialog();
        }
        // The message names the dialog text that never appeared.
        throw new AssertionError("no rating dialog " + text);
    }

    /**
     * Builds a helloMessages entry in the nesting the main JSON uses: platform (androidSm,
     * androidTab), then language (de, en), then the message with its URL, modification time and
     * minimum version. The {BASE} placeholder is written as is.
     */
    private static String helloEntry(String file) {
        String lang = "{\"messageUrl\": \"{BASE}/hello/" + file + "\", \"messageModified\": \"2026-01-01 00:00:00\", \"minVersion\": \"1.0\"}";
        String platform = "{\"de\": " + lang + ", \"en\": " + lang + "}";
        return "{\"androidSm\": " + platform + ", \"androidTab\": " + platform + "}";
    }

    /**
     * Asserting that the text is present first makes a change in the default data fail here,
     * instead of leaving the JSON unchanged without notice; replace changes every occurrence.
     */
    private static void changeMainJson(File data, String from, String to) throws Exception {
        Path main = new File(data, "pdf/companies_v2.json").toPath();
        String json = new String(Files.readAllBytes(main), StandardCharsets.UTF_8);
        assertTrue(from, json.contains(from));
        Files.write(main, json.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The Robolectric shadow keeps the last loadData call; its data is Base64, so it is decoded
     * with the default flags before the text is searched.
     */
    private static String shownHtml(DialogFragment dialog, int webViewId) {
        WebView web = dialog.getView().findViewById(webViewId);
        return new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
