package com.obnomex.p4p.autodownload.policy;

import java.util.Map;

/**
 * Decides how pushes start automatic downloads and how issues are downloaded.
 */
public interface DownloadPolicy {

    /**
     * @param data the push data
     * @return true if the push was consumed (no notification shown)
     */
    boolean processPush(Map<String, String> data);

    /**
     * @return true if downloads carry UDID, APPID and SSOID
     */
    boolean isSecureDownload();
}
