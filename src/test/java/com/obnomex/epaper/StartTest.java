package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.stubserver.P4PStubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static P4PStubServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new P4PStubServer();
        sServer.start(18471);
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    static void waitForInit() throws Exception {
        for (int i = 0; i < 200 && (App.get().getState() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void startLoadsTheKioskFromTheServer() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        waitForInit();
        AppState state = App.get().getState();
        assertNotNull(state);
        assertEquals(1, state.getStatusCode());
        List<String> t = new ArrayList<>();
        texts(c.get().getWindow().getDecorView(), t);
        System.out.println(t);
    }
}
