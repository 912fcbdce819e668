/*
 * Runs the onboarding of a fresh app through its pages to the tutorial and the kiosk. It then
 * checks that the end of the onboarding and the menu's settings survive a restart, done by
 * destroying the first activity and building a new one in the same app. openMenuEntry and
 * openMenuEntryFromList find a menu entry by its title text, and LoginTest uses openMenuEntry as
 * well.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.p4p.App;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The onboarding to its end, and the menu's settings as they are after a restart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class OnboardingTest {

    @Rule
    public final StartApp.Server mServer = new StartApp.Server();

    /** opens the menu's entry with this title */
    static void openMenuEntry(MainActivity activity, int titleResId) throws Exception {
        // The menu button opens the list, which gets 500 ms before its entries are searched.
        activity.findViewById(R.id.main_menuBtn).performClick();
        StartApp.idle(500);
        openMenuEntryFromList(activity, titleResId);
    }

    @Test
    public void onboardingEndsWithTheTutorialOnTheKioskAndIsNotShownAfterARestart() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = first.get();
        StartApp.waitForInit();

        for (int page = 0; page < 3; page++) { // login -> region -> push -> tutorial
            activity.findViewById(R.id.onboarding_nextBtn).performClick();
            StartApp.idle(1000);
        }

        WebView tutorial = activity.findViewById(R.id.onboarding_tutorial_webView);
        // The tutorial is loaded from a local file URL ending in /.tutorial/index.html; that
        // file's path is read back to check its content.
        String url = shadowOf(tutorial).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/.tutorial/index.html"));
        assertTrue(new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), StandardCharsets.UTF_8)
                .contains("So funktioniert Ihr E-Paper"));
        // the zip was asked for with the app's basic auth: refused without it, then sent
        assertEquals(2, mServer.get().getRequests().stream().filter("GET /hello/tutorial.zip"::equals).count());

        activity.findViewById(R.id.onboarding_nextBtn).performClick();
        StartApp.idle(1000);
        // The last tap of next ends the onboarding: its container is gone and the row for issue
        // 1003 is on the kiosk.
        assertEquals(View.GONE, activity.findViewById(R.id.main_onboardingContainer).getVisibility());
        assertTrue(StartApp.row(activity, 1003) != null);

        // Destroying the first activity and building a new one is the restart; the app object and
        // its preferences stay as they were.
        first.pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.waitForInit();
        assertEquals(View.GONE, again.findViewById(R.id.main_onboardingContainer).getVisibility());
        assertTrue(StartApp.row(again, 1003) != null);
    }

    @Test
    public void autoDeleteDaysAndTheKioskFilterStayAfterARestart() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        // The onboarding flag is set before setup, so the first activity opens straight on the
        // kiosk.
        App.editPreferences().putBoolean(com.obnomex.epaper.onboarding.OnboardingFragment.PREF_ONBOARDING_SHOWED, true).commit();
        first.setup();
        MainActivity activity = first.get();
        StartApp.waitForInit();

        openMenuEntry(activity, R.string.menu_autodelete);
        // The switch turns auto-delete on, and two taps of plus bring the label to its plural form
        // for 9 days.
        activity.findViewById(R.id.autodelete_switch).performClick();
        activity.findViewById(R.id.autodelete_plusBtn).performClick();
        activity.findViewById(R.id.autodelete_plusBtn).performClick();
        StartApp.idle(200);
        assertTrue(StartApp.screenTexts(activity).contains(activity.getString(R.string.autodelete_value_label_multiple, 9)));
        activity.onBackPressed();
        StartApp.idle(500);
        // The menu list is still open after backing out of auto-delete, so the filter entry is
        // taken from it without the menu button.
        openMenuEntryFromList(activity, R.string.menu_store_filter);
        activity.findViewById(R.id.autodownload_switch).performClick();
        activity.onBackPressed();
        StartApp.idle(500);
        activity.onBackPressed();
        StartApp.idle(500);
        // With the store filter switch toggled, the Prospekte filter no longer shows the weekly
        // prospect.
        activity.findViewById(R.id.main_filterProspekte).performClick();
        StartApp.idle(200);
        assertFalse(StartApp.screenTexts(activity).contains("Wochenprospekt"));

        first.pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.waitForInit();

        assertFalse(StartApp.screenTexts(again).toString(), StartApp.screenTexts(again).contains("Wochenprospekt"));
        assertTrue(StartApp.screenTexts(again).contains("Wochenend-Magazin"));
        openMenuEntry(again, R.string.menu_autodelete);
        assertTrue(((SwitchCompat) again.findViewById(R.id.autodelete_switch)).isChecked());
        assertTrue(StartApp.screenTexts(again).toString(),
                StartApp.screenTexts(again).contains(again.getString(R.string.autodelete_value_label_multiple, 9)));
    }

    /** taps the entry of the menu's list that is open already */
    private static void openMenuEntryFromList(MainActivity activity, int titleResId) throws Exception {
        ListView menu = activity.findViewById(R.id.menu_main_listView);
        boolean found = false;
        // Every entry whose text equals the title is clicked, so a title listed twice is clicked
        // twice. getChildAt(i) needs the entry's view to be on screen at position i, which the
        // 2000 dp tall test screen allows.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (activity.getString(titleResId).equals(menu.getAdapter().getItem(i))) {
                menu.performItemClick(menu.getChildAt(i), i, i);
                found = true;
            }
        }
        // On failure, the message lists the texts on screen to show what the menu held.
        assertTrue(activity.getString(titleResId) + " not in the menu " + StartApp.screenTexts(activity), found);
        StartApp.idle(1000);
    }
}
