/*
 * Switch that subscribes or unsubscribes this device from the push channel BaseApp names for
 * auto-download. onResume reads the subscription state. If there is no push manager or no such
 * channel, the switch is shown disabled and unchecked. Clicks only flip the subscription flag, and
 * onPause asks the manager to sync.
 */
package com.obnomex.epaper.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.pushlib.DirectPushManager;

public class MenuAutoDownloadFragment extends BaseFragment implements View.OnClickListener {

	private SwitchCompat mSwitch;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_autodownload_fragment, container, false);
		mSwitch = (SwitchCompat)view.findViewById(R.id.autodownload_switch);
		mSwitch.setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		boolean on = false;
		boolean enable = false;
		// Both the manager and the channel can be null. Enabling the switch only when both exist
		// keeps it from reaching onClick otherwise.
		if (DirectPushManager.get() != null) {
			if (DirectPushManager.get().getChannel(BaseApp.get().getPushAutoDownloadChannel()) != null) {
				on = DirectPushManager.get().getChannel(BaseApp.get().getPushAutoDownloadChannel()).isSubscribed();
				enable = true;
			}
		}
		mSwitch.setEnabled(enable);
		mSwitch.setChecked(on);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (DirectPushManager.get() != null) {
			// Syncs once when the screen is left, instead of after each toggle.
			DirectPushManager.get().requestSync();
		}
	}

	@Override
	public void onClick(View v) {
		// A disabled view gets no clicks, so this runs only after onResume found both the manager
		// and the channel.
		DirectPushManager.get().getChannel(BaseApp.get().getPushAutoDownloadChannel()).setSubscribed(mSwitch.isChecked());
	}
}
