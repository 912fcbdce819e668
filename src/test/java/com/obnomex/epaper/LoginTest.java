/*
 * Drives the app under Robolectric through each login path against the local server of the
 * StartApp.Server rule: the menu login and logout, the onboarding login with the server's error
 * texts, the forgotten-password page, Erasmo's session limit and its reset, the Erasmo V4 web
 * login, and the SSO login. Each test starts MainActivity either with KioskTest.startKiosk or with
 * a bare Robolectric build. It then fills the form with login, answers dialogs with tapDialog, and
 * idles the main looper through StartApp.idle so the asynchronous server calls finish before each
 * assertion. Access is checked through access, against the places the app has loaded at that
 * moment. The two nested brands change the external abo system for a single test through
 * @Config(application = ...), and newProcess clears the logins ExternalAbo keeps in statics before
 * and after every test.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.epaper.onboarding.WebViewOnboardingLoginFragment;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.sso.SSOWebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Logins from the menu and the onboarding: the classic login, Erasmo with its session limit, the Erasmo V4 web login,
 * the forgotten password and the P4P SSO.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class LoginTest {

    /** a brand with the Erasmo abo system */
    public static class ErasmoBrand extends BaseApp {
        @Override
        public String getExtAboSystem() {
            return EXT_ABO_ERASMO;
        }
    }

    /** a brand with the Erasmo V4 abo system (web login) */
    public static class ErasmoV4Brand extends BaseApp {
        /**
         * With this system the onboarding shows a WebViewOnboardingLoginFragment with a web page
         * instead of the login form, which the web login test depends on.
         */
        @Override
        public String getExtAboSystem() {
            return EXT_ABO_ERASMO_V4;
        }
    }

    /**
     * The server the app talks to, one per test; serveCopy hands out a writable copy of its data,
     * so a test can change access.json before the app starts.
     */
    @Rule
    public final StartApp.Server mServer = new StartApp.Server();

    /**
     * Holds the per-test data copies; JUnit deletes the folder after each test.
     */
    @Rule
    public final TemporaryFolder mTmp = new TemporaryFolder();

    /** The logins ExternalAbo keeps in statics outlive a Robolectric test: as in a new process, they are read from the app's files */
    @Before
    @After
    public void newProcess() throws Exception {
        // Running this after the test as well leaves no login in the statics for whatever test
        // class runs next.
        forgetLogins();
    }

    /**
     * Sets the static fields smAbos and smStorage of ExternalAbo to null by reflection. It is
     * package-private so other tests can forget logins too. If a field is renamed,
     * getDeclaredField throws NoSuchFieldException and the test fails.
     */
    static void forgetLogins() throws Exception {
        for (String name : new String[]{"smAbos", "smStorage"}) {
            Field field = ExternalAbo.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Looks the id up in the places currently loaded in the app state, so the answer reflects
     * whatever the last login, logout or init left in the abo model.
     */
    private static boolean access(int docId) {
        PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(docId);
        return App.get().abo().hasDocAccess(doc);
    }

    /** fills the login form on the screen and taps its login button */
    static void login(MainActivity activity, String user, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.login_loginEditText)).setText(user);
        ((EditText) activity.findViewById(R.id.login_passwordEditText)).setText(password);
        // performClick runs the click handler at once; the 1500 ms idle then lets the login
        // request and its result dialog complete.
        activity.findViewById(R.id.login_loginBtn).performClick();
        StartApp.idle(1500);
    }

    /** taps the button of the dialog on the screen */
    private static void tapDialog(int which) throws Exception {
        // Takes the most recently shown dialog, so this must only be called after the intended
        // dialog has appeared; the cast fails for a dialog that is not an AppCompat AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        // The idle lets whatever the button starts, such as a reset request or the next onboarding
        // page, finish before the next step.
        StartApp.idle(1000);
    }

    /** the stand-in server's reply to a form POST (as a browser or another device sends it): its Location or its body */
    private static String post(String url, String form) throws Exception {
        // Talks to the server directly over HTTP, outside the app, so the server sees a second
        // client, such as a browser or another device.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location of a redirect comes back as is, ready to be
        // handed to a web view client.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Closing the body before reading the reply is needed; the request is actually sent when
        // getHeaderField is called.
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        String location = c.getHeaderField("Location");
        // Without a Location the body is read; for an error status getInputStream throws an
        // IOException, which fails the test.
        return location != null ? location : new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String form(String user, String password) throws Exception {
        return "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
    }

    @Test
    public void menuLoginGrantsTheSubscriptionsIssuesAndLogoutTakesThemBack() throws Exception {
        // only the Prospekt is open to everyone
        Files.write(mServer.serveCopy(mTmp.newFolder("data")).toPath().resolve("access.json"),
                "{\"openDocuments\": [4001]}".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = KioskTest.startKiosk();
        // Selects place group 102 before the downloads of 2002 and 2003 below, so those issues can
        // be tapped on the kiosk.
        BaseApp.get().regionModel().setSelectedRegionPdfGroup(App.get().getState().getPdfPlaces().findGroupById(102));
        StartApp.idle(200);
        List<String> events = new ArrayList<>();
        // Collects the type of each event it receives, so after the login the test can see that
        // the change of access was announced.
        EvReceiver receiver = (type, e) -> events.add(type);
        EV.register("evDocAccessUpdated", receiver);
        assertFalse(access(2002));
        assertEquals(0, StartApp.tapAndWaitForDownload(activity, 2002).getStatus()); // refused by the server

        OnboardingTest.openMenuEntry(activity, R.string.menu_login);
        login(activity, "pendler@tagblatt.test", "land-2025");

        // The server logs each request as its method and path, so the login is checked by that
        // exact line.
        assertTrue(mServer.get().getRequests().contains("POST /api/extabo/login"));
        assertTrue(StartApp.screenTexts(activity).contains(activity.getString(R.string.login_success)));
        // Closes the success dialog before the event and the access are checked.
        tapDialog(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(events.contains("evDocAccessUpdated"));
        assertTrue(access(2002));
        assertFalse(access(1002)); // Tagblatt Stadt is not subscribed
        // the abo of the region reported to the P4P server lets the device download its issues
        assertEquals(3, StartApp.tapAndWaitForDownload(activity, 2002).getStatus());
        // the menu shows the user logged in and logs out
        OnboardingTest.openMenuEntry(activity, R.string.menu_logout);
        // Logging out takes access away from 2003, an issue not downloaded while logged in, and
        // the menu offers the login again.
        assertFalse(access(2003));
        assertTrue(StartApp.screenTexts(activity).contains(activity.getString(R.string.menu_login)));
        assertEquals(0, StartApp.tapAndWaitForDownload(activity, 2003).getStatus());
    }

    @Test
    public void onboardingLoginShowsTheServersMessageForAWrongPasswordOrNoUserThenGoesOnLoggedIn() throws Exception {
        // A bare build leaves the onboarding on screen, and its first page holds the login form
        // that login fills.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.waitForInit();

        // The texts on screen come from the server, first for a wrong password and then for an
        // empty user name.
        login(activity, "leser@tagblatt.test", "falsch");
        assertTrue(StartApp.screenTexts(activity).toString(), StartApp.screenTexts(activity).contains("Benutzername oder Passwort ist falsch."));
        tapDialog(DialogInterface.BUTTON_NEUTRAL);
        login(activity, "", "stadt-2025");
        assertTrue(StartApp.screenTexts(activity).toString(), StartApp.screenTexts(activity).contains("Bitte geben Sie Ihren Benutzernamen ein."));
        tapDialog(DialogInterface.BUTTON_NEUTRAL);
        // Neither failed attempt changes the access.
        assertFalse(access(1002));

        login(activity, "leser@tagblatt.test", "stadt-2025");
        tapDialog(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(access(1002));
        // After the login succeeds, the onboarding moves on to its region page, whose list is then
        // in the view tree.
        assertTrue(activity.findViewById(R.id.region_recyclerView) != null);
    }

    @Test
    public void forgottenPasswordOpensTheBrandsPage() throws Exception {
        MainActivity activity = KioskTest.startKiosk();
        OnboardingTest.openMenuEntry(activity, R.string.menu_login);

        // The remind button adds a WebViewFragment tagged "WebViewFragment" that opens the page
        // under the server's base URL.
        activity.findViewById(R.id.login_remindBtn).performClick();
        StartApp.idle(500);

        WebViewFragment page = (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("WebViewFragment");
        WebView web = page.getView().findViewById(R.id.webview_ContentWebView);
        // The Robolectric shadow records the URL the web view was asked to load, without loading
        // it.
        assertEquals(mServer.get().getBaseUrl() + "/extabo/passwort-vergessen.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    @Config(application = ErasmoBrand.class)
    public void erasmoRefusesAWrongPasswordAndItsSessionLimitOffersTheResetWhichLetsTheLoginThrough() throws Exception {
        // the Land issue of four days ago is not open to everyone
        Files.write(mServer.serveCopy(mTmp.newFolder("data")).toPath().resolve("access.json"),
                "{\"openDocuments\": [2003, 4001]}".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = KioskTest.startKiosk();
        // the user's one session is in use on another device
        assertTrue(post(mServer.get().getBaseUrl() + "/api/extabo/erasmo/login", form("pendler@tagblatt.test", "land-2025"))
                .contains("\"status\":\"ok\""));

        // The wrong password is reported with the server's text, and only the right password then
        // reaches the session limit dialog.
        OnboardingTest.openMenuEntry(activity, R.string.menu_login);
        login(activity, "pendler@tagblatt.test", "falsch");
        assertTrue(StartApp.screenTexts(activity).toString(), StartApp.screenTexts(activity).contains("Benutzername oder Passwort ist falsch."));
        tapDialog(DialogInterface.BUTTON_NEUTRAL);
        login(activity, "pendler@tagblatt.test", "land-2025");

        assertTrue(StartApp.screenTexts(activity).toString(),
                StartApp.screenTexts(activity).contains(activity.getString(R.string.login_session_limit_reached_reset_possible)));
        // Until the reset, the login grants nothing.
        assertFalse(access(2002));
        // The positive button asks the server to reset the sessions, after which the login goes
        // through.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        StartApp.idle(1000);
        assertTrue(mServer.get().getRequests().contains("POST /api/extabo/erasmo/sessions/reset"));
        assertTrue(StartApp.screenTexts(activity).contains(activity.getString(R.string.login_success)));
        assertTrue(access(2002));
        assertFalse(access(2001)); // 4 days old, the subscription covers 3 days
        // Group 102 is selected so that the download tap can find 2002 on the kiosk.
        BaseApp.get().regionModel().setSelectedRegionPdfGroup(App.get().getState().getPdfPlaces().findGroupById(102));
        StartApp.idle(200);
        assertEquals(3, StartApp.tapAndWaitForDownload(activity, 2002).getStatus());
    }

    @Test
    @Config(application = ErasmoV4Brand.class)
    public void webLoginWithTheRedirectsCodeLogsInAndAnErrorRedirectShowsTheError() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.waitForInit();
        // The login page is the first child fragment of the fragment tagged "OnboardingFragment";
        // index 0 relies on it being the only child.
        WebViewOnboardingLoginFragment page = (WebViewOnboardingLoginFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("OnboardingFragment").getChildFragmentManager().getFragments().get(0);
        WebView web = page.getView().findViewById(R.id.login_web_view);
        // Robolectric's web view does not load pages, so the URL it was given is read from the
        // shadow and its form is posted directly with post.
        String loginPage = shadowOf(web).getLastLoadedUrl();
        assertTrue(loginPage, loginPage.startsWith(mServer.get().getBaseUrl() + "/api/extabo/erasmo/oauth2/authorize?"));

        // the login page's form sent as the browser would; its redirect handed to the web view's client
        String refused = post(loginPage, form("leser@tagblatt.test", "falsch"));
        // A refused login redirects to the app's redirect domain with an error parameter, and the
        // app must show the server's message for it.
        assertTrue(refused, refused.startsWith(Consts.get.ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN + "?error="));
        // Calling shouldOverrideUrlLoading directly is how the redirect reaches the app, because
        // the shadow web view never navigates.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, refused);
        StartApp.idle(500);
        assertTrue(StartApp.screenTexts(activity).toString(), StartApp.screenTexts(activity).contains("Benutzername oder Passwort ist falsch."));
        tapDialog(DialogInterface.BUTTON_NEUTRAL);

        String redirect = post(loginPage, form("leser@tagblatt.test", "stadt-2025"));
        // The successful redirect carries the code, which the app exchanges at the token endpoint,
        // as the request log shows afterwards; the 1500 ms idle leaves time for that exchange.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        StartApp.idle(1500);

        assertTrue(mServer.get().getRequests().contains("POST /api/extabo/erasmo/oauth2/token"));
        assertTrue(StartApp.screenTexts(activity).toString(), StartApp.screenTexts(activity).contains(activity.getString(R.string.login_success)));
        tapDialog(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(access(1002));
        assertTrue(activity.findViewById(R.id.region_recyclerView) != null);
    }

    @Test
    public void ssoLoginAndLogoutChangeTheSsoIdOfTheDownloads() throws Exception {
        MainActivity activity = KioskTest.startKiosk();
        OnboardingTest.openMenuEntry(activity, R.string.menu_sso_login);
        // The menu entry starts SSOWebViewActivity through an intent, which Robolectric records;
        // the test builds that activity from the recorded intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        SSOWebViewActivity sso = Robolectric.buildActivity(SSOWebViewActivity.class, started).setup().get();
        // The activity's web view is the first child of its content view.
        WebView web = (WebView) ((ViewGroup) sso.findViewById(android.R.id.content)).getChildAt(0);
        String loginPage = shadowOf(web).getLastLoadedUrl();
        // The login URL must carry this device's UDID.
        assertTrue(loginPage, loginPage.startsWith(mServer.get().getBaseUrl() + "/api/sso/login?")
                && loginPage.contains("udid=" + Settings.get().getUDID()));

        // The final redirect ends with p4pssoId= and the id; handed to the client, it makes the
        // app store that id in Settings and finish the activity.
        String done = post(loginPage, form("leser@tagblatt.test", "stadt-2025"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, done);
        StartApp.waitForInit();
        String ssoId = Settings.get().getP4PSsoId();
        assertTrue(done, ssoId != null && done.endsWith("p4pssoId=" + ssoId));
        assertTrue(sso.isFinishing());

        StartApp.tapAndWaitForDownload(activity, 1001);
        List<String> queries = mServer.get().getDownloadQueries();
        // Downloads after the login end their query with &SSOID= and the stored id; the last query
        // is the one for issue 1001.
        assertTrue(queries.toString(), queries.get(queries.size() - 1).endsWith("&SSOID=" + ssoId));

        // Back returns to the kiosk before the menu is used again.
        activity.onBackPressed();
        StartApp.idle(300);
        OnboardingTest.openMenuEntry(activity, R.string.menu_sso_logout);
        assertTrue(mServer.get().getRequests().contains("GET /api/sso/logout"));
        activity.onBackPressed();
        StartApp.idle(300);
        StartApp.tapAndWaitForDownload(activity, 1003);
        queries = mServer.get().getDownloadQueries();
        // After the logout the parameter is still sent, but with an empty value.
        assertTrue(queries.toString(), queries.get(queries.size() - 1).endsWith("&SSOID="));
    }
}
