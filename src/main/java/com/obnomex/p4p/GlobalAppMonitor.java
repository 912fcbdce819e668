/*
 * Tracks whether any app component is in the foreground by counting start and stop broadcasts sent
 * within the package to a single receiver instance. init must run first, because the constructor
 * registers the receiver with the stored application context. A start that lifts the count above
 * zero after a background period fires App's activation callback. When the count drops to zero or
 * below, a thread waits MIN_IDLE_TIME_MILLIS and fires the deactivation callback only if no
 * component started meanwhile.
 */
package com.obnomex.p4p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.obnomex.util.AppsUtil;

public class GlobalAppMonitor extends BroadcastReceiver {
	
	private static final String TAG = "GlobalAppMonitor";
	
	private static GlobalAppMonitor mInstance = null;
	private static Context mAppContext = null;
	
	public static int MIN_IDLE_TIME_MILLIS = 10000;
	private boolean mAppInBackground = true;
	
	private static final String COMPONENT_START = "componentStart";
	private static final String COMPONENT_STOP = "componentStop";
	
	protected GlobalAppMonitor(){
		// Registered as not exported and keyed on package name plus class name, so broadcasts from
		// other apps are not delivered to it.
		ContextCompat.registerReceiver(mAppContext, this, getBroadcastIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
	}
	
	private int mActiveComponentCount = 0;
	
	/**
	 * Going through a broadcast instead of touching the counter directly means the count changes
	 * on the receiver side, in the order broadcasts are delivered.
	 */
	public static void componentStart(Context context){
		Intent intent = genBroadcastIntent(context);
		intent.putExtra(COMPONENT_START, true);
		context.sendBroadcast(intent);		
	}
	
	public static void componentStop(Context context){
		Intent intent = genBroadcastIntent(context);
		intent.putExtra(COMPONENT_STOP, true);
		context.sendBroadcast(intent);
	}	
	
	private static Intent genBroadcastIntent(Context context){
		Intent intent = new Intent(getBroadcastAction(context));
	    intent.setPackage(context.getPackageName());
	    return intent;
	}
	
	private static String getBroadcastAction(Context context){
		return context.getPackageName() + '.' + GlobalAppMonitor.class.getSimpleName();
	}	
	
	private IntentFilter getBroadcastIntentFilter(){
		return new IntentFilter(getBroadcastAction(mAppContext));
	}
	
	public static void init(Context context){
		// Repeated calls do nothing, so only the first application context is kept and only one
		// receiver is registered.
		if(mAppContext == null)
			mAppContext = context.getApplicationContext();
		if(mInstance == null)
			mInstance = new GlobalAppMonitor();
	}
	
	public static boolean isAppActive(){
		// False before init has run.
		if(mInstance == null)
			return false;
		return mInstance.mActiveComponentCount > 0;
	}
	
	public static boolean isInAppProcess(Context c){
		return AppsUtil.getRunningProcessInfo(c).processName.equals(c.getPackageName());
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {		
		try{
			if(intent.getBooleanExtra(COMPONENT_START, false)){
				mActiveComponentCount++;
				// mAppInBackground limits activation to one callback per foreground period; for
				// example, two starts in a row give one callback.
				if(mAppInBackground && mActiveComponentCount > 0){
					mAppInBackground = false;
					App.get().fireAppActivated();
				}
			}else
			if(intent.getBooleanExtra(COMPONENT_STOP, false)){				
				// The count is not clamped: more stops than starts drive it negative, which still
				// counts as inactive.
				mActiveComponentCount--;
			}
			
			Log.i(TAG, "activeCmpCount: " + mActiveComponentCount);
			
			if(mActiveComponentCount > 0)
				return;
			
			new IdleCheckThread().start();
		}catch(Throwable t){
			// If the activation callback throws, the idle check still runs just as on the normal
			// path.
			Log.i(TAG, "activeCmpCount: " + mActiveComponentCount);
			
			if(mActiveComponentCount > 0)
				return;
			
			new IdleCheckThread().start();
		}
	}
	
	// marks the app as in background if no component became active during the idle time
	private class IdleCheckThread extends Thread{
		
		@Override
		public void run(){
			try{
				// Interruptions are swallowed, so an interrupted sleep just checks the count
				// early.
				Thread.sleep(MIN_IDLE_TIME_MILLIS);
			}catch(Throwable t){}
			
			try{				
				// The count is read again after the wait; a component that started during the idle
				// time cancels deactivation for this thread.
				if(mActiveComponentCount > 0)
					return;
				mAppInBackground = true;
				App.get().fireAppDeactivated();
			}catch(Throwable t){}
		}
	}
	
}
