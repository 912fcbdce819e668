/*
 * Robolectric tests redeem coupon codes through the menu's coupon page, the redeem deeplink and an
 * in-app message. They then check the access that App.get().abo() reports for the granted issues
 * and the requests the rule's stub server logged. redeemInMenu opens the page and calls send,
 * which sets the code, clicks send and waits for the answer; tests already on the page call send
 * directly. couponRequests counts the coupon POSTs, so a test can tell a code refused before
 * sending from one refused after it.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.obnomex.epaper.onboarding.OnboardingFragment;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.model.PdfDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Coupons as a user redeems them: the menu's coupon page and the redeem deeplink (stubs/data/payments/coupons.json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class CouponTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own Server
     * rule.
     */
    @Rule
    public final StartApp.Server mServer = new StartApp.Server();

    /** opens the menu's coupon page, enters the code and sends it */
    static void redeemInMenu(MainActivity activity, String code) throws Exception {
        // Opening the page through the menu each time; to send again on the page that is already
        // open, tests call send alone.
        OnboardingTest.openMenuEntry(activity, R.string.menu_coupon);
        send(activity, code);
    }

    /** enters the code on the open coupon page and sends it */
    static void send(MainActivity activity, String code) throws Exception {
        ((EditText) activity.findViewById(R.id.coupon_editText)).setText(code);
        activity.findViewById(R.id.coupon_sendBtn).performClick();
        // Waits for the coupon request's answer and its result dialog before callers read the
        // screen.
        StartApp.idle(1500);
    }

    private static PdfDocument doc(int id) {
        // Looks up the issue by id in the state's place list; the access checks and downloads
        // below use this document.
        return App.get().getState().getPdfPlaces().findDocumentById(id);
    }

    private int couponRequests() {
        int n = 0;
        // Only logged requests that start with the coupon POST path count, so other requests do
        // not change the asserted counts of 0, 1 and 2.
        for (String request : mServer.get().getRequests())
            if (request.startsWith("POST /api/coupon/"))
                n++;
        return n;
    }

    @Test
    public void aCouponEnteredInTheMenuGrantsItsIssueWhichTheKioskThenDownloads() throws Exception {
        MainActivity activity = KioskTest.startKiosk();
        List<Object> updates = new ArrayList<>();
        // Collects the type of every evDocAccessUpdated event, so the test can assert that the
        // grant raised at least one.
        EvReceiver receiver = (type, e) -> updates.add(type);
        EV.register("evDocAccessUpdated", receiver);
        // The issue starts without access, so the later true comes from the coupon.
        assertFalse(App.get().abo().hasDocAccess(doc(1002)));

        redeemInMenu(activity, "STADT1002");

        assertTrue(StartApp.screenTexts(activity).toString(), StartApp.screenTexts(activity).contains(activity.getString(R.string.coupon_success)));
        assertTrue(App.get().abo().hasDocAccess(doc(1002)));
        assertFalse(updates.isEmpty());
        // Once the result dialog is closed and back has left the page, the kiosk tap must download
        // the granted issue to status 3.
        ShadowDialog.getLatestDialog().dismiss();
        activity.onBackPressed();
        StartApp.idle(500);
        assertEquals(3, StartApp.tapAndWaitForDownload(activity, 1002).getStatus());
    }

    @Test
    public void turningTheDeviceBeforeTheAnswerStillGrantsTheIssue() throws Exception {
        MainActivity activity = KioskTest.startKiosk();
        OnboardingTest.openMenuEntry(activity, R.string.menu_coupon);
        ((EditText) activity.findViewById(R.id.coupon_editText)).setText("STADT1002");
        activity.findViewById(R.id.coupon_sendBtn).performClick();
        // Recreating the activity right after the click, before any wait, checks that the grant
        // still arrives when the page is rebuilt mid-request.
        activity.recreate();
        StartApp.idle(1500);

        assertTrue(App.get().abo().hasDocAccess(doc(1002)));
    }

    @Test
    public void theRedeemDeeplinkGrantsTheIssueAndTheUsedCodeIsRefusedInTheMenu() throws Exception {
        // The preference is committed before the activity is built from the deeplink intent, so
        // its setup already finds onboarding shown.
        App.editPreferences().putBoolean(OnboardingFragment.PREF_ONBOARDING_SHOWED, true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("obnomex://engine/redeem/STADT1002"))).setup().get();
        StartApp.waitForInit();

        assertTrue(StartApp.screenTexts(activity).contains(activity.getString(R.string.couponDeeplinkRedeemSuccessMsgText)));
        assertTrue(App.get().abo().hasDocAccess(doc(1002)));
        ShadowDialog.getLatestDialog().dismiss();

        // The code the deeplink used is sent again from the menu and must be refused.
        redeemInMenu(activity, "STADT1002");

        assertTrue(StartApp.screenTexts(activity).contains(activity.getString(R.string.coupon_failed)));
        // Two coupon POSTs, the deeplink's and the menu's, so the menu's refusal came after the
        // code was sent.
        assertEquals(2, couponRequests());
        // the place's coupon for a week from four days ago: the Land issues of these days
        ShadowDialog.getLatestDialog().dismiss();
        send(activity, "LANDWOCHE");
        // LANDWOCHE grants issue 2002, and 1002 keeps the access STADT1002 gave it.
        assertTrue(App.get().abo().hasDocAccess(doc(2002)));
        assertTrue(App.get().abo().hasDocAccess(doc(1002)));
    }

    @Test
    public void anUnknownCodeIsRefusedAndATooShortOneNeverSent() throws Exception {
        MainActivity activity = KioskTest.startKiosk();

        // ABC1234 has seven characters and gets the too-short message with no request; UNBEKANNT1
        // has ten, is sent, and is refused, which makes the count 1.
        redeemInMenu(activity, "ABC1234");

        assertTrue(StartApp.screenTexts(activity).contains(activity.getString(R.string.coupon_failed_too_short)));
        assertEquals(0, couponRequests());
        ShadowDialog.getLatestDialog().dismiss();
        send(activity, "UNBEKANNT1");
        assertTrue(StartApp.screenTexts(activity).contains(activity.getString(R.string.coupon_failed)));
        assertEquals(1, couponRequests());
        assertFalse(App.get().abo().hasDocAccess(doc(1002)));
    }

    /**
     * TemporaryFolder gives each test its own folder and deletes it after the test; the in-app
     * message test passes it to serveCopy.
     */
    @Rule
    public final TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void anInappCouponMessageRedeemsItsCodeAndShowsItsHtmlWithTheIssue() throws Exception {
        // as in a new process: no InappMsgService of an earlier test's app
        Field service = InappMsgService.class.getDeclaredField("smSingleton");
        // The field is static, so set takes null as its object and clears it.
        service.setAccessible(true);
        service.set(null, null);
        // The two files are written into the folder serveCopy returns: one COUPON message with id
        // 2 and code STADT1002, whose HTML body holds two placeholders.
        File data = mServer.serveCopy(mTmp.newFolder("data"));
        Files.write(new File(data, "inappmsg/coupon.html").toPath(),
                "<p>Ihr Gutschein: {{COUPON_SINGLE_ISSUE}}{{COUPON_PDF_PLACE}}</p>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(data, "inappmsg/messages.json").toPath(), ("[{\"id\": 2, \"msg\": \"{BASE}/inappmsg/coupon.html\","
                + " \"format\": \"HTML\", \"type\": \"COUPON\", \"couponCode\": \"STADT1002\", \"resend\": false}]").getBytes(StandardCharsets.UTF_8));

        MainActivity activity = KioskTest.startKiosk();
        // A further wait after the kiosk start, so the message's redemption and its dialog have
        // finished before the asserts.
        StartApp.idle(1500);

        assertTrue(App.get().abo().hasDocAccess(doc(1002)));
        // The message dialog is found by its tag; the last URL its WebView loaded points to a
        // file, and the HTML is read back from that file's path.
        DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(P4PActivity.INAPP_MESSAGE_DIALOG_TAG);
        WebView web = shown.getView().findViewById(com.obnomex.p4plib.R.id.HelloMessageDialog_HelloWebView);
        String html = new String(Files.readAllBytes(new File(Uri.parse(shadowOf(web).getLastLoadedUrl()).getPath()).toPath()),
                StandardCharsets.UTF_8);
        // The two placeholders together become "Tagblatt Stadt vom" followed by StartApp.day(-2).
        assertEquals("<p>Ihr Gutschein: Tagblatt Stadt vom " + StartApp.day(-2) + "</p>", html);
        // The server records one confirmation, made of the device's UDID and message id 2.
        assertEquals(Collections.singleton(Settings.get().getUDID() + " 2"), mServer.get().getConfirmedInappMessages());
    }
}
