/*
 * Builds a three-tab message dialog from optional hello, update and eol HTML messages. Each
 * non-null message is loaded into its own web view and keeps its radio button; each absent message
 * gets a disabled button that is later set to GONE. All web views start invisible, and the first
 * present message in hello, update, eol order is checked and shown. As the user switches, the
 * listeners make the checked button's web view visible and hide the other two. The remaining
 * buttons are collected in order so their backgrounds form a left/center/right segmented row, and
 * a lone button is hidden.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.Context;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.obnomex.p4plib.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Variant of HelloMessageDialog with an additional "eol" message and button
 */
public class HelloMessageDialog2 extends Dialog {
	
	/**
	 * Only the transition to checked matters: each of the three listeners sets its own web view
	 * visible and the other two invisible.
	 */
	private CompoundButton.OnCheckedChangeListener helloButtonListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			if (isChecked) {
				helloMessageWebView.setVisibility(View.VISIBLE);
				updateMessageWebView.setVisibility(View.INVISIBLE);
				eolMessageWebView.setVisibility(View.INVISIBLE);
			}
		}
	};
	private CompoundButton.OnCheckedChangeListener updateButtonListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			if (isChecked) {
				updateMessageWebView.setVisibility(View.VISIBLE);
				helloMessageWebView.setVisibility(View.INVISIBLE);
				eolMessageWebView.setVisibility(View.INVISIBLE);
			}
		}
	};
	private CompoundButton.OnCheckedChangeListener eolButtonListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			if (isChecked) {
				updateMessageWebView.setVisibility(View.INVISIBLE);
				helloMessageWebView.setVisibility(View.INVISIBLE);
				eolMessageWebView.setVisibility(View.VISIBLE);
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
	private RadioButton eolMessageRadioButton;
	private WebView helloMessageWebView;
	private WebView updateMessageWebView;
	private WebView eolMessageWebView;
	
	public HelloMessageDialog2(Context context, String helloMessage, String updateMessage, String eolMessage, int contentViewId) {
		super(context, R.style.WebViewDialogTheme);
		
		setContentView(contentViewId);
		
		// Close button
		closeButton = findViewById(R.id.HelloMessageDialog_CloseButton);
		closeButton.setOnClickListener(closeClickListener);
		
		// Radio buttons
		helloMessageRadioButton = (RadioButton)findViewById(R.id.HelloMessageDialog_HelloButton);
		helloMessageRadioButton.setOnCheckedChangeListener(helloButtonListener);
		updateMessageRadioButton = (RadioButton)findViewById(R.id.HelloMessageDialog_UpdateButton);
		updateMessageRadioButton.setOnCheckedChangeListener(updateButtonListener);
		eolMessageRadioButton = (RadioButton)findViewById(R.id.HelloMessageDialog_EOLButton);
		eolMessageRadioButton.setOnCheckedChangeListener(eolButtonListener);
		
		// Web views
		helloMessageWebView = (WebView)findViewById(R.id.HelloMessageDialog_HelloWebView);
		// Hidden up front so that only the web view chosen below becomes visible, whatever the
		// layout declares.
		helloMessageWebView.setVisibility(View.INVISIBLE);
		updateMessageWebView = (WebView)findViewById(R.id.HelloMessageDialog_UpdateWebView);
		updateMessageWebView.setVisibility(View.INVISIBLE);
		eolMessageWebView = (WebView)findViewById(R.id.HelloMessageDialog_EOLWebView);
		eolMessageWebView.setVisibility(View.INVISIBLE);
		
		// Check the button of the first available message and show its web view, disable buttons without a message
		if (helloMessage == null) {
			helloMessageRadioButton.setEnabled(false);
		} else {
			helloMessageRadioButton.setChecked(true);
			helloMessageWebView.setVisibility(View.VISIBLE);
		}
		if (updateMessage == null) {
			updateMessageRadioButton.setEnabled(false);
		} else if (helloMessage == null) {
			updateMessageRadioButton.setChecked(true);
			updateMessageWebView.setVisibility(View.VISIBLE);
		}
		if (eolMessage == null) {
			eolMessageRadioButton.setEnabled(false);
		} else if (helloMessage == null && updateMessage == null) {
			eolMessageRadioButton.setChecked(true);
			eolMessageWebView.setVisibility(View.VISIBLE);
		}
		
		// Load the messages, hide unused buttons and set button style
		ArrayList<RadioButton> buttons = new ArrayList<RadioButton>(5);
		
		if (helloMessage == null) {
			helloMessageRadioButton.setVisibility(View.GONE);
		} else {
			try {
				// The HTML is passed as base64 of its UTF-8 bytes with a charset in the MIME type.
				// This avoids the percent-escaping that loadData needs for plain data and keeps
				// non-ASCII text intact.
				helloMessageWebView.loadData(Base64.encodeToString(helloMessage.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			buttons.add(helloMessageRadioButton);
		}
		if (updateMessage == null) {
			updateMessageRadioButton.setVisibility(View.GONE);
		} else {
			try {
				updateMessageWebView.loadData(Base64.encodeToString(updateMessage.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			buttons.add(updateMessageRadioButton);
		}
		if (eolMessage == null) {
			eolMessageRadioButton.setVisibility(View.GONE);
		} else {
			try {
				eolMessageWebView.loadData(Base64.encodeToString(eolMessage.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			buttons.add(eolMessageRadioButton);
		}
		
		// Two buttons get left and right end backgrounds, and three also get a center piece. A
		// single button is made INVISIBLE rather than GONE, so it keeps its space in the layout.
		// With zero buttons nothing is styled and no web view is shown.
		switch (buttons.size()) {
		case 3:
			buttons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
			buttons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_center);
			buttons.get(2).setBackgroundResource(R.drawable.hellomessage_button_background_right);
			break;
		case 2:
			buttons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
			buttons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_right);
			break;
		case 1:
			buttons.get(0).setVisibility(View.INVISIBLE);
			break;
		}
	}
	
	/**
	 * Package-level accessors give same-package code the web views while the fields stay private.
	 */
	static WebView getHelloMessageWebView(HelloMessageDialog2 dialog) {
		return dialog.helloMessageWebView;
	}
	static WebView getUpdateMessageWebView(HelloMessageDialog2 dialog) {
		return dialog.updateMessageWebView;
	}
	static WebView getEolMessageWebView(HelloMessageDialog2 dialog) {
		return dialog.eolMessageWebView;
	}
}
