/*
 * Keeps the list of push channels the server offers and this device's wish to be subscribed to
 * each, and sends those wishes to the push server as HTTP GET requests. Each wish is a boolean in
 * shared preferences, keyed by a prefix plus the channel id. The last raw channel-list JSON is
 * cached in the same store, so the list can be rebuilt without the network. init creates or
 * replaces the singleton when the server URL changes and starts a sync. SyncChannelsTask fetches
 * the list, then sends every locally wanted channel in one bulk request, and listeners get the
 * result through the channels-update event.
 */
package com.obnomex.pushlib;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PSimpleAsyncTask;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectPushManager implements EvReceiver {
    public static final boolean DBG = false;
    public static final String TAG = "DirectPushManager";
    public static final String EV_PUSH_CHANNELS_UPDATE = "evPushchannelsUpdate";

    public static final String PREF_STORE = "prefStoreDirectPushManager";
    public static final String PREF_LAST_CHANNELS_RESPONSE = "prefLastPushChannelsResponse";

    public static final String PREF_CHANNEL_PREFFIX = "prefChannelSubscribed-";

    /**
     * Single shared instance, assigned only in init; get() returns null until init has created
     * one.
     */
    protected static DirectPushManager singleton;

    /**
     * Parsed channel list and its index by id, built together in getCurrChannelList and
     * setCurrChannelList and replaced as a whole by each new server response.
     */
    protected List<PushChannel>				mCurrChannels;
    protected Map<String, PushChannel> mCurrChannelsById;
    /**
     * Push server URL with "/mobile" removed; init strips the new URL the same way before
     * comparing.
     */
    protected String baseUrl;

    /**
     * Remaining delayed attempts to switch push back on after a push-state event reports it cannot
     * receive; one is used per scheduled attempt, so an instance schedules at most five.
     */
    protected int pushEnableTrialsLeft = 5;

    /**
     * One channel: the server's view of the subscription is held in subscribedOnServer, while the
     * device's wish is the preference entry under prefId, read fresh on each isSubscribed call.
     */
    public class PushChannel {
        protected String id;
        protected String prefId;
        protected String name;
        protected boolean subscribedOnServer;
        protected boolean local = false;
        public PushChannel(String _id, String _name, boolean _subscribed) {
            id = _id;
            // Key example: id "news" gives "prefChannelSubscribed-news".
            prefId = (PREF_CHANNEL_PREFFIX+_id);
            name = _name;
            subscribedOnServer = _subscribed;
            // "synchronize" prefscopy with server copy if necessary
            savePrefEntryIfNeeded();
        }
        /**
         * Placeholder for an id missing from the server list; it is marked local and assumed
         * subscribed on the server, so a first preference entry written for it is true.
         */
        public PushChannel(String _id) {
            id = _id;
            prefId = (PREF_CHANNEL_PREFFIX+_id);
            name = null;
            local = true;
            subscribedOnServer  = true;
            savePrefEntryIfNeeded();
        }
        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        protected String getPrefId() {
            return prefId;
        }

        public synchronized boolean isSubscribed() {
            // A missing entry reads as false, though both constructors write one first.
            boolean ret = dbg_prefs().getBoolean(getPrefId(), false);
            return ret;
        }

        public boolean isSubscribedOnServer() {
            return subscribedOnServer;
        }

        /** return if server copy and app prefs copy are in sync */
        public boolean isSynced() {
            return (isSubscribedOnServer() == isSubscribed());
        }

        public void savePrefEntryIfNeeded() {
            // Writes the server value only when no entry exists, so a choice already stored
            // survives later server lists; commit writes synchronously.
            if (!dbg_prefs().contains(getPrefId())) {
                dbg_prefsEditor().putBoolean(getPrefId(), subscribedOnServer).commit();
            }

        }

        public void setSubscribed(boolean value) {
            // Changes only the device wish; subscribedOnServer stays as it was and nothing is sent
            // until a sync or direct subscribe runs.
            dbg_prefsEditor().putBoolean(getPrefId(), value).commit();
        }
    }

    protected DirectPushManager(String _pushUrlString) {
        // strip out latest "mobile appendix from path.
        baseUrl = _pushUrlString.replace("/mobile", "");
    }

    public static DirectPushManager get() {
        return singleton;
    }

    public static boolean init(AppState state) {
        try {
            String nUrl = state.getMainJSON().getPushServerUrl();
            boolean doInitialSync = false;
            {
                if ((singleton == null) || !singleton.baseUrl.equals(nUrl.replace("/mobile", ""))) {
                    singleton = new DirectPushManager(nUrl);
                    EV.register("evPushStateUpdated", singleton);
                    doInitialSync = true;
                }
                // also re-sync if there's no cached state
                if (!getPrefs().contains(PREF_LAST_CHANNELS_RESPONSE)) {
                    doInitialSync = true;
                }
            }

            {
                // The push service is started on every init, whether or not the instance changed.
                PushService.startService(App.get());
            }

            {
                if (doInitialSync){
                    singleton.requestSync();
                }

            }

            return true;
        }
        catch (Throwable e) {
            return true;
        }
    }

    /**
     * Sends one subscribe or unsubscribe chosen by the channel's stored wish, then posts the
     * current list; the request is made on the calling thread, and a failure is only printed.
     */
    public void directSubscribeToChannel(@NonNull PushChannel channel){
        String appId = C.get.getApplicationId();
        String udid = App.get().p4pInstanceParams().getUDID();
        String url = (getSubscribeUrl(appId, udid, channel.isSubscribed(), channel.id));
        try {
            HttpHelper.RequestGet(url);
            EV.post(EV_PUSH_CHANNELS_UPDATE, getCurrChannelList());
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    protected String getAllChannelsListWithSubscriptionStatusUrl(String appId, String udid, String language) {
        String addr = baseUrl + "/directpush/puchannel?appid=" + appId;
        addr = addr + "&udid=" + udid;
        if (language != null)  {
            addr = addr + "&lang=" + language;
        }
        return addr;
    }

    /**
     * channels is a comma-joined id list; an empty list ends the URL in "&channel=".
     */
    protected String getBulkSubscribeUrl(String appId, String udid, String channels){
        String addr = baseUrl + "/directpush/puchannel?appid=" + appId;
        addr = addr + "&udid=" + udid;
        addr = addr + "&opcode=bulksubscribe";
        addr = addr + "&channel=" + channels;
        return addr;
    }

    /**
     * Linear search of the current list; for an unknown id it returns a new local placeholder that
     * is not added to the list, though its constructor may still write a preference entry of true.
     */
    public PushChannel getChannel(String cid) {
        List<PushChannel> chans = getCurrChannelList();
        for (int i=0;i<chans.size();i++) {
            PushChannel c = chans.get(i);
            if (c.getId().equals(cid)) {
                return c;
            }
        }

        // create a dummy
        return new PushChannel(cid);
    }

    /**
     * Reads the stored wish without needing an instance; false when no entry exists.
     */
    public static boolean getChannelSubscribeStatusSaved(String channelId) {
        String key = PREF_CHANNEL_PREFFIX + channelId;
        return getPrefs().getBoolean(key, false);
    }

    /**
     * Lazily rebuilds list and index from the cached response, using an empty JSON array when
     * nothing is cached. A parse error leaves the list null, and the fallback below then installs
     * empty collections, so this never returns null.
     */
    public synchronized List<PushChannel> getCurrChannelList() {
        try {
            if (mCurrChannels == null) {
                String lastList = getPrefs().getString(PREF_LAST_CHANNELS_RESPONSE, "[]");
                mCurrChannels = parsePushChannelList(lastList);
                mCurrChannelsById = new HashMap<>();
                for (PushChannel c : mCurrChannels) {
                    mCurrChannelsById.put(c.getId(), c);
                }
            }
        } catch (Throwable t) {
        }//fail; we create an empty list later
        if (mCurrChannels == null) {
            mCurrChannels = new ArrayList<PushChannel>();
            mCurrChannelsById = new HashMap<>();
        }

        return mCurrChannels;
    }

    /**
     * Example: doSubscribe false with key "k" ends the URL in "&opcode=unsubscribe&channel=k".
     */
    protected String getSubscribeUrl(String appId, String udid, boolean doSubscribe, String channelKey) {
        String addr = baseUrl + "/directpush/puchannel?appid=" + appId;
        addr = addr + "&udid=" + udid;
        if (doSubscribe) {
            addr += "&opcode=subscribe";
        }
        else {
            addr += "&opcode=unsubscribe";
        }
        addr = addr + "&channel=" + channelKey;
        return addr;
    }

    /**
     * Each array element is read as a string and parsed again as an object. id and name are
     * required, and a missing one throws and aborts the whole parse, while a missing subscribed
     * flag counts as false. Building each channel may write its preference default.
     */
    protected List<PushChannel> parsePushChannelList(String jsonStr) throws JSONException {
        List<PushChannel> chans = new ArrayList<PushChannel>();
        JSONArray array = new JSONArray(jsonStr);
        for (int i=0;i<array.length();i++) {
            String cstr = array.getString(i);
            JSONObject jso = new JSONObject(cstr);
            String id = jso.getString("id");
            String name = jso.getString("name");
            boolean isSub = jso.optBoolean("subscribed", false);
            PushChannel c  = new PushChannel(id, name, isSub);
            chans.add(c);
        }
        return chans;
    }

    private static SharedPreferences getPrefs() {
        // Mode 0 is the private mode. DirectPushManagerLegacy uses the same store name and keys,
        // so both classes read and write the same entries.
        return App.get().getSharedPreferences(PREF_STORE, 0);
    }

    private static SharedPreferences.Editor editPrefs() {
        return getPrefs().edit();
    }

    /**
     * Static bridge that lets the task classes replace the list through the private setter.
     */
    static void applyChannelList(DirectPushManager t, String jsonStr) {
        t.setCurrChannelList(jsonStr);
    }

    static SharedPreferences dbg_prefs() {
        return getPrefs();
    }

    static SharedPreferences.Editor dbg_prefsEditor() {
        return editPrefs();
    }

    /**
     * Parsing comes first, so a malformed response throws before any field changes, and the old
     * list and cache stay. On success the raw JSON is cached for getCurrChannelList on later
     * starts.
     */
    private synchronized void setCurrChannelList(String jsonStr) {
        try {
            mCurrChannels = parsePushChannelList(jsonStr);
            mCurrChannelsById = new HashMap<>();
            for (PushChannel c : mCurrChannels) {
                c.savePrefEntryIfNeeded();
                mCurrChannelsById.put(c.getId(), c);
            }
            editPrefs().putString(PREF_LAST_CHANNELS_RESPONSE, jsonStr).commit();

        }
        catch (Throwable e) {} // error
    }

    /** Stores a default subscription value for a channel unless one is already saved. */
    public static void setDafaultSubscribeStatus(String channel, boolean subscribe) {
        String key = PREF_CHANNEL_PREFFIX + channel;
        if (!getPrefs().contains(key)) {
            editPrefs().putBoolean(key, subscribe).commit();
        }
    }

    /**
     * Background sync: fetch the list with server status, then send the set of locally wanted
     * channels in one bulk request.
     */
    class SyncChannelsTask extends P4PSimpleAsyncTask {
        @Override
        protected Boolean doInBackground() {
            String app_id = C.get.getApplicationId();
            String udid = Settings.get().getUDID();
            String lang = App.get().getTextsLanguage();
            String listAddr = getAllChannelsListWithSubscriptionStatusUrl(app_id, udid, lang);
            StringBuilder subscribedListStr = new StringBuilder();
            try {
                HttpHelper.Response<String> respChanList = HttpHelper.RequestGet(listAddr);
                if (respChanList.httpOK()) {
                    String chanListJSONStr = respChanList.getContent();
                    applyChannelList(DirectPushManager.this, chanListJSONStr);
                }
                // Uses the list just applied, or the earlier one when the fetch was not OK, so the
                // bulk request still runs.
                List<PushChannel> currChanns = getCurrChannelList();
                for (int i=0;i<currChanns.size(); i++) {
                    PushChannel currChan = currChanns.get(i);
                    if (currChan.isSubscribed()) {
                        subscribedListStr.append(currChan.getId()).append(',');
                    }
                }
                //Remove the last coma
                if (subscribedListStr.length() > 0) subscribedListStr.deleteCharAt(subscribedListStr.length() - 1);

                // Example: wished ids "a" and "c" give "a,c" once the trailing comma is dropped;
                // with no wished channel the bulk request carries an empty list.
                String url = getBulkSubscribeUrl(app_id, udid, subscribedListStr.toString());
                HttpHelper.Response<String> respBulkSub = HttpHelper.RequestGet(url);
                if (respBulkSub.httpOK()) {//We don't care about the structure of the response.
                    return true;
                }
            } catch (Exception e) {
            }
            // An exception or a non-OK bulk response gives false; onPostExecute posts the list
            // either way.
            return false;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            EV.post(EV_PUSH_CHANNELS_UPDATE, getCurrChannelList());
        }
    }

    /**
     * Sends the given ids as one bulk request, then reloads the list and copies each server status
     * into the local wish, replacing earlier choices.
     */
    class ExclusiveSubscribeTask extends P4PSimpleAsyncTask {
        protected String channelIds;
        public ExclusiveSubscribeTask(String... channels) {
            StringBuilder sb = new StringBuilder();
            // Every id but the last is added with a trailing comma, skipping null or empty ones;
            // the last is appended unchecked. Example: ("a", "", "b") gives "a,b", and no ids
            // gives an empty string.
            for (int i=0; i < channels.length-1; i++) {
                if (channels[i] == null || channels[i].length() <= 0) continue;
                sb.append(channels[i]).append(',');
            }
            if (channels.length > 0){
                sb.append(channels[channels.length - 1]);
            }
            channelIds = sb.toString();
        }
        @Override
        protected Boolean doInBackground() {
            try {
                String app_id = C.get.getApplicationId();
                String udid = Settings.get().getUDID();
                String lang = App.get().getTextsLanguage();

                // The list is fetched again only after the bulk request succeeds, so the statuses
                // copied below come from a fetch made after it.
                String url = getBulkSubscribeUrl(app_id, udid, channelIds);
                HttpHelper.Response<String> respBulkSub = HttpHelper.RequestGet(url);
                if (respBulkSub.httpOK()) {//We don't care about the structure of the response.
                    String listAddr = getAllChannelsListWithSubscriptionStatusUrl(app_id, udid, lang);
                    HttpHelper.Response<String> respChanList = HttpHelper.RequestGet(listAddr);
                    if (respChanList.httpOK()) {
                        String chanListJSONStr = respChanList.getContent();
                        applyChannelList(DirectPushManager.this, chanListJSONStr);

                        List<PushChannel> currChanns = getCurrChannelList();
                        for (PushChannel c :currChanns) {
                            // After this loop isSynced is true for every channel in the list.
                            c.setSubscribed(c.isSubscribedOnServer());
                        }

                        return true;
                    }
                }
            } catch (Exception e){
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            EV.post(EV_PUSH_CHANNELS_UPDATE, getCurrChannelList());
        }
    }

    /**
     * Runs on the shared executor; the result arrives through the channels-update event.
     */
    public void requestExclusiveSubcribeToChannels(String... channelIds){
        ExclusiveSubscribeTask task = new ExclusiveSubscribeTask(channelIds);
        task.executeOnP4PExecutor();
    }

    /**
     * Stores the wish, adding a local placeholder to the list and index if the id is unknown, then
     * starts a full sync, which sends all wishes together rather than only this one.
     */
    public void requestSubcribeToChannel(String cid, boolean subscribeOn) {
        PushChannel channel = mCurrChannelsById.get(cid);
        if (channel == null) {
            channel = new PushChannel(cid);
            mCurrChannels.add(channel);
            mCurrChannelsById.put(cid, channel);
        }
        channel.setSubscribed(subscribeOn);
        requestSync();
    }


    /**
     * Returns the current list at once, before the task finishes, or null when there is no app
     * state or scheduling throws; the update event carries the refreshed list later.
     */
    public List<PushChannel> requestSync() {
        try {
            {
                AppState state = App.get().getState();
                if (state == null) {
                    return null;
                }
            }
            SyncChannelsTask task = new SyncChannelsTask();
            task.executeOnP4PExecutor();
            return getCurrChannelList();
        }
        catch (Throwable t) {
        }
        return null;
    }

    /**
     * The caller is registered before the sync starts, so it receives the result event;
     * registration is not undone here.
     */
    public List<PushChannel> requestSync(EvReceiver caller) {
        if (caller != null) {
            EV.register(EV_PUSH_CHANNELS_UPDATE, caller);
        }
        return requestSync();
    }

    @Override
    public boolean uiEvent(String evName, Object data) {
        if (evName.equals("evPushStateUpdated")) {
            // data is cast to Boolean; only false leads to a retry.
            boolean canReceive  = ((Boolean) data).booleanValue();
            if (!canReceive) {

                // try to re-enable push later
                if  (  (pushEnableTrialsLeft > 0) ) {
                    pushEnableTrialsLeft--;// prevent infinite hammer
                    // Asks PushManager to enable push after five minutes; once the five trials are
                    // spent the event is left unhandled and false is returned.
                    App.get().getP4PTaskExecutor().schedule(new Runnable(){
                        @Override
                        public void run() {
                            try {
                                PushManager.get().setPushState(true);
                            }
                            catch (Throwable t) {}
                        }
                    }, 5, TimeUnit.MINUTES);
                    return true;
                }

            }

        }
        return false;
    }

}
