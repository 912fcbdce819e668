/*
 * Checks the download push end to end. The main activity is set up and the app's init awaited,
 * then a push naming two issues is handed to the download policy. The test polls WorkManager for
 * the AutoDownloadWorker's work until it finishes and compares the two issues' zip directory
 * statuses.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.autodownload.AutoDownloadWorker;
import com.obnomex.p4p.model.PdfDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AutoDownloadTest {

    @Rule
    public final StartApp.Server mServer = new StartApp.Server();

    @Test
    public void downloadPushDownloadsTheIssuesTheUserMayRead() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.waitForInit();
        PdfDocument prospekt = App.get().getState().getPdfPlaces().findDocumentById(4001);
        PdfDocument tagblatt = App.get().getState().getPdfPlaces().findDocumentById(1002);

        Map<String, String> data = new HashMap<>();
        data.put("message", "Neue Ausgaben");
        data.put("acction", "{\"download\": {\"pdfDocumentIds\": [4001, 1002]}}");
        // processPush must accept the message for any worker to be queued; the ids in the JSON are
        // the two documents looked up above.
        assertTrue(App.get().getDownloadPolicy().processPush(data));

        // the worker runs on WorkManager's threads; the download's events come through the main looper
        List<WorkInfo> work = null;
        // Up to 300 rounds of 50 ms idling, about 15 seconds; the loop ends early once the first
        // work item under the worker's tag reports a finished state.
        for (int i = 0; i < 300 && (work == null || work.isEmpty() || !work.get(0).getState().isFinished()); i++) {
            StartApp.idle(50);
            work = WorkManager.getInstance(App.get()).getWorkInfosByTag(AutoDownloadWorker.class.getName()).get();
        }
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());
        assertEquals(3, App.get().getZipDirForDoc(prospekt).getStatus());
        // Access to 1002 is false for a fresh user, as CouponTest shows, so the worker leaves this
        // issue short of status 3.
        assertNotEquals(3, App.get().getZipDirForDoc(tagblatt).getStatus());
    }
}
