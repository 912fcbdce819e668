/*
 * Shows a modal AlertDialog built from a caller-supplied layout that holds a text field and a
 * message, and reports the outcome through a single Callback. create builds the whole dialog up
 * front. The same instance serves as click listener and cancel listener, so the positive button
 * delivers the typed text while the negative button and a cancel both deliver null. show can be
 * called from any thread because it posts to the activity's UI thread, optionally after a delay.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.p4plib.R;

public class GetStringDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	public interface Callback {
		public void onUserStringResult(GetStringDialog TEH, String userstring);
	}
	private Callback mCallback;
	private AlertDialog mDlg;
	private EditText mEdit;
	private TextView mMsgText;
	
	private GetStringDialog() {
	}
	
	/**
	 * The layout must contain views with ids gsdEditText and gsdMessageText. The message view is
	 * written to at once, so a layout without it fails here.
	 */
	static public GetStringDialog create(Context context,
			int layoutId,
			String title, 
			String msg, 
			String posText,
			String negText, 
			Callback cb) {
		GetStringDialog rv = new GetStringDialog();
		rv.mCallback = cb;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		ViewGroup vg = (ViewGroup)LayoutInflater.from(context).inflate(layoutId, null, false);
		rv.mEdit = (EditText)vg.findViewById(R.id.gsdEditText);
		rv.mMsgText = (TextView)vg.findViewById(R.id.gsdMessageText);
		rv.mMsgText.setText(msg);
		builder.setView(vg);
		builder.setPositiveButton(posText, rv);
		builder.setNegativeButton(negText, rv);
		builder.setTitle(title);
		builder.setOnCancelListener(rv);
		rv.mDlg = builder.create();
		return rv;
	}
	
	public EditText getEditText() {
		return mEdit;
	}
	
	public boolean isShowing() {
		return mDlg.isShowing();
	}
	
	public void onCancel(DialogInterface d) {
		mCallback.onUserStringResult(this, null);
	}
	
	@Override
	public void onClick(DialogInterface d, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// An untouched field yields an empty string, not null, so the callback can tell an
			// empty OK apart from a cancel.
			String s = mEdit.getText().toString();
			mCallback.onUserStringResult(this, s);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			onCancel(d);
			break;
		}
	}
	
	public void setMessage(CharSequence cs) {
		mMsgText.setText(cs);
	}
	
	public void show(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getAlertDialog(GetStringDialog.this).show();
			}
		});
	}
	
	/**
	 * Sleeps delay milliseconds on a new background thread, then posts to the UI thread. An
	 * interrupted sleep is swallowed and simply shows the dialog earlier. Nothing is shown if the
	 * activity is finishing by then.
	 */
	public void show(final Activity activity, final int delay) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(delay);
				} catch (Throwable th) {
				}
				
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (activity.isFinishing()) {
							return;
						}
						getAlertDialog(GetStringDialog.this).show();
					}
				});
			}
		}).start();
	}
	
	static AlertDialog getAlertDialog(GetStringDialog gsd) {
		return gsd.mDlg;
	}
}
