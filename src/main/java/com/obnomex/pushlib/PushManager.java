/*
 * Stores a device's push registration token and push on/off flag in encrypted storage and keeps
 * both in step with a push server over HTTP GET. init creates the single instance and loads saved
 * values, falling back to migrated data, and get returns that instance afterwards.
 * registerForPushes, getCurrentPushState(listener) and setPushState(state, listener) each start a
 * new thread. Each builds a query from an opcode, the token, the URL-encoded company app id and a
 * newsstand flag of "0" or "1". Only when the JSON reply has errorCode "OK" does it change a
 * field, save, and post an event or call a listener.
 */
package com.obnomex.pushlib;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.DataMigration20160914;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.HttpHelper;

import java.net.URLEncoder;

import org.json.JSONObject;

public class PushManager extends CryptedStorage {

	protected static final String TAG = "GCMPushManager";
	/**
	 * Passed to requestPermissions so the activity can match the permission result to this
	 * request.
	 */
	public static final int POST_NOTIFICATIONS_REQUEST_CODE = 192837;

	/**
	 * Invoked on the worker thread that made the server call, not on the caller's thread.
	 */
	public interface PushStateListener {
		void pushStateChanged(boolean pushEnabled);
	}

	/**
	 * Stays null until init runs, so get() returns null before that, and callers such as
	 * PushService test for it.
	 */
	private static PushManager singleton;

	public static PushManager get() {
		return singleton;
	}

	/**
	 * Replaces any earlier instance on every call. If loading fails, the new instance is still
	 * installed, with a null token and pushState false.
	 */
	public static boolean init(String scecretKey, byte[] iv) {
		singleton = new PushManager(scecretKey, iv);
		return singleton.load();
	}

	/**
	 * Null means unregistered; save writes it as an empty string, and load maps that back to null.
	 */
	private String registrationToken;
	/**
	 * Volatile because background threads write it while getCurrentPushStateSaved reads it without
	 * a lock.
	 */
	private volatile boolean pushState;

	protected PushManager(String privateStorageScecretKey, byte[] iv) {
		super(privateStorageScecretKey, iv);
	}

	public boolean areNotificationsEnabled() {
		return NotificationManagerCompat.from(App.get()).areNotificationsEnabled();
	}

	/**
	 * Starts a server query but returns the cached flag at once, not the server's answer.
	 */
	public boolean getCurrentPushState(){
	    return getCurrentPushState(null);
    }

    /**
     * Reads only the cached flag, with no network call.
     */
    public boolean getCurrentPushStateSaved(){
		return this.pushState;
	}

	/**
	 * True once a token has been loaded from storage or accepted by the server.
	 */
	public boolean isActive() {
		return registrationToken != null;
	}

	@Override
	public synchronized boolean load() {
		boolean result = super.load();
		if (!result)
			result = this.loadFrom(DataMigration20160914.get().loadOldPushManagerCryptedStorage());
		if (result) {
			this.registrationToken = this.getString(PUSH_REGISTRATION_ID_SET_ID, null );
			// Reverses save's encoding: a stored "" becomes null, so isActive is false.
			if( this.registrationToken!=null && this.registrationToken.length() == 0 ) this.registrationToken = null;
			// Passes true as the fallback value when no flag is stored.
			this.pushState = this.getBool(PUSH_STATE_SET_ID, true);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Slot ids inside the encrypted store; changing them would stop already-saved values from
	 * being found.
	 */
	private final static int PUSH_REGISTRATION_ID_SET_ID = 2;
	private final static int PUSH_STATE_SET_ID = 1;

	/**
	 * Register device with push service
	 */
	public void registerForPushes( final String objRegistrationId){
		// The request runs off the caller's thread. The token is kept only after the server
		// answers "OK"; any other outcome leaves the previous token in place.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					// Nothing is sent unless the app state provides a non-empty push server URL.
					if( App.get() != null  && App.get().getState() != null && App.get().getState().getMainJSON() != null &&
							App.get().getState().getMainJSON().getPushServerUrl() != null && App.get().getState().getMainJSON().getPushServerUrl().length() !=0 ){
						//send registration id to server
						String newsstand = "0"; if( C.get.NEWSSTAND ) newsstand = "1";
						String appId = URLEncoder.encode(C.get.getCompanyAppId(), "utf-8" );
						// With NEWSSTAND true, the query becomes
						// "opcode=register&token=…&appid=…&newsstand=1", appended to the server
						// URL after "?".
						String urlString = "opcode=register&token=" + URLEncoder.encode(objRegistrationId) + "&appid=" + appId + "&newsstand=" + newsstand;
						HttpHelper.Response<String> response = HttpHelper.RequestGet( App.get().getState().getMainJSON().getPushServerUrl() + "?" + urlString  );
						if( response.commStatusOk() ){
							JSONObject jo = new JSONObject(response.getContent());
							// getString throws if errorCode is absent, and the catch below treats
							// that like any failure.
							String errorCode = jo.getString("errorCode");
							if( errorCode.equalsIgnoreCase("OK") ){
								setRegistrationToken( objRegistrationId );
								// Persists the new token together with the current pushState.
								save();
							}
						}
					}
				}
				catch(Exception e)
				{
				}
			}
		}).start();
	}

	public void requestNotificationsPermission(Activity activity) {
		// Nothing happens for a null activity or below API 33, and nothing happens if the
		// permission is already granted.
		if (activity != null && Build.VERSION.SDK_INT >= 33) {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, POST_NOTIFICATIONS_REQUEST_CODE);
			}
		}
	}

	@Override
	public synchronized boolean save() {
		try {
			if( this.registrationToken == null ){
				// An empty string stands for "no token", since load turns it back into null.
				this.setString(PUSH_REGISTRATION_ID_SET_ID, "");
			}
			else
				this.setString(PUSH_REGISTRATION_ID_SET_ID, this.registrationToken);
			this.setBool(PUSH_STATE_SET_ID, pushState);

			return super.save();
		} catch (Throwable t) {
			return false;
		}
	}

	public void setPushState(boolean pushState) {
		// Runs without a completion listener; only the events report the outcome.
		setPushState(pushState, null);
	}

	/** Async push state request, dispatches EV "evPushStateUpdated" with new push state after completion
	 */
	public boolean getCurrentPushState( final PushStateListener listener ) {
		// The worker updates pushState only on an "OK" reply, then saves, posts evPushStateUpdated
		// and calls the listener, all on the worker thread. Exceptions are logged; a non-OK reply
		// ends silently.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					if( App.get() != null  && App.get().getState() != null && App.get().getState().getMainJSON() != null &&
							App.get().getState().getMainJSON().getPushServerUrl() != null && App.get().getState().getMainJSON().getPushServerUrl().length() !=0 ){
						String newsstand = "0"; if( C.get.NEWSSTAND ) newsstand = "1";
						String appId = URLEncoder.encode(C.get.getCompanyAppId(), "utf-8" );
						String urlString = "opcode=getpushstate&token=" + URLEncoder.encode(registrationToken) + "&appid=" + appId + "&newsstand=" + newsstand;
						HttpHelper.Response<String> response = HttpHelper.RequestGet( App.get().getState().getMainJSON().getPushServerUrl() + "?" + urlString  );
						if( response.commStatusOk() ){
							JSONObject jo = new JSONObject(response.getContent());
							String errorCode = jo.getString("errorCode");
							if( errorCode.equalsIgnoreCase("OK") ){
								// Compared case-insensitively with "true": "TRUE" gives true,
								// while "1" or any other text gives false.
								PushManager.this.pushState = jo.getString("state").equalsIgnoreCase("true");
								save();
								EV.post("evPushStateUpdated", new Boolean(PushManager.this.pushState));
                                if (listener != null)
                                    listener.pushStateChanged(PushManager.this.pushState);
							}
						}
					}
				}
				catch(Exception e)
				{
                    Log.e(TAG, "getCurrentPushState FAILED", e);
				}
			}
		}).start();
		// Usually returns the value from before the worker finishes, so fresh results arrive only
		// through the event or the listener.
		return this.pushState;
	}

	/** Async push state setter, dispatches EV "evPushStateSaved" or "evPushStateSaveFailed" with new push state after completion
	 */
	public void setPushState( final boolean pushState, final PushStateListener completionListener ) {
		// The opcode is setpushstateon or setpushstateoff. The local flag changes only after the
		// server answers "OK".
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					if( App.get() != null  && App.get().getState() != null && App.get().getState().getMainJSON() != null &&
							App.get().getState().getMainJSON().getPushServerUrl() != null && App.get().getState().getMainJSON().getPushServerUrl().length() !=0 ){
						String newsstand = "0"; if( C.get.NEWSSTAND ) newsstand = "1";
						String appId = URLEncoder.encode(C.get.getCompanyAppId(), "utf-8" );
						String urlString = "opcode="+(pushState?"setpushstateon":"setpushstateoff") + "&token=" + URLEncoder.encode(registrationToken) + "&appid=" + appId + "&newsstand=" + newsstand;
						HttpHelper.Response<String> response = HttpHelper.RequestGet( App.get().getState().getMainJSON().getPushServerUrl() + "?" + urlString  );
						if( response.commStatusOk() ){
							JSONObject jo = new JSONObject(response.getContent());
							String errorCode = jo.getString("errorCode");
							if( errorCode.equalsIgnoreCase("OK") ){
								PushManager.this.pushState = pushState;
								save();
								EV.post("evPushStateSaved", new Boolean(PushManager.this.pushState));
                                if (completionListener != null)
                                    completionListener.pushStateChanged(PushManager.this.pushState);

								// Returning here skips the failure event below.
								return;
							}
						}
					}
				}
				catch(Exception e)
				{
				}
				// Reached when there is no URL, the reply is not OK, or an exception occurs. It
				// carries the unchanged previous state, and the listener is not called.
				EV.post("evPushStateSaveFailed", new Boolean(PushManager.this.pushState));
			}
		}).start();
	}

	void setRegistrationToken( String registrationToken ){
		// Changes only the field; callers must call save to persist it.
		this.registrationToken = registrationToken;
	}
}
