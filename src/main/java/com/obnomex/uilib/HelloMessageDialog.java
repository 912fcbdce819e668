/*
 * Dialog that shows up to two HTML messages, a hello message and an update message, in stacked web
 * views. A pair of radio buttons for switching between them is shown only when both messages
 * exist. The constructor sets the given layout, wires the listeners, then chooses which view is
 * visible from which messages are non-null. Whenever a radio button becomes checked, its listener
 * makes its own web view visible and hides the other one. The close button dismisses the dialog.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.obnomex.p4plib.R;

public class HelloMessageDialog extends Dialog {
	
	/**
	 * Reacts only to becoming checked; the button that is being unchecked is handled by the other
	 * button's listener.
	 */
	private CompoundButton.OnCheckedChangeListener helloButtonListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			if (isChecked) {
				helloMessageWebView.setVisibility(View.VISIBLE);
				updateMessageWebView.setVisibility(View.INVISIBLE);
			}
		}
	};
	private CompoundButton.OnCheckedChangeListener updateButtonListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			if (isChecked) {
				updateMessageWebView.setVisibility(View.VISIBLE);
				helloMessageWebView.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	private View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	private View closeButton;
	private RadioButton helloMessageRadioButton;
	private RadioButton updateMessageRadioButton;
	private WebView helloMessageWebView;
	private WebView updateMessageWebView;
	
	/**
	 * The layout must supply the close button, both radio buttons and both web views under the
	 * HelloMessageDialog_ ids, or the listener wiring below throws.
	 */
	public HelloMessageDialog(Context context, String helloMessage, String updateMessage, int contentViewId) {
		super(context, R.style.WebViewDialogTheme);
		
		setContentView(contentViewId);
		
		// close button
		closeButton = findViewById(R.id.HelloMessageDialog_CloseButton);
		closeButton.setOnClickListener(closeClickListener);
		
		// buttons
		helloMessageRadioButton = (RadioButton)findViewById(R.id.HelloMessageDialog_HelloButton);
		helloMessageRadioButton.setOnCheckedChangeListener(helloButtonListener);
		updateMessageRadioButton = (RadioButton)findViewById(R.id.HelloMessageDialog_UpdateButton);
		updateMessageRadioButton.setOnCheckedChangeListener(updateButtonListener);
		
		// web views
		helloMessageWebView = (WebView)findViewById(R.id.HelloMessageDialog_HelloWebView);
		updateMessageWebView = (WebView)findViewById(R.id.HelloMessageDialog_UpdateWebView);
		
		// if both messages are available then show the buttons, otherwise hide them
		if (helloMessage != null && updateMessage != null) {
			helloMessageRadioButton.setVisibility(View.VISIBLE);
			updateMessageRadioButton.setVisibility(View.VISIBLE);
			helloMessageRadioButton.setChecked(true);
		} else if (helloMessage != null) {
			helloMessageRadioButton.setVisibility(View.INVISIBLE);
			updateMessageRadioButton.setVisibility(View.INVISIBLE);
			helloMessageRadioButton.setChecked(true);
			
			updateMessageWebView.setVisibility(View.INVISIBLE);
		} else if (updateMessage != null) {
			helloMessageRadioButton.setVisibility(View.INVISIBLE);
			updateMessageRadioButton.setVisibility(View.INVISIBLE);
			updateMessageRadioButton.setChecked(true);
			
			helloMessageWebView.setVisibility(View.INVISIBLE);
		} else {
			helloMessageRadioButton.setVisibility(View.INVISIBLE);
			updateMessageRadioButton.setVisibility(View.INVISIBLE);
			
			updateMessageWebView.setVisibility(View.INVISIBLE);
			helloMessageWebView.setVisibility(View.INVISIBLE);
		}
		
		// A null base URL with text/html and UTF-8 renders the string as markup. A missing message
		// leaves its web view unloaded.
		if (helloMessage != null)
			helloMessageWebView.loadDataWithBaseURL(null, helloMessage, "text/html", "UTF-8", null);
		if (updateMessage != null)
			updateMessageWebView.loadDataWithBaseURL(null, updateMessage, "text/html", "UTF-8", null);
	}
	
	static WebView getHelloMessageWebView(HelloMessageDialog dialog) {
		return dialog.helloMessageWebView;
	}
	static WebView getUpdateMessageWebView(HelloMessageDialog dialog) {
		return dialog.updateMessageWebView;
	}
	
	
	
	
	
}
