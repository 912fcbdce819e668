package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.autodownload.AutoDownloadWorker;
import com.obnomex.p4p.model.P4PCache;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.stubserver.P4PStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AutoDownloadTest {

    private P4PStubServer mServer;

    @Before
    public void startServer() throws Exception {
        P4PCache.init("p4pcache", null, C.get.SS_SETTINGS_SK("p4pcache"));
        mServer = new P4PStubServer();
        mServer.start(18471);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void downloadPushDownloadsTheIssuesTheUserMayRead() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.waitForInit();
        PdfDocument prospekt = App.get().getState().getPdfPlaces().findDocumentById(4001);
        PdfDocument tagblatt = App.get().getState().getPdfPlaces().findDocumentById(1003);

        Map<String, String> data = new HashMap<>();
        data.put("message", "Neue Ausgaben");
        data.put("acction", "{\"download\": {\"pdfDocumentIds\": [4001, 1003]}}");
        assertTrue(App.get().getDownloadPolicy().processPush(data));

        // the worker runs on WorkManager's threads; the download's events come through the main looper
        List<WorkInfo> work = null;
        for (int i = 0; i < 300 && (work == null || work.isEmpty() || !work.get(0).getState().isFinished()); i++) {
            StartApp.idle(50);
            work = WorkManager.getInstance(App.get()).getWorkInfosByTag(AutoDownloadWorker.class.getName()).get();
        }
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());
        assertEquals(3, App.get().getZipDirForDoc(prospekt).getStatus());
        assertNotEquals(3, App.get().getZipDirForDoc(tagblatt).getStatus());
    }
}
