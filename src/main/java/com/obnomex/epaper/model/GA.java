/*
 * Gates Firebase Analytics behind a stored opt flag and builds labels for PDF documents. Which
 * preference key holds the flag depends on ConsentManager. With consent handling on, a separate
 * key is used that counts as off until written; otherwise the older key counts as on until
 * written. The constructor pushes the stored flag into Firebase and setTrackingEnabled stores a
 * new value and pushes it again. setUserId and trackEvent do nothing while trackingEnabled returns
 * false.
 */
package com.obnomex.epaper.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class GA {
	public static final String TAG = "GA";

	private static final String PREF_NAME_GA_OPT = "gaEnabled";
	private static final String PREF_NAME_GA_CMP_OPT = "gaCmpEnabled";

	public static final boolean DBG = false;

	public static final String EXTRA_GA_ARTICLE_TRACKING_LABEL = "gaArticleTrackingLAbel";
	public static final String EXTRA_GA_PDF_TRACKING_LABEL = "gaPdfTrackingLabel";

	public static final String BUTTON_CLICK = "buttonClick";

	private FirebaseAnalytics mFirebaseAnalytics;

	public GA(Context context) {
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
		mFirebaseAnalytics.setAnalyticsCollectionEnabled(trackingEnabled());
	}

	/**
	 * Formats as the full German weekday name followed by day.month.year with two-digit day and
	 * month; the label helper shares this one instance.
	 */
	private static final SimpleDateFormat SDF_dd_MM_yyyy = new SimpleDateFormat("EEEE dd.MM.yyyy", Locale.GERMAN);

	/**
	 * Starts from the group name, but for Beilage or Prospekte groups a non-empty document name
	 * replaces it; the result is that name, a pipe, then the formatted release date. A null
	 * document gives an empty string rather than null.
	 */
	public static final String getDocumentTrackingLabel(PdfDocument doc) {
		if (doc == null)
			return "";

		String priceCatName = doc.getGroup().getName();
		if (BaseApp.get().regionModel().isBeilage(doc.getGroup()) && doc.getName() != null && doc.getName().length() > 0) {
			priceCatName = doc.getName();
		} else if (BaseApp.get().regionModel().isProspekte(doc.getGroup()) && doc.getName() != null && doc.getName().length() > 0) {
			priceCatName = doc.getName();
		}

		return priceCatName + "|" + SDF_dd_MM_yyyy.format(doc.getReleaseDateFull());
	}

	/**
	 * Beilage is tested before Prospekte, so a group matching both is reported as Magazine;
	 * anything else is Ausgabe.
	 */
	public static String getDocumentType(PdfDocument doc) {
		if (doc == null) {
			return null;
		} else if (BaseApp.get().regionModel().isBeilage(doc.getGroup())) {
			return "Magazine";
		} else if (BaseApp.get().regionModel().isProspekte(doc.getGroup())) {
			return "Prospekte";
		} else {
			return "Ausgabe";
		}
	}

	public void setTrackingEnabled(boolean enabled) {
		if (ConsentManager.get().isConsentEnabled()) {
			SharedPreferences prefs = App.getPreferences();
			SharedPreferences.Editor editor = prefs.edit();
			// With consent handling on, an unchanged stored value returns before Firebase is
			// touched; a first write or a change falls through to update collection.
			if (!prefs.contains(PREF_NAME_GA_CMP_OPT)) {
				editor.putBoolean(PREF_NAME_GA_CMP_OPT, enabled).apply();
			} else {
				if (enabled == prefs.getBoolean(PREF_NAME_GA_CMP_OPT, false))
					return;
				editor.putBoolean(PREF_NAME_GA_CMP_OPT, enabled).apply();
			}
		} else {
			App.getPreferences().edit().putBoolean(PREF_NAME_GA_OPT, enabled).apply();
		}
		mFirebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
	}

	public void setTrackingMessagePending(boolean pending) {
		App.editPreferences().putBoolean("trackingMessagePending", pending).apply();
	}

	public void setUserId(String userId) {
		if (trackingEnabled() && mFirebaseAnalytics != null) {
			mFirebaseAnalytics.setUserId(userId);
		}
	}

	public void trackEvent(String name, String category, String act, String label) {
		if (trackingEnabled() && mFirebaseAnalytics != null) {
			Bundle params = new Bundle();
			// Each missing value is replaced by "not provided", so all four keys are always
			// present in the bundle.
			params.putString("interactionName", name != null ? name : "not provided");
			params.putString("EventCategory", category != null ? category : "not provided");
			params.putString("eventAction", act != null ? act : "not provided");
			params.putString("eventLabel", label != null ? label : "not provided");
			mFirebaseAnalytics.logEvent(name, params);
		}
	}

	public void trackScreen(String screenName) {
		trackingEnabled();
	}

	public boolean trackingEnabled() {
		if (ConsentManager.get().isConsentEnabled()) {
			SharedPreferences prefs = App.getPreferences();
			// An absent key reads as false here, so under consent handling tracking stays off
			// until setTrackingEnabled has stored a choice.
			return prefs.contains(PREF_NAME_GA_CMP_OPT) ? prefs.getBoolean(PREF_NAME_GA_CMP_OPT, false) : false;
		}
		return App.getPreferences().getBoolean(PREF_NAME_GA_OPT, true);
	}

	public boolean trackingMessagePending() {
		// Defaults to true, so a message counts as pending until it is explicitly cleared.
		return App.getPreferences().getBoolean("trackingMessagePending", true);
	}
}
