/*
 * Runs an SZM measurement session of the infonline library when that library is present and a
 * stored opt flag allows it. The flag follows the same consent rules as the analytics wrapper.
 * Outside consent handling it reads and writes the same "gaEnabled" key, so both switch together
 * there. A static initialized flag, shared by all instances, makes start open the session at most
 * once until tracking is disabled. The login tracking calls log only while that flag is set.
 */
package com.obnomex.epaper.model;

import android.content.SharedPreferences;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.App;

import de.infonline.lib.IOLLoginEvent;
import de.infonline.lib.IOLSession;
import de.infonline.lib.IOLSessionPrivacySetting;
import de.infonline.lib.IOLSessionType;
import de.infonline.lib.IOLViewEvent;

public class IVW {

	private static final String PREF_NAME_IVW_OPT = "gaEnabled";
	private static final String PREF_NAME_IVW_CMP_OPT = "ivwCmpEnabled";

	/**
	 * Static, so every instance sees it; it is set once start has attempted the session and
	 * cleared when tracking is switched off.
	 */
	private static boolean mInitialized = false;

	private BaseApp mContext;

	public IVW(BaseApp context) {
		// Without the library the context is never stored and no session is started.
		if (!BaseApp.get().hasIVWTrackingLib())
			return;

		mContext = context;
		start();
	}

	public void initNewSession() {
		// Unlike start, this ignores the initialized flag and reinitializes the existing SZM
		// session each time it is called.
		if (trackingEnabled()) {
			if (IOLSession.getSessionForType(IOLSessionType.SZM) != null) {
				IOLSession szmSession = IOLSession.getSessionForType(IOLSessionType.SZM);
				szmSession.initIOLSession(mContext, mContext.getIVWOfferIdentifier(), false, IOLSessionPrivacySetting.ACK);
				szmSession.startSession();
			}
		}
	}

	public void setTrackingEnabled(boolean enabled) {
		if (!BaseApp.get().hasIVWTrackingLib())
			return;

		if (ConsentManager.get().isConsentEnabled()) {
			SharedPreferences prefs = App.getPreferences();
			SharedPreferences.Editor editor = prefs.edit();
			if (!prefs.contains(PREF_NAME_IVW_CMP_OPT)) {
				editor.putBoolean(PREF_NAME_IVW_CMP_OPT, enabled).apply();
			} else {
				if (enabled == prefs.getBoolean(PREF_NAME_IVW_CMP_OPT, false))
					return;
				editor.putBoolean(PREF_NAME_IVW_CMP_OPT, enabled).apply();
			}
		} else {
			App.getPreferences().edit().putBoolean(PREF_NAME_IVW_OPT, enabled).apply();
		}

		if (enabled) {
			start();
		} else {
			// Queued events are sent before the session is terminated, and the flag is cleared
			// even if either call throws, so a later enable can start again.
			if (mInitialized) {
				try {
					IOLSession.getSessionForType(IOLSessionType.SZM).sendLoggedEvents();
					IOLSession.getSessionForType(IOLSessionType.SZM).terminateSession();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				mInitialized = false;
			}
		}
	}

	public void start() {
		if (trackingEnabled() && !mInitialized) {
			try {
				IOLSession szmSession = IOLSession.getSessionForType(IOLSessionType.SZM);
				szmSession.initIOLSession(mContext, mContext.getIVWOfferIdentifier(), false, IOLSessionPrivacySetting.ACK);
				szmSession.startSession();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Set after the attempt whatever its outcome, so further start calls are skipped.
			mInitialized = true;
		}
	}

	public void trackLogin(boolean success) {
		if (trackingEnabled() && mInitialized) {

			if (success) {
				IOLSession.getSessionForType(IOLSessionType.SZM).logEvent(
						(new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Succeeded, BaseApp.get().getIVWOfferIdentifier() + "_login", null)));
			} else {
				IOLSession.getSessionForType(IOLSessionType.SZM).logEvent(
						(new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Failed, BaseApp.get().getIVWOfferIdentifier() + "_login", null)));
			}
		}
	}

	public void trackLoginScreen(boolean appeared) {
		if (trackingEnabled() && mInitialized) {
			if (appeared) {
				IOLSession.getSessionForType(IOLSessionType.SZM)
						.logEvent((new IOLViewEvent(IOLViewEvent.IOLViewEventType.Appeared, BaseApp.get().getIVWOfferIdentifier() + "_login", null)));
			} else {
				IOLSession.getSessionForType(IOLSessionType.SZM)
						.logEvent((new IOLViewEvent(IOLViewEvent.IOLViewEventType.Disappeared, BaseApp.get().getIVWOfferIdentifier() + "_login", null)));
			}
		}
	}

	public boolean trackingEnabled() {
		// Returns false whenever the library is missing, which also blocks every tracking call;
		// otherwise it reads the same keys that setTrackingEnabled writes.
		if (!BaseApp.get().hasIVWTrackingLib())
			return false;

		if (ConsentManager.get().isConsentEnabled()) {
			SharedPreferences prefs = App.getPreferences();
			return prefs.contains(PREF_NAME_IVW_CMP_OPT) ? prefs.getBoolean(PREF_NAME_IVW_CMP_OPT, false) : false;
		}
		return App.getPreferences().getBoolean(PREF_NAME_IVW_OPT, true);
	}

}
