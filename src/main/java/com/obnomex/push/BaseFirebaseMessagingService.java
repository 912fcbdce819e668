/*
 * Abstract Firebase messaging service base with empty token and message handlers, plus a static
 * helper that parses a JSON action from a Bundle.
 */
package com.obnomex.push;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public abstract class BaseFirebaseMessagingService extends FirebaseMessagingService {
	
	// logger
	public final static String TAG = "FirebaseMessagingSrv";
	private static final boolean DBG = false;
	
	/**
	 * Reads the string under the key "acction" and parses it; a null bundle or text that is not a
	 * JSON object throws, and since every Throwable is caught the result is then null.
	 */
	public static JSONObject getActionJSONObject(Bundle bundle){
		try {
			String jsonStr = bundle.getString("acction");
			return new JSONObject(jsonStr);
		} catch (Throwable e) {
			return null;
		}
		
	}
	
	@Override
	public void onNewToken(@NonNull String s) {
	}

	@Override
	public void onMessageReceived(@NonNull RemoteMessage message) {
	}

}
