/*
 * Confirms to the life API that the push message with a given track id was opened. The queue calls
 * canExecute first, and that call also loads the API base URL, application id and UDID into
 * fields. execute then sends those fields as form parameters, so execute relies on a prior
 * canExecute that succeeded. Equality and hash code use only the track id, so two confirmations
 * for the same id count as the same request.
 */
package com.obnomex.p4p.life;

import android.text.TextUtils;

import com.obnomex.analytics.TrackingManager;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class DirectPushOpenTrack extends P4PLifeRequest {

    public static final String PARAM_APPLICATION_ID = "applicationId";

    protected String mApplicationId;

    public static final String PARAM_UDID = "udid";

    protected String mUdid;

    public static final String PARAM_TRACK_ID = "trackId";

    protected String mTrackId;

    protected String mApiUrl;

    public static final String TACK_URL_PATH = "/msg/pushmsg/confirm";

    public DirectPushOpenTrack(String trackId) {
        mTrackId = trackId;
    }

    @Override
    public boolean canExecute() {
        // With tracking off the request counts as ready. execute then reports it done without
        // sending anything, so it leaves the queue.
        if (TrackingManager.get().trackingIsOFF()) {
            return true;
        }

        try {
            mApiUrl = P4PLife.get().getApiBaseUrl();
            mApplicationId = App.get().getState().getMainJSON().getAppId();
            mUdid = Settings.get().getUDID();
            AppState aps = App.get().getState();

            // Requires network, an app state that is not restored, and a non-empty URL,
            // application id and UDID. Otherwise the request is pushed back into the queue.
            return Settings.hasNetwork() && aps != null && !aps.isRestoredState() && !TextUtils.isEmpty(mApiUrl)
                    && !TextUtils.isEmpty(mApplicationId) && !TextUtils.isEmpty(mUdid);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        DirectPushOpenTrack that = (DirectPushOpenTrack) o;

        return mTrackId != null ? mTrackId.equals(that.mTrackId) : that.mTrackId == null;
    }

    @Override
    public boolean execute() {
        if (TrackingManager.get().trackingIsOFF()) {
            return true;
        }

        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put(PARAM_APPLICATION_ID, mApplicationId);
            params.put(PARAM_UDID, mUdid);
            params.put(PARAM_TRACK_ID, mTrackId);

            HttpHelper.Response<String> resp = HttpHelper.RequestPost(mApiUrl + TACK_URL_PATH, params);
            if (resp.httpOK()) {
                String jStr = resp.getContent();
                // The reply is expected as a JSON array whose first object has a status field. If
                // parsing fails, the catch handles it and the request is retried.
                JSONArray jArr = new JSONArray(jStr);
                String status = jArr.getJSONObject(0).getString("status");

                // both OK and ERROR mean: do not resend
                if (status.equalsIgnoreCase("OK"))
                    return true;
                else if (status.equalsIgnoreCase("ERROR"))
                    return true;
            }
            // else - resend later

        } catch (Throwable e) {
            e.printStackTrace();
        }

        // False covers a non-OK HTTP result, status values other than OK or ERROR, and exceptions.
        // The runner then requeues the request while it has trials left.
        return false;
    }

    @Override
    public int hashCode() {
        return mTrackId != null ? mTrackId.hashCode() : 0;
    }
}
