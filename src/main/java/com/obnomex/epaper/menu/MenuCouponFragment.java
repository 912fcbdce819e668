/*
 * Lets the user enter a coupon code and redeem it through RedeemCouponTask, with this fragment
 * passed as both constructor arguments. While a redeem runs, progress is shown by disabling the
 * field and button instead of a dialog. On completion it posts evDocAccessUpdated, then, if still
 * added, shows a result popup whose OK button pops this fragment off the navigation stack. The
 * layout and autofocus are protected hooks a subclass can override.
 */
package com.obnomex.epaper.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.epaper.base.HideableKeyboard;
import com.obnomex.events.EV;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.RedeemCouponTask;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.util.Vector;

public class MenuCouponFragment extends BaseFragment implements View.OnClickListener,
	TextView.OnEditorActionListener,
	RedeemCouponTask.CouponRedeemResultListener,
	ProgressDialogProvider,
	HideableKeyboard {

	private Button mSendButton;
	private EditText  mCodeEditText;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), container, false);

		mSendButton = (Button)view.findViewById(R.id.coupon_sendBtn);
		mSendButton.setOnClickListener(this);

		mCodeEditText = (EditText)view.findViewById(R.id.coupon_editText);
		mCodeEditText.setOnEditorActionListener(this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Off by default; a subclass that turns it on gets focus in the code field and a
		// soft-keyboard request on every resume.
		if (shouldAutoFocus()) {
			//focus edittext
			mCodeEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mCodeEditText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		hideKeyboard();
	}

	protected int getLayoutId() {
		return R.layout.menu_coupon_fragment;
	}

	protected boolean shouldAutoFocus() {
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v == mSendButton) {
			String code = mCodeEditText.getText().toString();
			// Codes shorter than 8 characters are rejected before any task starts; e.g. a
			// 7-character code only shows the too-short popup.
			if (code.length() < 8) {
				BaseApp.get().popups().newMsg(R.string.coupon_failed_too_short).setNeutralBtn(getString(R.string.ok), null).show(getActivity());
				return;
			}
			new RedeemCouponTask(this, this).execute(code);
			// The analytics event is recorded right after the task starts, with the button's
			// current label as its value.
			BaseApp.get().getGA().trackEvent("buttonClick", "Coupon Code", "einl\u00f6sen", mSendButton.getText().toString());
		}

	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Routes the keyboard action through the button's click path, so the same length check
		// applies; returning true consumes the action.
		mSendButton.performClick();
		return true;
	}

	@Override
	public void couponRedeemTaskDone(Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> result) {
		int msg = R.string.coupon_success;
		// comStatus false gives the network error; comStatus true with an empty list gives
		// coupon_failed; a non-empty list counts as success and clears the code field.
		if (!result.comStatus || result.result.size() <= 0) {
			msg = (result.comStatus) ? R.string.coupon_failed : R.string.networkErrorTryAgain;
		} else {
			mCodeEditText.setText(null);
		}
		// Posted before the isAdded check, so listeners hear of possible access changes even when
		// this fragment is gone.
		EV.post("evDocAccessUpdated", this);
		if (!isAdded()) {
			return;
		}
		// OK pops this fragment in every outcome, failures included.
		BaseApp.get().popups().newMsg(msg).setNeutralBtn(getString(R.string.ok), new Runnable() {
			@Override
			public void run() {
				if (getNavigationFragment() != null) {
					getNavigationFragment().popFragment();
				}
			}
		}).show(getActivity());
	}

	@Override
	public void showBlockingProgressDialog() {
		// Stands in for a dialog: the field and button are disabled while the task runs and
		// re-enabled by hideBlockingProgressDialog.
		mCodeEditText.setEnabled(false);
		mSendButton.setEnabled(false);
	}

	@Override
	public void hideBlockingProgressDialog() {
		mCodeEditText.setEnabled(true);
		mSendButton.setEnabled(true);
	}

	@Override
	public void hideKeyboard() {
		hideKeyboard(mCodeEditText);
	}
}
