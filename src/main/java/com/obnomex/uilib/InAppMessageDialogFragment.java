/*
 * Shows a dialog that either pages through a list of pending in-app messages or, when that list is
 * null or empty, lets the user switch between up to three HTML texts (hello, update, end-of-life)
 * with radio buttons. onCreate reads the layout id, the message list, the three strings and a
 * full-screen flag from the arguments bundle. onCreateView then inflates that layout and passes it
 * to one of two setup methods, chosen by whether the list has entries. In paging mode, the arrow
 * listener and showInAppMsg share the current index and message; each shown message is rendered
 * and then confirmed to InappMsgService. Links in all three WebViews open in an external browser
 * or in the in-app browser, depending on a static flag.
 */
package com.obnomex.uilib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.P4PDialogFragment;
import com.obnomex.p4p.P4PWebViewClient;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4plib.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;


/**
 * <br/>Falls mehrere Inapp-Messages übergeben werden wird eine Toolbar zum Blättern eingeblendet.
 * <br/>Ohne Inapp-Messages wird die Hello-, Update- bzw. End-of-Life-Message-Variante angezeigt.
 */
public class InAppMessageDialogFragment extends P4PDialogFragment {

  protected static final String LOG_TAG = InAppMessageDialogFragment.class.getSimpleName();

  /** Links in den Messages werden im externen Browser statt im Inapp-Browser geöffnet. */
  public static boolean OPENS_LINKS_IN_EXTERNAL_BROWSER = false;



  /**
   * The three HTML texts for radio-button mode; a null string disables and hides its button and
   * leaves its WebView empty.
   */
  protected String updateMessage;
  protected String helloMessage;
  protected String eolMessage;
  /**
   * Pending messages from the "pendingMessages" argument; a non-empty list selects paging mode in
   * onCreateView.
   */
  protected ArrayList<InappMessage> mInAppMsgs = null;
  /**
   * Message on screen in paging mode; after setup with a non-empty list and after each arrow step
   * it is the element at mCurrentInAppMsgIdx.
   */
  protected InappMessage mCurrentInAppMsg = null;

  /**
   * Layout inflated in onCreateView; comparing it with R.layout.in_app_message_dialog2 also
   * decides the WebView backgrounds and how buttons are styled.
   */
  protected int dialogLayoutResId;

  /**
   * Zero-based position of mCurrentInAppMsg in mInAppMsgs; the indicator shows it plus one.
   */
  protected int mCurrentInAppMsgIdx;

  /**
   * In paging mode the hello WebView is reused for every HTML message, while the update and
   * end-of-life WebViews stay gone.
   */
  protected WebView mHelloMessageWebView;
  protected WebView mUpdateMessageWebView;
  protected WebView mEolMessageWebView;
  protected TextView mInAppMsgPlainTextView;

  protected RadioButton mHelloMessageRadioButton;
  protected RadioButton mUpdateMessageRadioButton;
  protected RadioButton mEolMessageRadioButton;

  protected View mHelloToolbar;
  protected View mInAppToolbar;
  protected ImageButton mInAppMsgLeft;
  protected ImageButton mInAppMsgRight;
  protected TextView mInAppMsgIndicator;

  /**
   * Read from the arguments; when true, onStart stretches the dialog window to match its parent in
   * both directions.
   */
  protected boolean shouldDialogBeFullScreen = false;

  protected View mCloseButton;

  /**
   * Tells whether an index lies inside the message list, so the arrows stop at either end instead
   * of wrapping; a null list yields false. Example with three messages: 2 is accepted, while 3 and
   * -1 are not.
   */
  protected boolean checkIsNewInAppIdxIsAvailable(int nextIdx){
    if(mInAppMsgs == null){
      return false;
    }
    return (nextIdx >= 0 && nextIdx < mInAppMsgs.size());
  }

  /**
   * Used by both setup paths for the close button; subclasses can change closing by overriding
   * onCloseClicked.
   */
  protected View.OnClickListener closeClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      onCloseClicked();
    }
  };

  protected void onCloseClicked(){

    dismiss();
  }

  /**
   * Each radio listener acts only when its button becomes checked, making its own WebView visible
   * and the other two invisible; calls with isChecked false do nothing.
   */
  protected CompoundButton.OnCheckedChangeListener helloButtonListener = new CompoundButton.OnCheckedChangeListener() {
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if (isChecked) {
        mHelloMessageWebView.setVisibility(View.VISIBLE);
        mUpdateMessageWebView.setVisibility(View.INVISIBLE);
        mEolMessageWebView.setVisibility(View.INVISIBLE);
      }
    }
  };

  protected CompoundButton.OnCheckedChangeListener updateButtonListener = new CompoundButton.OnCheckedChangeListener() {
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if (isChecked) {
        mUpdateMessageWebView.setVisibility(View.VISIBLE);
        mHelloMessageWebView.setVisibility(View.INVISIBLE);
        mEolMessageWebView.setVisibility(View.INVISIBLE);
      }
    }
  };
  protected CompoundButton.OnCheckedChangeListener eolButtonListener = new CompoundButton.OnCheckedChangeListener() {
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if (isChecked) {
        mUpdateMessageWebView.setVisibility(View.INVISIBLE);
        mHelloMessageWebView.setVisibility(View.INVISIBLE);
        mEolMessageWebView.setVisibility(View.VISIBLE);
      }
    }
  };

  /**
   * Handles both toolbar arrows. The target index is checked before the pre-decrement or
   * pre-increment, so the index never leaves the list. Example: at index 0 of 3, left does
   * nothing, and right moves to index 1 and redraws.
   */
  protected final View.OnClickListener mInAppMsgBtnListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      if(v == mInAppMsgLeft){
        if(InAppMessageDialogFragment.this.checkIsNewInAppIdxIsAvailable(mCurrentInAppMsgIdx -1)){
          mCurrentInAppMsg = mInAppMsgs.get(--mCurrentInAppMsgIdx);
          showInAppMsg();
        }
      } else if(v == mInAppMsgRight){
        if(InAppMessageDialogFragment.this.checkIsNewInAppIdxIsAvailable(mCurrentInAppMsgIdx +1)){
          mCurrentInAppMsg = mInAppMsgs.get(++mCurrentInAppMsgIdx);
          showInAppMsg();
        }
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments must be set. Bundle returns null for a missing string, which is how an absent text
    // is signalled, and false for a missing full-screen flag.
    dialogLayoutResId = getArguments().getInt("dialogLayoutResId");
    mInAppMsgs = getArguments().getParcelableArrayList("pendingMessages");
    updateMessage = getArguments().getString("updateMessageString");
    helloMessage = getArguments().getString("helloMessageString");
    eolMessage = getArguments().getString("eolMessageString");
    this.shouldDialogBeFullScreen = getArguments().getBoolean("shouldDialogBeFullScreen");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(dialogLayoutResId, container, false);

    // A null or empty list falls back to radio-button mode.
    if(mInAppMsgs != null && mInAppMsgs.size() > 0){
      v = setOnCreateViewForInAppMsg(v);
    } else {
      v =  setOnCreateViewForHelloMsg(v);
    }
    return v;
  }

  /**
   * Hook called after a message is put on screen. The default confirms mCurrentInAppMsg to
   * InappMsgService with null as the first argument, so paging back to a message confirms it
   * again.
   */
  protected void onMessageLoaded(InappMessage loadedMsg) {
    InappMsgService.get().confirmMessage(null, mCurrentInAppMsg);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The window layout is changed in onStart, when the dialog's window is available; nothing
    // happens if getDialog() returns null.
    if(getDialog() != null  && this.shouldDialogBeFullScreen){
      getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
  }

  /**
   * Sets up radio-button mode. It hides the in-app toolbar and plain text, wires the close and
   * radio buttons, and configures the three WebViews. It then checks one button, loads each
   * present text, and styles the buttons by how many texts are present.
   */
  protected View setOnCreateViewForHelloMsg(View v){
    mHelloToolbar = v.findViewById(R.id.HelloMessageDialog_TopLayout);
    mInAppToolbar = v.findViewById(R.id.InAppMsgToolbarLayout);
    mHelloToolbar.setVisibility(View.VISIBLE);
    mInAppToolbar.setVisibility(View.INVISIBLE);

    mInAppMsgPlainTextView = (TextView) v.findViewById(R.id.inAppMsgTxt);
    mInAppMsgPlainTextView.setVisibility(View.GONE);

    mCloseButton = v.findViewById(R.id.HelloMessageDialog_CloseButton);
    mCloseButton.setOnClickListener(closeClickListener);

    mHelloMessageRadioButton = (RadioButton) v.findViewById(R.id.HelloMessageDialog_HelloButton);
    mHelloMessageRadioButton.setOnCheckedChangeListener(helloButtonListener);

    mUpdateMessageRadioButton = (RadioButton) v.findViewById(R.id.HelloMessageDialog_UpdateButton);
    mUpdateMessageRadioButton.setOnCheckedChangeListener(updateButtonListener);

    mEolMessageRadioButton = (RadioButton) v.findViewById(R.id.HelloMessageDialog_EOLButton);
    mEolMessageRadioButton.setOnCheckedChangeListener(eolButtonListener);

    mHelloMessageWebView = (WebView) v.findViewById(R.id.HelloMessageDialog_HelloWebView);
    mHelloMessageWebView.setVisibility(View.INVISIBLE);
    mHelloMessageWebView.setTag(this);
    // The static flag is read at setup time, so changing it affects only views set up afterwards.
    if(OPENS_LINKS_IN_EXTERNAL_BROWSER) {
      mHelloMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
    } else {
      InappBrowserActivity.attachAsLinkHandler(mHelloMessageWebView, null, true);
    }

    mUpdateMessageWebView = (WebView) v.findViewById(R.id.HelloMessageDialog_UpdateWebView);
    mUpdateMessageWebView.setVisibility(View.INVISIBLE);
    mUpdateMessageWebView.setTag(this);
    if(OPENS_LINKS_IN_EXTERNAL_BROWSER) {
      mUpdateMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
    } else {
      InappBrowserActivity.attachAsLinkHandler(mUpdateMessageWebView, null, true);
    }

    mEolMessageWebView = (WebView) v.findViewById(R.id.HelloMessageDialog_EOLWebView);
    if(OPENS_LINKS_IN_EXTERNAL_BROWSER) {
      mEolMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
    } else {
      InappBrowserActivity.attachAsLinkHandler(mEolMessageWebView, null, true);
    }
    mEolMessageWebView.setVisibility(View.INVISIBLE);
    mEolMessageWebView.setTag(this);

    mHelloMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    mUpdateMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    mEolMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    // Only one button starts checked: hello if present, else update, else end-of-life. Example:
    // hello null, update and eol set gives update checked with its WebView visible, and eol
    // enabled but unchecked. setChecked also fires the listener, which sets the same visibilities.
    if(helloMessage == null) {
      mHelloMessageRadioButton.setEnabled(false);
    } else {
      mHelloMessageRadioButton.setChecked(true);
      mHelloMessageWebView.setVisibility(View.VISIBLE);
    }

    if(updateMessage == null) {
      mUpdateMessageRadioButton.setEnabled(false);
    } else {
      if(helloMessage == null) {
        mUpdateMessageRadioButton.setChecked(true);
        mUpdateMessageWebView.setVisibility(View.VISIBLE);
      }
    }


    if(eolMessage == null) {
      mEolMessageRadioButton.setEnabled(false);
    } else {
      if(helloMessage == null && updateMessage == null) {
        mEolMessageRadioButton.setChecked(true);
        mEolMessageWebView.setVisibility(View.VISIBLE);
      }
    }

    // Collects the buttons of present texts in display order; their count and position pick the
    // visibility or drawables below.
    ArrayList<RadioButton> availableButtons = new ArrayList<RadioButton>(5);
    String modifiedHelloMsg = null;
    String modifiedUpdateMsg = null;
    String modifiedEOLMsg = null;

    if(helloMessage == null) {
      mHelloMessageRadioButton.setVisibility(View.GONE);
    } else {
      try {
        // The HTML is Base64-encoded from its UTF-8 bytes and loaded with the "base64" encoding,
        // so characters such as '#' or '%' in the markup reach the WebView unchanged instead of
        // being read as URL syntax by loadData.
        byte[] helloMessageBytes = helloMessage.getBytes("UTF-8");
        modifiedHelloMsg = Base64.encodeToString(helloMessageBytes,Base64.DEFAULT);
        mHelloMessageWebView.loadData(modifiedHelloMsg, "text/html; charset=utf-8","base64");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      availableButtons.add(mHelloMessageRadioButton);
    }

    if(updateMessage == null) {
      mUpdateMessageRadioButton.setVisibility(View.GONE);
    } else {
      try {
        byte[] updateMessageBytes = updateMessage.getBytes("UTF-8");
        modifiedUpdateMsg = Base64.encodeToString(updateMessageBytes,Base64.DEFAULT);
        mUpdateMessageWebView.loadData(modifiedUpdateMsg, "text/html; charset=utf-8","base64");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      availableButtons.add(mUpdateMessageRadioButton);
    }

    if(eolMessage == null) {
      mEolMessageRadioButton.setVisibility(View.GONE);
    } else {
      try {
        byte[] eolMessageBytes = eolMessage.getBytes("UTF-8");
        modifiedEOLMsg = Base64.encodeToString(eolMessageBytes,Base64.DEFAULT);
        mEolMessageWebView.loadData(modifiedEOLMsg, "text/html; charset=utf-8","base64");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      availableButtons.add(mEolMessageRadioButton);
    }

    // With in_app_message_dialog2 the WebViews get a transparent background and a lone button is
    // hidden. Other layouts get white WebViews and left, center and right drawables for a
    // segmented look. Example: hello and eol present gives hello the left drawable and eol the
    // right. A count of zero touches no button.
    if(dialogLayoutResId == R.layout.in_app_message_dialog2){
      mInAppToolbar.setVisibility(View.GONE);
      if(availableButtons.size() == 1){
        // INVISIBLE rather than GONE, so the lone button keeps its space in the layout.
        availableButtons.get(0).setVisibility(View.INVISIBLE);
      }
      this.mHelloMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
      this.mUpdateMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
      this.mEolMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));

    } else {
      this.mHelloMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
      this.mUpdateMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
      this.mEolMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));

      switch (availableButtons.size()){
        case 1:
          availableButtons.get(0).setVisibility(View.INVISIBLE);
          break;

        case 2:
          availableButtons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
          availableButtons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_right);
          break;

        case 3:
          availableButtons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
          availableButtons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_center);
          availableButtons.get(2).setBackgroundResource(R.drawable.hellomessage_button_background_right);
          break;
      }
    }
    return v;
  }

  /**
   * Sets up paging mode. It hides the hello toolbar and shows the arrow toolbar only for more than
   * one message. It enables file access on the three WebViews, since showInAppMsg loads a
   * downloaded-file URL when the message offers one, and then shows the first message.
   */
  protected View setOnCreateViewForInAppMsg(View v){
    mHelloToolbar = v.findViewById(R.id.HelloMessageDialog_TopLayout);
    mInAppToolbar = v.findViewById(R.id.InAppMsgToolbarLayout);

    mCloseButton = v.findViewById(R.id.HelloMessageDialog_CloseButton);
    mCloseButton.setOnClickListener(closeClickListener);

    mHelloMessageWebView = (WebView) v.findViewById(R.id.HelloMessageDialog_HelloWebView);
    mHelloMessageWebView.getSettings().setAllowFileAccess(true);
    mHelloMessageWebView.setVisibility(View.INVISIBLE);
    mHelloMessageWebView.setTag(this);
    if(OPENS_LINKS_IN_EXTERNAL_BROWSER) {
      mHelloMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
    } else {
      InappBrowserActivity.attachAsLinkHandler(mHelloMessageWebView, null, true);
    }

    mUpdateMessageWebView = (WebView) v.findViewById(R.id.HelloMessageDialog_UpdateWebView);
    mUpdateMessageWebView.getSettings().setAllowFileAccess(true);
    if(OPENS_LINKS_IN_EXTERNAL_BROWSER) {
      mUpdateMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
    } else {
      InappBrowserActivity.attachAsLinkHandler(mUpdateMessageWebView, null, true);
    }
    mUpdateMessageWebView.setVisibility(View.GONE);
    mUpdateMessageWebView.setTag(this);

    mEolMessageWebView = (WebView) v.findViewById(R.id.HelloMessageDialog_EOLWebView);
    mEolMessageWebView.getSettings().setAllowFileAccess(true);
    if(OPENS_LINKS_IN_EXTERNAL_BROWSER) {
      mEolMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
    } else {
      InappBrowserActivity.attachAsLinkHandler(mEolMessageWebView, null, true);
    }
    mEolMessageWebView.setVisibility(View.GONE);
    mEolMessageWebView.setTag(this);

    mInAppMsgPlainTextView = (TextView) v.findViewById(R.id.inAppMsgTxt);
    mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
    mInAppMsgPlainTextView.setMovementMethod(new ScrollingMovementMethod());

    mHelloMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    mUpdateMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    mEolMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    mHelloToolbar.setVisibility(View.GONE);

    // The arrow buttons and indicator are looked up only here, and showInAppMsg sets the indicator
    // text only under the same condition of more than one message.
    if(mInAppMsgs != null && mInAppMsgs.size() > 1){
      mInAppToolbar.setVisibility(View.VISIBLE);
      mInAppMsgLeft = (ImageButton) v.findViewById(R.id.InAppMsgToolbarBtnLeft);
      mInAppMsgLeft.setOnClickListener(mInAppMsgBtnListener);
      mInAppMsgRight = (ImageButton) v.findViewById(R.id.InAppMsgToolbarBtnRight);
      mInAppMsgRight.setOnClickListener(mInAppMsgBtnListener);

      mInAppMsgIndicator = (TextView) v.findViewById(R.id.InAppMsgToolbarCountTxt);
    } else {
      mInAppToolbar.setVisibility(View.INVISIBLE);
    }

    // Always starts at the first message, also when the view is created again.
    mCurrentInAppMsgIdx = 0;
    if(mInAppMsgs != null && mInAppMsgs.size() > 0){
      mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx);
      showInAppMsg();
    }

    if(dialogLayoutResId == R.layout.in_app_message_dialog2){
      this.mHelloMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
      this.mUpdateMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
      this.mEolMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
    } else {
      this.mHelloMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
      this.mUpdateMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
      this.mEolMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
    }
    return v;
  }

  /**
   * Renders mCurrentInAppMsg: type "HTML" goes to the hello WebView via loadUrl, and any other
   * type goes to the scrolling TextView as text. The indicator reads e.g. "2 / 3" for index 1 of
   * three messages. An exception while loading skips onMessageLoaded, so that message is not
   * confirmed.
   */
  protected void showInAppMsg(){
    if(mCurrentInAppMsg !=null){
      if(mInAppMsgs.size() > 1){
        mInAppMsgIndicator.setText((mCurrentInAppMsgIdx +1) + " / " + mInAppMsgs.size());
      }

      // The type comparison is exact and case-sensitive; "html" takes the plain-text branch.
      if(mCurrentInAppMsg.getType().equals("HTML")){
        mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
        mHelloMessageWebView.setVisibility(View.VISIBLE);
        try {
          // Heruntergeladene HTML-Datei bevorzugen, sonst den Message-Text als URL laden
          String downloadedHtmlFileUrl = mCurrentInAppMsg.getDownloadedHtmlMsgFileUrl();
          if(downloadedHtmlFileUrl == null) {
            downloadedHtmlFileUrl = mCurrentInAppMsg.getMessgeText();
          }
          mHelloMessageWebView.loadUrl(downloadedHtmlFileUrl);

          onMessageLoaded(mCurrentInAppMsg);
        } catch (Exception e){
        }
      } else {
        try {
          mInAppMsgPlainTextView.setVisibility(View.VISIBLE);
          mHelloMessageWebView.setVisibility(View.INVISIBLE);
          mInAppMsgPlainTextView.setText(mCurrentInAppMsg.getMessgeText());

          onMessageLoaded(mCurrentInAppMsg);
        } catch (Exception e){
        }
      }

    }

  }

  /**
   * WebViewClient that first lets P4PWebViewClient handle a URL and otherwise opens it with an
   * ACTION_VIEW intent. It is an inner class so it can call the enclosing fragment's
   * startActivity.
   */
  public class ExternalBrowserLinkOpenerWebViewClient extends P4PWebViewClient{

    public ExternalBrowserLinkOpenerWebViewClient() {
      super();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A true result from the base class means the URL is already handled, so no intent is
      // started.
      if(super.shouldOverrideUrlLoading(view, url)){
        return true;
      }

      try {

        if (url != null) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          // Returning true stops the WebView from loading the URL itself. A null URL, or any
          // throwable from parsing or startActivity such as no app being able to handle the
          // intent, ends in false, and the WebView loads the URL.
          startActivity(intent);
          return true;

        }
      } catch (Throwable throwable) {

      }
      return false;

    }
  }
}
