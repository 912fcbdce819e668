/*
 * Settings screen with two push switches: one subscribes to the PDF-issue channel of
 * DirectPushManager, the other toggles the in-app news state held in a P4PLife.SwitchesState.
 * onStart fills the switches from the push manager, onResume asks P4PLife for the switch state,
 * and the answer arrives later in p4pLifeSwitchesStateUpdate, which stores it and enables the news
 * switch. Clicks write the new value back, record an analytics event, and, if system notifications
 * are off, offer a popup that opens the app's notification settings. onPause asks
 * DirectPushManager to sync.
 */
package com.obnomex.epaper.menu;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.p4p.life.P4PLife;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.gui.ProgressDialogProvider;

public class MenuPushFragment extends BaseFragment implements View.OnClickListener, P4PLife.SwitchesStateListener, ProgressDialogProvider {

    /**
     * Called by the save started from onClick, because this fragment is passed as the progress
     * provider.
     */
    @Override
    public void showBlockingProgressDialog() {
        mProgressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBlockingProgressDialog() {
        // INVISIBLE rather than GONE, so hiding the spinner keeps its layout space and the
        // switches do not shift.
        mProgressView.setVisibility(View.INVISIBLE);
    }

    private SwitchCompat mPdfSwitch;
    private SwitchCompat mP4PSwitch;
    private View mProgressView;

    /**
     * Null until the first P4PLife callback; while null, the news switch stays disabled and
     * unchecked, and clicks on it do not save.
     */
    private P4PLife.SwitchesState mP4PLifeSwitchesState;

    public MenuPushFragment() {

    }

    protected int getLayoutId() {
        return R.layout.menu_push_fragment;
    }

    @Override
    public void onClick(View v) {
        // Checked again on every click, since the user may have changed the system setting after
        // the screen opened.
        boolean isPushAllowed = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();

        if (!isPushAllowed) {
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // From API 26 the settings screen takes the package under EXTRA_APP_PACKAGE; older
                // releases get the "app_package" and "app_uid" extras instead.
                if (Build.VERSION.SDK_INT >= 26) {
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
                } else {
                    intent.putExtra("app_package", getContext().getPackageName());
                    intent.putExtra("app_uid", getContext().getApplicationInfo().uid);
                }

                // The intent is only started if the user taps the popup button; the switch
                // handling below runs either way.
                BaseApp.get().popups().newMsg(R.string.push_system_disabled)
                        .setNeutralBtn(getString(R.string.push_system_disabled_button), new Runnable() {
                            @Override
                            public void run() {
                                startActivity(intent);
                            }
                        }).show(getActivity());
            } catch (Throwable e) {
            }
        }

        if (v == mP4PSwitch) {
            if (null != mP4PLifeSwitchesState) {
                // The clicked value is saved first, before the switch may be unchecked below, so
                // with notifications off a checked state can be stored while the switch shows off.
                mP4PLifeSwitchesState.setState_INAPP(mP4PSwitch.isChecked()).saveState(this, this);
            }
            // The last argument is "ein" when the switch is on and "aus" when it is off.
            BaseApp.get().getGA().trackEvent("buttonClick", "Push News", mP4PSwitch.isChecked() ? "ein" : "aus", null);

            if (!isPushAllowed) {
                mP4PSwitch.setChecked(false);
            }
        } else if (v == mPdfSwitch) {
            // Applies the change locally; it is pushed to the server by requestSync in onPause.
            DirectPushManager.get().getChannel(BaseApp.get().getPushPdfChannel()).setSubscribed(mPdfSwitch.isChecked());
            BaseApp.get().getGA().trackEvent("buttonClick", "Push Ausgabe", mPdfSwitch.isChecked() ? "ein" : "aus", null);

            if (!isPushAllowed) {
                mPdfSwitch.setChecked(false);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        mPdfSwitch = rootView.findViewById(R.id.push_pdfswitch);
        mPdfSwitch.setOnClickListener(this);

        mP4PSwitch = rootView.findViewById(R.id.push_p4pswitch);
        mP4PSwitch.setOnClickListener(this);

        mProgressView = rootView.findViewById(R.id.push_progressView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs before onResume's P4PLife request, so on first show mP4PLifeSwitchesState is still
        // null and the news switch starts disabled.
        updatePushState();
    }

    @Override
    public void onResume() {
        super.onResume();
        P4PLife.get().getSwitchesState(this, this);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (DirectPushManager.get() != null) {
            DirectPushManager.get().requestSync();
        }
    }

    private void updatePushState() {
        DirectPushManager pushMgr = DirectPushManager.get();
        boolean hasPush = pushMgr != null;
        mPdfSwitch.setEnabled(hasPush);

        // With no DirectPushManager both switches are forced off, and both end up disabled.
        if (!hasPush) {
            mPdfSwitch.setChecked(false);
            mP4PSwitch.setChecked(false);
            mP4PSwitch.setEnabled(false);
        } else {
            boolean notificationEnabled = PushManager.get().areNotificationsEnabled();
            if (!notificationEnabled) {
                try {
                    // Asks for the notification permission but does not wait for it; the switches
                    // below still use the value read before the request.
                    PushManager.get().requestNotificationsPermission(requireActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            boolean subscribePdf = DirectPushManager.get().getChannel(BaseApp.get().getPushPdfChannel()).isSubscribed();

            boolean subscribeP4P = false;
            if (null != mP4PLifeSwitchesState) {
                subscribeP4P = mP4PLifeSwitchesState.getState_INAPP() == 1;
            }

            // A switch shows on only when it is subscribed and notifications are enabled, e.g.
            // subscribed but notifications off shows off.
            mPdfSwitch.setChecked(subscribePdf&&notificationEnabled);
            mP4PSwitch.setChecked(subscribeP4P&&notificationEnabled);
            // A state of -1 keeps the news switch disabled, and so does the absence of any state.
            mP4PSwitch.setEnabled(null != mP4PLifeSwitchesState && mP4PLifeSwitchesState.getState_INAPP() != -1);
        }
    }

    @Override
    public void p4pLifeSwitchesStateUpdate(final P4PLife.SwitchesState switchesState) {
        // The callback is asynchronous and may arrive after the fragment was detached, when its
        // views and context can no longer be used.
        if (!isAdded() || isRemoving()) {
            return;
        }
        mP4PLifeSwitchesState = switchesState;
        mP4PSwitch.setChecked(switchesState.getState_INAPP() == 1&&NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        // On failure, enabling waits until the user confirms the popup; on success it happens at
        // once, with the same -1 rule as updatePushState.
        if (!switchesState.statusOk()) {
            BaseApp app = BaseApp.get();
            app.popups().newMsg(R.string.popPushSettingFailedOnConnection)
                    .setNeutralBtn(getString(R.string.ok), new Runnable() {
                        @Override
                        public void run() {
                            if (switchesState.getState_INAPP() == -1) {
                                mP4PSwitch.setEnabled(false);
                            } else {
                                mP4PSwitch.setEnabled(true);
                            }
                        }
                    })
                    .show(getActivity());
        } else {
            mP4PSwitch.setEnabled(null != mP4PLifeSwitchesState && mP4PLifeSwitchesState.getState_INAPP() != -1);
        }
    }

}
