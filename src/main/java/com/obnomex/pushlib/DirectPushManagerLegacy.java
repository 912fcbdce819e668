/*
 * Older variant of the direct push channel manager that subscribes channel by channel instead of
 * in bulk. It uses the same preference store name and keys as DirectPushManager, so stored wishes
 * and the cached channel list carry over between the two. A sync fetches the channel list and
 * caches it. For each channel whose stored wish differs from the server status, it then starts a
 * separate subscribe task. Each task counts as a success only on an "OK" error code in the JSON
 * reply, and then updates the in-memory channel's server status. init also switches push on when
 * it is off.
 */
package com.obnomex.pushlib;

import android.content.SharedPreferences;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectPushManagerLegacy implements EvReceiver {
    public static final boolean DBG = false;
    public static final String TAG = "DirectPushManagerLegacy"; 
    public static final String EV_PUSH_CHANNELS_UPDATE = "evPushchannelsUpdate";

    public static final String PREF_STORE = "prefStoreDirectPushManager";
    public static final String PREF_LAST_CHANNELS_RESPONSE  = "prefLastPushChannelsResponse";
	
	public static final String PREF_CHANNEL_PREFFIX = "prefChannelSubscribed-";


    protected static DirectPushManagerLegacy singleton;
	
    protected String baseUrl;
	
	/**
	 * Parsed channel list only, with no index by id; rebuilt from the cached JSON on first use.
	 */
	protected List<PushChannel> mCurrChannels;
	
	/**
	 * Remaining delayed push re-enable attempts; at most five are scheduled per instance.
	 */
	protected int pushEnableTrialsLeft = 5; 
	
	/**
	 * Same split as in DirectPushManager: server status in a field, device wish in preferences;
	 * LegacySubscribeTask updates subscribedOnServer and local.
	 */
	public class PushChannel {	
		protected String id;
		protected String prefId;
		protected String name;
		
		protected boolean subscribedOnServer;
		protected boolean local = false;
		
		public PushChannel(String _id, String _name, boolean _subscribed) {
			id = _id;
			prefId = (PREF_CHANNEL_PREFFIX+_id);
			name = _name;
			subscribedOnServer = _subscribed;
			// "synchronize" prefscopy with server copy if necessary
			savePrefEntryIfNeeded();
		}
		
		/**
		 * Placeholder for an unknown id, marked local and assumed subscribed on the server.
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
			boolean ret = dbg_prefs().getBoolean(getPrefId(), false);
			return ret;
		}
		
		public boolean isSubscribedOnServer() {
			return subscribedOnServer;
		}
		
		/** return if server copy and app prefs copy are in sync*/
		public boolean isSynced() {
			return (isSubscribedOnServer() == isSubscribed());
		}
		
		public void savePrefEntryIfNeeded() {
			// Writes the server value only when no entry exists, keeping any stored choice.
			if (!dbg_prefs().contains(getPrefId())) {
				dbg_prefsEditor().putBoolean(getPrefId(), subscribedOnServer).commit();
			}
				
		}
		
		public void setSubscribed(boolean value) {
			dbg_prefsEditor().putBoolean(getPrefId(), value).commit();
		}
	}

    protected DirectPushManagerLegacy(String _pushUrlString) {
    	// strip out latest "mobile appendix from path.
    	baseUrl = _pushUrlString.replace("/mobile", "");
    }

    public static DirectPushManagerLegacy get() {
        return singleton;
    }    

    public static boolean init(AppState state) {
        try {
    		String nUrl = state.getMainJSON().getPushServerUrl();
    		boolean doInitialSync = false;
    		{
    			// Rebuilt only when missing or when the stripped URL changed.
    			if ((singleton == null) || !singleton.baseUrl.equals(nUrl.replace("/mobile", ""))) {
    				singleton = new DirectPushManagerLegacy(nUrl);
    				EV.register("evPushStateUpdated", singleton);
    				doInitialSync = true;
    			}
    			// also re-sync if there's no cached state
    			if (!getPrefs().contains(PREF_LAST_CHANNELS_RESPONSE)) {
    				doInitialSync = true;
    			}
    		}
    		
    		{
    			PushService.startService(App.get());
    		}
    		
    		{
    			// Unlike DirectPushManager.init, this also turns push on whenever PushManager
    			// reports it off.
    			if (!PushManager.get().getCurrentPushState()) {
    				PushManager.get().setPushState(true);
    			}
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
    
    protected String getAllChannelsListWithSubscriptionStatusUrl(String appId, String udid, String language) {
    	String addr = baseUrl + "/directpush/puchannel?appid=" + appId;
    	addr = addr + "&udid=" + udid;
    	if (language != null)  {
    		addr = addr + "&lang=" + language;
    	}
    	return addr;
	}
    
    /**
     * For an unknown id a fresh placeholder is returned and not stored in the list.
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
     * Lazy build from the cached JSON; a parse failure falls back to an empty list, so the result
     * is never null.
     */
    public synchronized List<PushChannel> getCurrChannelList() {
    	try {
    		if (mCurrChannels == null) {
    			String lastList = getPrefs().getString(PREF_LAST_CHANNELS_RESPONSE, "[]");
    			mCurrChannels = parsePushChannelList(lastList);
    		}
    	}
    	catch (Throwable t) {}//fail; we create an empty list later    	
    	if (mCurrChannels == null) {
    		mCurrChannels = new ArrayList<PushChannel>();
    	}
    	
    	return mCurrChannels;
    }
    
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
     * Each element is read as a string and parsed as an object; a missing id or name aborts the
     * whole parse, a missing subscribed flag counts as false.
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
    
    /**
     * Params are appId, udid, "1" or "0" for subscribe, then channel id, in that order; the flag
     * and id are kept in fields for onPostExecute.
     */
    class LegacySubscribeTask extends P4PAsyncTask<String, Void, Boolean> {
    	protected boolean subscribe;
    	protected String channelId;
		@Override
		protected Boolean doInBackground(String... params) {
			String appId, udid, subOp, ckey;
			appId = params[0];
			udid = params[1];
			subOp = params[2];
			subscribe = subOp.equals("1");
			ckey = params[3];			
			this.channelId = ckey;			
			String url = getSubscribeUrl(appId, udid, subscribe, ckey);
			try {
	        	HttpHelper.Response<String> rsp = HttpHelper.RequestGet(url);
	        	if (rsp.httpOK()) {
	        		// &udid=8743248923&opcode=subscribe&channel=key
	        		String resp = rsp.getContent();
	        		// Success needs both an HTTP OK and a JSON body whose errorCode equals "OK"
	        		// ignoring case; a body that is not JSON or lacks errorCode throws and yields
	        		// false.
	        		JSONObject jso = new JSONObject(resp);
	        		String errc = jso.getString("errorCode");
	        		if (errc.equalsIgnoreCase("OK")) {
	        			return true;
	        		}
	        		else {
	        			return false;
	        		}
	        	}
	        	else {return false;}
			}
			catch(Exception e) {
				return false;
			}			
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// On success it marks the channel's server status as the requested one and clears
				// local, under the channel's lock; on failure the channel is left unchanged, and
				// no event is posted.
				PushChannel c = getChannel(this.channelId);
				if (c != null) {
					synchronized (c) {
						c.subscribedOnServer = this.subscribe;
						c.local = false;
					}
				}
			}
		}
    }
	
    /**
     * Does not write the stored wish; it only sends the given state in a background task.
     */
    public void requestSubcribeToChannel(String cid, boolean subscribeOn) {
    	String appId = C.get.getApplicationId();
    	String udid = Settings.get().getUDID();
    	LegacySubscribeTask sTask = new LegacySubscribeTask();
    	sTask.executeOnP4PExecutor(
    			appId, udid, subscribeOn ? "1": "0",
    			cid); 
    }
	

    /**
     * The list URL is built on the calling thread and passed as the task's single parameter; the
     * current list is returned at once, or null without app state.
     */
    public List<PushChannel> requestSync() {
    	try {
    		{
    			AppState state = App.get().getState();
    			if (state == null) {
    				return null;
    			}     			
    		}
	    	LegacySyncChannelsTask task = new LegacySyncChannelsTask();
	    	task.executeOnP4PExecutor(
	        		getAllChannelsListWithSubscriptionStatusUrl(C.get.getApplicationId(),
	        				Settings.get().getUDID(), App.get().getTextsLanguage()));
	    	return getCurrChannelList();
    	}
    	catch (Throwable t) {
    	}
    	return null;
    }

    public List<PushChannel> requestSync(EvReceiver caller) {
    	if (caller != null) {
			EV.register(EV_PUSH_CHANNELS_UPDATE, caller);
		}
    	return requestSync();
    }
    
    /**
     * A non-OK list response applies nothing and skips reconciliation, yet still returns true;
     * only an exception gives false.
     */
    class LegacySyncChannelsTask extends P4PAsyncTask<String, Void, Boolean> {
    	
		@Override
		protected Boolean doInBackground(String... params) {
			String[] paramArr = params;
			String url = paramArr[0];
			try {
	        	HttpHelper.Response<String> respChanList = HttpHelper.RequestGet(url);
	        	if (respChanList.httpOK()) {
	        		String chanListJSONStr = respChanList.getContent();
	        		applyChannelList(DirectPushManagerLegacy.this, chanListJSONStr);
	        		List<PushChannel> currChanns = getCurrChannelList();
	        		for (int i=0;i<currChanns.size(); i++) {
	        			PushChannel currChan = currChanns.get(i);
	        			// Each channel whose stored wish differs from the server status gets its
	        			// own subscribe task, e.g. wish true and server false sends a subscribe
	        			// for that id.
	        			if (!currChan.isSynced()) {
	        				requestSubcribeToChannel(currChan.getId(), currChan.isSubscribed());
	        			}
	        		}	        		 
	        	}
	        	return true;
			} catch (Exception e) {
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);			
			EV.post(EV_PUSH_CHANNELS_UPDATE, getCurrChannelList());
		}		
    	
    }
    
    
    private static SharedPreferences getPrefs() {        
        // Same store name as DirectPushManager, opened in private mode.
        return App.get().getSharedPreferences(DirectPushManagerLegacy.PREF_STORE, 0);
    }
    
    private static SharedPreferences.Editor editPrefs() {
        return getPrefs().edit();
    }
    
    static void applyChannelList(DirectPushManagerLegacy t, String jsonStr) {
    	t.setCurrChannelList(jsonStr);
    }
    
    static SharedPreferences.Editor dbg_prefsEditor() {
        return editPrefs();
    }
    
    static SharedPreferences dbg_prefs() {
        return getPrefs();
    }
    
    /**
     * Parsing comes first, so bad JSON leaves the list and cache unchanged; each channel gets a
     * preference default only if none exists.
     */
    private synchronized void setCurrChannelList(String jsonStr) {
    	try {
	    	mCurrChannels = parsePushChannelList(jsonStr);
	    	for (PushChannel c : mCurrChannels) {
	    		c.savePrefEntryIfNeeded();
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
    
	@Override
	public boolean uiEvent(String evName, Object data) {
		if (evName.equals("evPushStateUpdated")) {
			// data is cast to Boolean; only false schedules a retry.
			boolean canReceive  = ((Boolean) data).booleanValue();			
			if (!canReceive) {
				
				// try to re-enable push later
				if  (  (pushEnableTrialsLeft > 0) ) {
					pushEnableTrialsLeft--;// prevent infinite hammer
					// Asks PushManager to enable push after five minutes; once the trials are
					// spent, false is returned.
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
