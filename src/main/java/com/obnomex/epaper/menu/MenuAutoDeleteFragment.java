/*
 * Settings screen for automatic deletion of old issues: an on/off switch and plus/minus buttons
 * for the number of days. Every click writes straight to App. updateState and updateDayValue then
 * read the values back from App, so the screen always shows what App stored. onResume runs both
 * reads so the screen matches after returning to it.
 */
package com.obnomex.epaper.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.epaper.R;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.p4p.App;

public class MenuAutoDeleteFragment extends BaseFragment implements View.OnClickListener {

	private SwitchCompat mSwitch;
	private View mPlusButton;
	private View mMinusButton;
	private View mValueLayout;
	private TextView mValueTextView;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_autodelete_fragment, container, false);
		mSwitch = (SwitchCompat)view.findViewById(R.id.autodelete_switch);
		mSwitch.setOnClickListener(this);
		mPlusButton = view.findViewById(R.id.autodelete_plusBtn);
		mPlusButton.setOnClickListener(this);
		mMinusButton = view.findViewById(R.id.autodelete_minusBtn);
		mMinusButton.setOnClickListener(this);
		mValueTextView = (TextView)view.findViewById(R.id.autodelete_valueTxt);
		mValueLayout = view.findViewById(R.id.autodelete_valueLayout);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateState();
		updateDayValue();
	}

	@Override
	public void onClick(View v) {
		if (v == mSwitch) {
			// When the click arrives, isChecked already holds the new position. updateState then
			// re-reads the flag and re-applies it to every control.
			App.get().setOldIssuesAutoDeleteEnabled(mSwitch.isChecked());
			updateState();
		} else if (v == mMinusButton) {
			// The new count is computed from the stored value, not from the label. Whatever App
			// keeps is shown by updateDayValue.
			App.get().setOldIssuesAutoDeleteDays(App.get().getOldIssuesAutoDeleteDays() - 1);
			updateDayValue();
		} else if (v == mPlusButton) {
			App.get().setOldIssuesAutoDeleteDays(App.get().getOldIssuesAutoDeleteDays() + 1);
			updateDayValue();
		}
	}

	/**
	 * Any count of 1 or less uses the singular label. For example, 1 and 0 get the single form,
	 * while 2 gets the multiple form.
	 */
	private void updateDayValue() {
		int days = App.get().getOldIssuesAutoDeleteDays();
		String text = null;
		if (days > 1) {
			text = getString(R.string.autodelete_value_label_multiple, days);
		} else {
			text = getString(R.string.autodelete_value_label_single, days);
		}
		mValueTextView.setText(text);
	}

	private void updateState() {
		boolean enabled = App.get().oldIssuesAutoDeleteEnabled();
		mSwitch.setChecked(enabled);
		// With the feature off, the value row and both buttons are disabled, so the day count
		// cannot change.
		mValueLayout.setEnabled(enabled);
		mMinusButton.setEnabled(enabled);
		mPlusButton.setEnabled(enabled);
	}
}
