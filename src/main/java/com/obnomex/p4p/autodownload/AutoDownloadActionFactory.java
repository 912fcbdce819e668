package com.obnomex.p4p.autodownload;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The AutoDownloadService's actions: the issues an {@link AutoDownloadAction} names
 * (the download of the push's action JSON).
 */
public class AutoDownloadActionFactory implements AutoDownloadService.ActionFactory {

    @Override
    public AutoDownloadService.Action autoDownloadCreateAction(Map<String, String> data, JSONObject action) {
        if (action == null || !action.has("download"))
            return null;
        final AutoDownloadAction autoDownloadAction = new AutoDownloadAction(action, true);

        return new AutoDownloadService.Action("AutoDownloadAction", autoDownloadAction.getConsumedPush()) {
            @Override
            public PdfDocument[] runAction(AppState state) {
                List<PdfDocument> docs = new ArrayList<>();
                for (int id : autoDownloadAction.getAllIssueIds()) {
                    PdfDocument doc = state.getPdfPlaces().findDocumentById(id);
                    if (doc != null)
                        docs.add(doc);
                }
                return docs.toArray(new PdfDocument[0]);
            }

            @Override
            public NotificationCompat.Builder prepareAutoDownloadProgressNotification() {
                return notification(R.string.wisProgressDialogTitle);
            }

            @Override
            public NotificationCompat.Builder prepareAutoDownloadFinishedNotification(boolean success) {
                return notification(success ? R.string.download_success : R.string.download_error);
            }
        };
    }

    @Override
    public int autoDownloadNotificationImportance() {
        return NotificationManager.IMPORTANCE_LOW;
    }

    @Override
    public NotificationCompat.Builder autoDownloadPrepareAutoDownloadInitNotification() {
        return notification(R.string.wisProgressDialogTitle);
    }

    @Override
    public NotificationCompat.Builder autoDownloadPrepareAutoDownloadInitFailedNoProperNetworkNotification() {
        return notification(R.string.networkErrorTryAgain);
    }

    /** the channel is set by the service */
    private static NotificationCompat.Builder notification(int textResId) {
        return new NotificationCompat.Builder(App.get())
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(App.get().getString(R.string.autoDownloadNotificationChannelName))
                .setContentText(App.get().getString(textResId));
    }
}
