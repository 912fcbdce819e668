package com.obnomex.epaper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.uilib.P4PPopupRatingManager;

/**
 * Das Bewertungs-Popup der App (MainJSON ratePopup, Schwellen aus den P4PRating*-Parametern): "Feedback senden"
 * oeffnet eine Mail an die Feedback-Adresse des Main-JSON in der Sprache der App.
 */
public class MOLPopupRatingManager extends P4PPopupRatingManager {

    public MOLPopupRatingManager(Activity ctx) {
        super(ctx);
    }

    @Override
    protected void launchMailFeedbackImpl() {
        // Needs a loaded state and main JSON; the address is chosen by the app's current language.
        String address = App.get().getState().getMainJSON().getFeedbackEmails().get(Settings.get().getCurrentLanguage());
        // With no address for the language the mail opens with no recipient; ACTION_SENDTO with
        // mailto only offers mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (address != null ? address : "")));
        intent.putExtra(Intent.EXTRA_SUBJECT, C.get.APP_NAME);
        getActivity().startActivity(intent);
    }
}
