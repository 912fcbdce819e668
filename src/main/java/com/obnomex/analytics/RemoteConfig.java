/*
 * Holds the tracker's JSON configuration, first read from an encrypted local file, then refreshed
 * over HTTP on the tracker's executor unless tracking is off. A downloaded config is stamped with
 * cfgDownloadTimestamp in tracker time and saved back to the file. That stamp drives two age
 * checks: isUpToDate decides whether a new download is attempted, and isValid, together with a
 * non-empty url in isUsable, decides whether the config may be used. The getters read single keys
 * with defaults.
 */
package com.obnomex.analytics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

class RemoteConfig {
    protected P4PLifeTracker tracker;
    /**
     * Null until a file load or a download succeeds; the getters below dereference it directly.
     */
    protected JSONObject config;

    RemoteConfig(P4PLifeTracker tracker) {
        this.tracker = tracker;

        loadConfig();
        loadFromServer();
    }

    public boolean isUpToDate() {
        // Age is now minus the stamp, with a missing stamp read as 0; with a limit of 3600, a
        // stamp of 1000 and now 4000 give age 3000, so it counts as up to date.
        return (config != null) &&
                ((tracker.getTimestamp() - config.optLong("cfgDownloadTimestamp", 0)) < P4PLifeTracker.UP_TO_DATE_MAX_CONFIG_AGE_SECONDS);
    }

    public boolean isValid() {
        // Same age formula against the VALID limit, so a config can trigger a new download yet
        // still pass as valid when that limit is larger.
        return (config != null) &&
                ((tracker.getTimestamp() - config.optLong("cfgDownloadTimestamp", 0)) < P4PLifeTracker.VALID_MAX_CONFIG_AGE_SECONDS);
    }

    public int getMaxEventsPerRequest() {
        // Falls back to 10 when the key is absent.
        return config.optInt("maxEventsPerRequest", 10);
    }

    public long getMinRequestIntervalSeconds() {
        return config.optLong("minRequestIntervalSeconds", 10);
    }

    public String getUrl() {
        // optString yields an empty string for a missing key, which isUsable rejects.
        return config.optString("url");
    }

    /**
     * Expects one UTF string holding the JSON; on any failure config keeps its previous value.
     */
    void loadConfig() {
        InputStream inputStream = null;

        try {
            inputStream = tracker.openDecryptingInputStream(tracker.mInitParams.mCfgFile);
            DataInputStream dis = new DataInputStream(inputStream);

            String str = dis.readUTF();

            config = new JSONObject(str);

            dis.close();
        } catch (Throwable ex) {
            tracker.log("Config.load()", ex);
        } finally {
            try {
                inputStream.close();
            } catch (Throwable ex) {
            }
        }
    }

    void loadFromServer() {
        // With tracking off no request is made and whatever config was loaded locally stays.
        if (TrackingManager.get().trackingIsOFF()) {
            return;
        }

        tracker.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The age is checked when the task runs, not when it was submitted.
                    if (!isUpToDate()) {
                        OkHttpClient client = tracker.getHttpClient();
                        Request.Builder builder = new Request.Builder();
                        builder.url(tracker.mInitParams.mConfigUrl);

                        if(tracker.mInitParams.mCustomUserAgent != null)
                            builder.header("User-Agent", tracker.mInitParams.mCustomUserAgent);

                        Response response = client.newCall(builder.build()).execute();

                        int responseCode = response.code();
                        response.headers().getDate("Last-Modified");
                        // The body is read before the status check; a non-200 response leaves
                        // config unchanged.
                        String result = response.body().string();

                        if (responseCode == 200) {
                            JSONObject cfg = new JSONObject(result);
                            // Stamping before the save lets the stored copy carry its download
                            // time across restarts.
                            cfg.put("cfgDownloadTimestamp", tracker.getTimestamp());
                            // Assigned before saving, so a failed save still leaves the new config
                            // in memory.
                            config = cfg;
                            saveConfig();
                        }
                    }
                } catch (Throwable e) {
                    // Network, parse and save errors are only logged; the previous config remains.
                    tracker.log("Config.loadFromServer.run()", e);
                }
            }
        });
    }

    void saveConfig() {
        OutputStream stream = null;

        try {
            stream = tracker.openEncryptingOutputStream(tracker.mInitParams.mCfgFile);
            DataOutputStream dos = new DataOutputStream(stream);
            dos.writeUTF(config.toString());
            dos.flush();
            dos.close();
        } catch (Throwable ex) {
            tracker.log("Config.save()", ex);
        } finally {
            try {
                stream.close();
            } catch (Throwable ex) {
            }
        }
    }

    public boolean isUsable() {
        String url = getUrl();
        // Requires both a valid age and a non-empty url.
        return isValid() && (url != null && url.length() > 0);
    }
}
