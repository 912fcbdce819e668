/*
 * Settings screen with one switch that turns the store filter on or off in the app preferences.
 * onResume shows the saved value, false if none has been saved, and each click writes the switch's
 * new value. Turning the filter on also removes the four per-category filter keys, so they fall
 * back to whatever defaults their readers use.
 */
package com.obnomex.epaper.menu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.epaper.R;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.p4p.App;

public class MenuStoreFilterFragment extends BaseFragment implements View.OnClickListener {

    public static final String PREF_STORE_FILTER_POPUP_SHOWED = "prefStoreFilterPopupShowed";
    public static final String PREF_STORE_FILTER = "prefStoreFilter";
    public static final String PREF_STORE_FILTER_ZEITUNG = "prefStoreFilterZeitung";
    public static final String PREF_STORE_FILTER_BEILAGE = "prefStoreFilterBeilage";
    public static final String PREF_STORE_FILTER_PROSPEKTE = "prefStoreFilterProspekte";
    public static final String PREF_STORE_FILTER_THEMEN_SPECIAL = "prefStoreFilterThemenSpecial";

    private SwitchCompat mSwitch;

    public MenuStoreFilterFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.menu_store_filter_fragment, container, false);
        mSwitch = rootView.findViewById(R.id.autodownload_switch);
        mSwitch.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read in onResume rather than onCreateView, so a value changed elsewhere shows when the
        // user returns to this screen.
        boolean isStoreFilterActivated = App.getPreferences().getBoolean(PREF_STORE_FILTER, false);
        mSwitch.setChecked(isStoreFilterActivated);
    }

    @Override
    public void onClick(View v) {
        if (v == mSwitch) {
            SharedPreferences.Editor editor = App.editPreferences();
            editor.putBoolean(PREF_STORE_FILTER, mSwitch.isChecked());

            // Turning the filter off leaves the category keys untouched; only turning it on clears
            // them.
            if (mSwitch.isChecked()) {
                editor.remove(PREF_STORE_FILTER_ZEITUNG);
                editor.remove(PREF_STORE_FILTER_BEILAGE);
                editor.remove(PREF_STORE_FILTER_PROSPEKTE);
                editor.remove(PREF_STORE_FILTER_THEMEN_SPECIAL);
            }
            // apply writes asynchronously, so a reader right after the click sees the new value in
            // memory before it reaches disk.
            editor.apply();
        }
    }

}
