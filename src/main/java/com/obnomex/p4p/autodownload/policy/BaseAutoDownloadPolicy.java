package com.obnomex.p4p.autodownload.policy;

import com.obnomex.p4p.App;
import com.obnomex.p4p.autodownload.AutoDownloadService;

import java.util.Map;

/**
 * Pushes go to the AutoDownloadService, secure downloads as the main JSON says.
 */
public class BaseAutoDownloadPolicy implements DownloadPolicy {

    @Override
    public boolean processPush(Map<String, String> data) {
        return AutoDownloadService.processPush(data);
    }

    @Override
    public boolean isSecureDownload() {
        return App.get().isSecureDownload();
    }
}
