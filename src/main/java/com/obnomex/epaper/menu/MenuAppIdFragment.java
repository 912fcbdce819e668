/*
 * Lets the user see the device's current app ID, register the device under another ID, mail the
 * current ID, and unregister this device or all devices. A button click shows mProgressView and
 * starts AppIdRegisterTask, AppIdUnregisterTask or AppIdUnregisterAllTask with this fragment as
 * listener. Each completion callback hides the view again, updates the ID label and shows a popup.
 * Every completion callback ends with removeNotAccessibleDocs, even when the fragment is no longer
 * added, which queues deletion of downloaded archives the current access no longer covers.
 */
package com.obnomex.epaper.menu;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.epaper.base.HideableKeyboard;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppIdRegisterTask;
import com.obnomex.p4p.AppIdUnregisterAllTask;
import com.obnomex.p4p.AppIdUnregisterTask;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One instance handles clicks, editor actions, task results, progress and the keyboard, so the
 * tasks call straight back into it.
 */
public class MenuAppIdFragment extends BaseFragment implements View.OnClickListener,
	TextView.OnEditorActionListener,
	AppIdRegisterTask.AppIdRegisterTaskListener,
	AppIdUnregisterTask.AppIdUnregisterTaskListener,
	AppIdUnregisterAllTask.AppIdUnregisterAllTaskListener,
	ProgressDialogProvider,
	HideableKeyboard {

	private TextView mCurrentAppIdTextView;
	private EditText  mAppIdEditText;
	private Button    mRegisterButton;
	private Button    mSendEmailButton;
	private Button    mUnregisterButton;
	private Button    mUnregisterAllButton;

	/**
	 * Overlay for running register or unregister tasks; it is set INVISIBLE rather than GONE, so
	 * it keeps its layout space while hidden.
	 */
	private View mProgressView;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_appid_fragment, container, false);

		mRegisterButton = (Button)view.findViewById(R.id.appid_registerButton);
		mRegisterButton.setOnClickListener(this);

		mSendEmailButton = (Button)view.findViewById(R.id.appid_sendEmailButton);
		mSendEmailButton.setOnClickListener(this);

		mUnregisterButton = (Button)view.findViewById(R.id.appid_unregisterButton);
		mUnregisterButton.setOnClickListener(this);

		mUnregisterAllButton = (Button)view.findViewById(R.id.appid_unregisterAllButton);
		mUnregisterAllButton.setOnClickListener(this);

		mAppIdEditText = (EditText)view.findViewById(R.id.appid_editText);
		mAppIdEditText.setOnEditorActionListener(this);

		mCurrentAppIdTextView = (TextView)view.findViewById(R.id.appid_appIdTextView);
		mProgressView = view.findViewById(R.id.appid_progressView);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Settings may not be loaded yet; the label then keeps its previous text until a later
		// resume.
		if (Settings.get() != null) {
			mCurrentAppIdTextView.setText(Settings.get().getAppId());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		hideKeyboard();
	}

	@Override
	public void onClick(View v) {
		// One listener serves all four buttons, so the branch is chosen by comparing the clicked
		// view by identity.
		if (v == mSendEmailButton) {
			String subject = getContext().getString(R.string.settAppIdSendByMailSubject);
			String text = getContext().getString(R.string.settAppIdSendByMailBody, Settings.get().getAppId());

			// ACTION_SENDTO with a bare mailto: URI limits the choice to mail apps and leaves the
			// recipient for the user to enter.
			Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

			// With no host activity, or one that is finishing, nothing is started and no message
			// appears.
			if (getMainActivity() != null && !getMainActivity().isFinishing()) {
				try {
					getMainActivity().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Reached when no installed app handles mailto:, so the user gets a popup
					// instead of a crash.
					BaseApp.get().popups().newMsg(R.string.no_email).setNeutralBtn(getString(R.string.ok), null).show(getActivity());
				}
			}
		} else if (v == mRegisterButton) {
			String appId = mAppIdEditText.getText().toString();
			// IDs shorter than 10 characters are refused before any task starts; e.g. a
			// 9-character entry only shows the too-short popup.
			if (appId.length() < 10) {
				BaseApp.get().popups().newMsg(R.string.settAppIdEnterIdTooShort).setNeutralBtn(getString(R.string.ok), null).show(getActivity());
				return;
			}

			showBlockingProgressDialog();
			AppIdRegisterTask task = new AppIdRegisterTask(appId, this);
			task.execute();
		} else if (v == mUnregisterButton) {
			// Unregistering needs confirmation: the task starts only from the Yes button, and No
			// just closes the popup.
			BaseApp.get().
				popups().
				newMsg(R.string.settAppIdSureUnregisterDevice).
				setPositiveBtn(getString(R.string.yes),
							   new Runnable() {
								@Override
								public void run() {
									showBlockingProgressDialog();
									// Sends the ID stored in Settings, not the text field's
									// content.
									AppIdUnregisterTask task = new AppIdUnregisterTask(Settings.get().getAppId(), MenuAppIdFragment.this);
									task.execute();
								}
			}).
				setNegativeBtn(getString(R.string.no), null).
				show(getActivity());
		} else if (v == mUnregisterAllButton) {
			// Same confirmation flow as the single-device case, but Yes starts
			// AppIdUnregisterAllTask.
			BaseApp.get().
				popups().
				newMsg(R.string.settAppIdSureUnregisterAllDevices).
				setPositiveBtn(getString(R.string.yes),
							   new Runnable() {
								@Override
								public void run() {
									showBlockingProgressDialog();
									AppIdUnregisterAllTask task = new AppIdUnregisterAllTask(Settings.get().getAppId(), MenuAppIdFragment.this);
									task.execute();
								}
			}).
				setNegativeBtn(getString(R.string.no), null).
				show(getActivity());

		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The keyboard action behaves like tapping Register, length check included; returning
		// false leaves the event unconsumed, so the editor's default handling still runs.
		onClick(mRegisterButton);
		return false;
	}

	@Override
	public void appIdRegisterCompleted(Platform.AppIdRegisterDeviceResult result) {
		// The overlay is hidden before the isAdded check, so it is taken down whether or not the
		// fragment is still shown.
		hideBlockingProgressDialog();
		// When detached, the views and getActivity() can't be used for popups, so only the
		// document cleanup runs.
		if (!isAdded()) {
			removeNotAccessibleDocs();
			return;
		}
		// A null result stands for a failed connection; otherwise status decides, and on success
		// the label shows result.appId rather than the typed text.
		if (result == null) {
			BaseApp.get().popups().newMsg(R.string.errorConnectionFailed).setNeutralBtn(getString(R.string.ok), null).show(getActivity());
		} else if (result.status) {
			mAppIdEditText.clearComposingText();
			mAppIdEditText.setText("");
			mCurrentAppIdTextView.setText(result.appId);
			BaseApp.get().popups().newMsg(R.string.settAppIdDeviceRegisterSuccess).setNeutralBtn(getString(R.string.ok), null).show(getActivity());
		} else {
			BaseApp.get().popups().newMsg(R.string.settAppIdDeviceRegisterFailed).setNeutralBtn(getString(R.string.ok), null).show(getActivity());
		}
		// Access is rechecked after every outcome, so archives are pruned whether or not
		// registration succeeded.
		removeNotAccessibleDocs();
	}

	@Override
	public void appIdUnregisterAllCompleted(boolean success) {
		hideBlockingProgressDialog();
		if (!isAdded()) {
			removeNotAccessibleDocs();
			return;
		}
		// The input is cleared whatever the outcome.
		mAppIdEditText.clearComposingText();
		mAppIdEditText.setText("");
		if (success) {
			// The label is read back from Settings instead of from the task result.
			mCurrentAppIdTextView.setText(Settings.get().getAppId());
			BaseApp.get().popups().newMsg(R.string.settAppIdUnregisterAllDevicesSuccess).setNeutralBtn(getString(R.string.ok), null).show(getActivity());
		} else {
			BaseApp.get().popups().newMsg(R.string.settAppIdUnregisterAllDevicesFailed).setNeutralBtn(getString(R.string.ok), null).show(getActivity());
		}
		removeNotAccessibleDocs();
	}

	@Override
	public void appIdUnregisterCompleted(boolean success) {
		hideBlockingProgressDialog();
		if (!isAdded()) {
			removeNotAccessibleDocs();
			return;
		}
		mAppIdEditText.clearComposingText();
		mAppIdEditText.setText("");
		if (success) {
			mCurrentAppIdTextView.setText(Settings.get().getAppId());
			BaseApp.get().popups().newMsg(R.string.settAppIdUnregisterDeviceSuccess).setNeutralBtn(getString(R.string.ok), null).show(getActivity());
		} else {
			BaseApp.get().popups().newMsg(R.string.settAppIdUnregisterDeviceFailed).setNeutralBtn(getString(R.string.ok), null).show(getActivity());
		}
		removeNotAccessibleDocs();
	}

	@Override
	public void showBlockingProgressDialog() {
		mProgressView.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideBlockingProgressDialog() {
		mProgressView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void hideKeyboard() {
		hideKeyboard(mAppIdEditText);
	}

	/**
	 * Collects each document in PdfPlaces that abo() grants no access to and whose ZipDir has
	 * status 3, then hands the list to ArchiveDeleteTask on the P4P executor with no listener.
	 * Documents without a ZipDir, or with another status, are kept. Nothing runs if the app state
	 * or its places are null; otherwise a task is queued even for an empty list.
	 */
	private void removeNotAccessibleDocs() {
		AppState state = App.get().getState();
		if (state != null) {
			PdfPlaces places = state.getPdfPlaces();
			if (places != null) {
				List<PdfDocument> delDocs = new ArrayList<>();
				Iterator<PdfDocument> it = places.getAllDocs().iterator();
				while (it.hasNext()) {
					PdfDocument doc = it.next();
					if (!App.get().abo().hasDocAccess(doc)) {
						ZipDir dir = App.get().getZipDirForDoc(doc);
						// status 3: archive fully downloaded
						if (dir != null && dir.getStatus() == 3) {
							delDocs.add(doc);
						}
					}
				}
				// The cast picks the listener-typed constructor overload for the null argument.
				ArchiveDeleteTask task = new ArchiveDeleteTask(delDocs, (ArchiveDeleteTask.ArchiveDeleteTaskListener) null, true);
				task.executeOnP4PExecutor((Void)null);
			}
		}
	}
}
