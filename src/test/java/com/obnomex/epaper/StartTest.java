/*
 * Robolectric tests of the app's start. Each builds MainActivity, waits for the init, then checks
 * App's AppState status code and the texts on screen. The StartApp.Server rule answers the app's
 * requests, and a test can swap its main JSON with serveMainJson or serveCopy before start() to
 * reach the error and forced-update states. One test stops the server after a good start and runs
 * the init again to reach the cached state.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.P4PCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Rule
    public final StartApp.Server mServer = new StartApp.Server();

    /**
     * setup() drives the activity through create, start and resume; waitForInit is awaited so that
     * the state read afterwards is the init's result.
     */
    private Activity start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.waitForInit();
        return activity;
    }

    @Test
    public void startShowsOnboardingOverTheKioskOfTheSelectedRegion() throws Exception {
        Activity activity = start();

        assertEquals(AppState.INIT_OK, App.get().getState().getStatusCode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_onboardingContainer).getVisibility());
        List<String> texts = StartApp.screenTexts(activity);
        // Region "Tagblatt Stadt" (the brand's main group), newest issue first; "Tagblatt Land" is not listed
        int first = texts.indexOf(StartApp.day(0));
        // first > 0 also guarantees that first - 1 below is a valid index; a missing date gives -1
        // and fails here with the whole list in the message.
        assertTrue(texts.toString(), first > 0);
        assertEquals("Tagblatt Stadt", texts.get(first - 1));
        assertEquals(StartApp.day(-2), texts.get(first + 2));
        assertEquals(StartApp.day(-4), texts.get(first + 4));
        assertTrue(texts.toString(), texts.contains("Weiter ohne Anmeldung"));
        // Only the texts up to the third date are checked, so "Tagblatt Land" may still appear
        // later on screen, e.g. in the onboarding's region list.
        assertTrue(!texts.subList(0, first + 5).contains("Tagblatt Land"));
    }

    @Test
    public void regionChosenInTheOnboardingSwitchesTheKiosk() throws Exception {
        Activity activity = start();
        activity.findViewById(R.id.onboarding_nextBtn).performClick();
        StartApp.idle(500);
        RecyclerView regions = activity.findViewById(R.id.region_recyclerView);
        // The first row of the region list is the other region, so the click below changes the
        // selection.
        assertEquals("Tagblatt Land", ((TextView) regions.getChildAt(0).findViewById(R.id.region_item_title)).getText());

        regions.getChildAt(0).performClick();
        StartApp.idle(500);

        List<String> texts = StartApp.screenTexts(activity);
        int first = texts.indexOf(StartApp.day(0));
        assertEquals("Tagblatt Land", texts.get(first - 1));
        // The selection is checked in the model as well as on screen: group 102 is what the
        // clicked region maps to.
        assertEquals(102, BaseApp.get().regionModel().getSelectedRegionPdfGroup().getGroupId());
    }

    @Test
    public void serverDownAfterAStartFallsBackToTheCache() throws Exception {
        Activity activity = start();
        // The server is stopped only after the first init has filled the cache, so the second init
        // below can read nothing but that cache.
        mServer.get().stop();
        // as after a restart of the app: the cache is read from its file again
        P4PCache.init("p4pcache", Settings.get().getCountryCode(), C.get.SS_SETTINGS_SK("p4pcache"));

        // initApp(true) runs the init again; with no server it ends in INIT_OK_CACHED, and group
        // 101 still has the 3 documents read from the cache file.
        App.get().initApp(true);
        StartApp.waitForInit();

        AppState state = App.get().getState();
        assertEquals(AppState.INIT_OK_CACHED, state.getStatusCode());
        assertEquals(3, state.getPdfPlaces().findGroupById(101).getDocuments().size());
        assertTrue(StartApp.screenTexts(activity).contains(activity.getString(R.string.p4pact_loadedFromCacheMsg)));
    }

    /** Serves this main JSON instead of the stand-in server's own */
    private void serveMainJson(String json) throws Exception {
        // TemporaryFolder.newFolder throws if "data" already exists, so this helper can run only
        // once per test.
        File data = mTmp.newFolder("data");
        new File(data, "pdf").mkdirs();
        Files.write(new File(data, "pdf/companies_v2.json").toPath(), json.getBytes("UTF-8"));
        // serve must come before start(), because the init fetches the main JSON during start.
        mServer.serve(data);
    }

    @Test
    public void unreadableMainJsonIsAnInitError() throws Exception {
        // HTML instead of JSON cannot be parsed, so the init ends in INIT_ERROR.
        serveMainJson("<html>Wartung</html>");

        Activity activity = start();

        assertEquals(AppState.INIT_ERROR, App.get().getState().getStatusCode());
        assertTrue(StartApp.screenTexts(activity).toString(),
                StartApp.screenTexts(activity).contains(activity.getString(R.string.p4pact_initErrorMsg)));
    }

    @Test
    public void mainJsonWithoutFeedbackAddressStarts() throws Exception {
        // The folder that serveCopy returns holds pdf/companies_v2.json, which is read and
        // rewritten in place before the app starts.
        File mainJson = new File(mServer.serveCopy(mTmp.newFolder("data")), "pdf/companies_v2.json");
        String json = new String(Files.readAllBytes(mainJson.toPath()), "UTF-8");
        // Renaming the key drops feedbackEmail while the JSON stays valid.
        Files.write(mainJson.toPath(), json.replace("\"feedbackEmail\":", "\"unusedKey\":").getBytes("UTF-8"));

        start();

        assertEquals(AppState.INIT_OK, App.get().getState().getStatusCode());
    }

    @Test
    public void newerMinimumVersionForcesTheUpdate() throws Exception {
        // The path is relative, so the tests must run with the module root as the working
        // directory.
        String json = new String(Files.readAllBytes(new File("stubs/data/pdf/companies_v2.json").toPath()), "UTF-8");
        // The replace matches only this exact spacing; if the file is spelled differently the JSON
        // is served unchanged and the test fails on the status, not here.
        serveMainJson(json.replace("\"minAndroidAppVersion\": \"1.0\"", "\"minAndroidAppVersion\": \"1.0.1\""));

        Activity activity = start();

        assertEquals(AppState.FORCED_UPDATE, App.get().getState().getStatusCode());
        assertTrue(StartApp.screenTexts(activity).toString(),
                StartApp.screenTexts(activity).contains(activity.getString(R.string.p4pact_forcedUpdateBtn)));
    }
}
