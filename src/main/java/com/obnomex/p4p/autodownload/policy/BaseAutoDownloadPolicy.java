package com.obnomex.p4p.autodownload.policy;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.autodownload.AutoDownloadWorker;
import com.obnomex.pushlib.PushService;

import org.json.JSONObject;

import java.util.Map;

/**
 * Pushes go to the AutoDownloadService where it is enabled (an ActionFactory is set and the user
 * switched it on), else a push asking for a download starts an AutoDownloadWorker; secure downloads
 * as the main JSON says.
 */
public class BaseAutoDownloadPolicy implements DownloadPolicy {

    @Override
    public boolean processPush(Map<String, String> data) {
        if (AutoDownloadService.isEnabled())
            return AutoDownloadService.processPush(data);

        JSONObject action = PushService.getActionJSONObject(data);
        if (action == null || !action.has("download"))
            return false;
        WorkManager.getInstance(App.get()).enqueue(new OneTimeWorkRequest.Builder(AutoDownloadWorker.class)
                .setInputData(new Data.Builder().putString(AutoDownloadWorker.KEY_ACTION, action.toString()).build())
                .build());
        return true;
    }

    @Override
    public boolean isSecureDownload() {
        return App.get().isSecureDownload();
    }
}
