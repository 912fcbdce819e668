/*
 * A dialog that shows HTML or plain-text messages in one of two modes, chosen by which constructor
 * is used. The first constructor takes up to three fixed HTML strings (hello, update, end-of-life)
 * and lets the user switch between three web views with radio buttons. The second takes a list of
 * in-app messages and pages through them with left and right arrows, drawing each one in the first
 * web view or a plain text view and confirming it with the message service. Both constructors
 * attach the static URL handler to every web view and point that handler at the dialog being
 * built.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4plib.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class InAppMessageDialog extends Dialog {

    /**
     * Default hook for links tapped inside the dialog's web views. Its customUrlAction returns
     * false, which leaves loading to the web view; a subclass can override it to take over chosen
     * URLs.
     */
    public static class InAppMessageCustomUrlHandler implements InappBrowserActivity.ExtraUrlHandler {

        /**
         * Stays null until setDialog runs; both constructors set it to the dialog they are
         * building.
         */
        private InAppMessageDialog mDlg;

        /**
         * Delegates to customUrlAction and passes along the dialog that was last stored through
         * setDialog.
         */
        @Override
        public final boolean handleUrlLoading(WebView view, String url) {
            return customUrlAction(mDlg, view, url);
        }

        /**
         * Static so the constructors can rebind a shared handler; the handler then holds the most
         * recently constructed dialog.
         */
        static void setDialog(InAppMessageCustomUrlHandler handler, InAppMessageDialog msgDlg) {
            handler.mDlg = msgDlg;
        }

        /**
         * Doing custom url action
         *
         * @param dialog the InAppMessage dialog
         * @param view   the webview that is handling the url loading
         * @param url    the web URL
         * @return whether the url should be loaded in webview, or has already handled the url, so webview will not handle it
         */
        public boolean customUrlAction(InAppMessageDialog dialog, WebView view, String url) {
            return false;        // invoker has not handled the url, let the webview to load the url directly
        }
    }

    /**
     * Shared by all dialogs. Each constructor reads it once, both to register it on its web views
     * and to bind itself to it.
     */
    private static InAppMessageCustomUrlHandler mCustomUrlHandler = new InAppMessageCustomUrlHandler();

    private final static String LOG_TAG = InAppMessageDialog.class.getSimpleName();
    
    /**
     * The radio buttons are looked up and given listeners only by the three-string constructor; in
     * list mode they stay null.
     */
    private RadioButton mHelloMessageRadioButton;
    private RadioButton mUpdateMessageRadioButton;
    private RadioButton mEolMessageRadioButton;

	private View mCloseButton;
    
    /**
     * In list mode only the hello web view is used to draw HTML messages; the other two are set to
     * GONE.
     */
    private WebView mHelloMessageWebView;
    private WebView mUpdateMessageWebView;
    private WebView mEolMessageWebView;

    private View mHelloToolbar;
    
    /**
     * The arrow buttons and the count text are looked up only when the list holds more than one
     * message, so otherwise they stay null.
     */
    private View mInAppToolbar;
    private ImageButton mInAppMsgLeft;
    private ImageButton mInAppMsgRight;
    private TextView mInAppMsgIndicator;

    /**
     * List-mode state: the messages, the one on screen, and its index, which navigation keeps
     * within 0 to size minus 1.
     */
    private List<InappMessage> mInAppMsgs = null;
	private TextView mInAppMsgPlainTextView;
	private InappMessage mCurrentInAppMsg = null;
	private int mCurrentInAppMsgIdx;

    /**
     * Any of the three strings may be null. A null message has its button disabled and set to
     * GONE. The first non-null message, in the order hello, update, end-of-life, is checked and
     * shown. viewId is the layout to inflate, and in_app_message_dialog2 gets transparent web
     * views and no in-app toolbar.
     */
    public InAppMessageDialog(final Context context, String helloWebMessage, String updateWebMessage, String eolWebMessage, int viewId) {
        super(context, R.style.WebViewDialogTheme);
        	    
        setContentView(viewId);

        InAppMessageCustomUrlHandler.setDialog(mCustomUrlHandler, InAppMessageDialog.this);

        mHelloToolbar = findViewById(R.id.HelloMessageDialog_TopLayout);
        mInAppToolbar = findViewById(R.id.InAppMsgToolbarLayout);
        mHelloToolbar.setVisibility(View.VISIBLE);
        mInAppToolbar.setVisibility(View.INVISIBLE);
        

        mInAppMsgPlainTextView = (TextView)findViewById(R.id.inAppMsgTxt);
        mInAppMsgPlainTextView.setVisibility(View.GONE);

        mCloseButton = findViewById(R.id.HelloMessageDialog_CloseButton);
        mCloseButton.setOnClickListener(closeClickListener);
        
        
        mHelloMessageRadioButton = (RadioButton) findViewById(R.id.HelloMessageDialog_HelloButton);
        mHelloMessageRadioButton.setOnCheckedChangeListener(helloButtonListener);
        
        mUpdateMessageRadioButton = (RadioButton) findViewById(R.id.HelloMessageDialog_UpdateButton);
        mUpdateMessageRadioButton.setOnCheckedChangeListener(updateButtonListener);
        
        mEolMessageRadioButton = (RadioButton) findViewById(R.id.HelloMessageDialog_EOLButton);
        mEolMessageRadioButton.setOnCheckedChangeListener(eolButtonListener);
        

        mHelloMessageWebView = (WebView)findViewById(R.id.HelloMessageDialog_HelloWebView);
        mHelloMessageWebView.setVisibility(View.INVISIBLE);
        InappBrowserActivity.attachAsLinkHandler(mHelloMessageWebView, null, true).setExtraUrlHandler(mCustomUrlHandler);
        
        mUpdateMessageWebView = (WebView)findViewById(R.id.HelloMessageDialog_UpdateWebView);
        mUpdateMessageWebView.setVisibility(View.INVISIBLE);
        InappBrowserActivity.attachAsLinkHandler(mUpdateMessageWebView, null, true).setExtraUrlHandler(mCustomUrlHandler);
        
        mEolMessageWebView = (WebView)findViewById(R.id.HelloMessageDialog_EOLWebView);
        InappBrowserActivity.attachAsLinkHandler(mEolMessageWebView, null, true).setExtraUrlHandler(mCustomUrlHandler);
        mEolMessageWebView.setVisibility(View.INVISIBLE);
        
        mHelloMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mUpdateMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mEolMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        
        // The listeners are already registered, so setChecked also triggers the matching
        // visibility listener. For example, with hello null and the other two set, update is
        // checked and shown, while end-of-life stays enabled but unchecked.
        if (helloWebMessage == null)
        {
        	
            mHelloMessageRadioButton.setEnabled(false);
        }
        else
        {
            mHelloMessageRadioButton.setChecked(true);
            mHelloMessageWebView.setVisibility(View.VISIBLE);
        }

        if (updateWebMessage == null)
        {
            mUpdateMessageRadioButton.setEnabled(false);
        }
        else if (helloWebMessage == null)
        {
            mUpdateMessageRadioButton.setChecked(true);
            mUpdateMessageWebView.setVisibility(View.VISIBLE);
        }

        if (eolWebMessage == null)
        {
            mEolMessageRadioButton.setEnabled(false);
        }
        else if (helloWebMessage == null && updateWebMessage == null)
        {
            mEolMessageRadioButton.setChecked(true);
            mEolMessageWebView.setVisibility(View.VISIBLE);
        }
        
        // buttons of the messages that are shown, in display order
        final List<RadioButton> buttons = new ArrayList<RadioButton>(5);

        if (helloWebMessage == null)
        {
            mHelloMessageRadioButton.setVisibility(View.GONE);
        }
        else
        {
            try
            {
                // The HTML is encoded as UTF-8 bytes and then as base64, and loadData is told the
                // encoding is "base64", so characters such as '#' and '%' in the markup need no
                // escaping. UTF-8 must be supported by every Java platform, so the catch is not
                // expected to run.
                mHelloMessageWebView.loadData(Base64.encodeToString(helloWebMessage.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            buttons.add(mHelloMessageRadioButton);
        }

        if (updateWebMessage == null)
        {
            mUpdateMessageRadioButton.setVisibility(View.GONE);
        }
        else
        {
            try
            {
                mUpdateMessageWebView.loadData(Base64.encodeToString(updateWebMessage.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            buttons.add(mUpdateMessageRadioButton);
        }

        if (eolWebMessage == null)
        {
            mEolMessageRadioButton.setVisibility(View.GONE);
        }
        else
        {
            try
            {
                mEolMessageWebView.loadData(Base64.encodeToString(eolWebMessage.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            buttons.add(mEolMessageRadioButton);
        }
        
        // With only one message there is nothing to switch, so its button is made INVISIBLE, which
        // keeps its space in the layout rather than removing it.
        if (viewId == R.layout.in_app_message_dialog2)
        {
            // disable the toolbar
            mInAppToolbar.setVisibility(View.GONE);
            
            if (buttons.size() == 1)
            {
                buttons.get(0).setVisibility(View.INVISIBLE);
            }
            
        	mHelloMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
        	mUpdateMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
        	mEolMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
        }
        else
        {
        	mHelloMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        	mUpdateMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        	mEolMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        	// Styles the visible buttons as one segmented bar. Two buttons get left and right
        	// ends, three get left, center and right, and zero buttons fall through with no
        	// change.
        	switch (buttons.size())
            {
            case 1:
                buttons.get(0).setVisibility(View.INVISIBLE);
                break;
            case 2:
                buttons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
                buttons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_right);
                break;
            case 3:
                buttons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
                buttons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_center);
                buttons.get(2).setBackgroundResource(R.drawable.hellomessage_button_background_right);
                break;
            default:
                break;
            }
        }
    }

    
    /**
     * A null or empty list shows nothing, because both the web view and the text view stay hidden.
     * The hello toolbar is always GONE. The in-app toolbar is shown only when there are at least
     * two messages, and otherwise it is INVISIBLE.
     */
    public InAppMessageDialog(final Context context, List<InappMessage> inAppMsgs, int viewId)
    {
        super(context, R.style.WebViewDialogTheme);
        
        setContentView(viewId);

        InAppMessageCustomUrlHandler.setDialog(mCustomUrlHandler, InAppMessageDialog.this);

        mHelloToolbar = findViewById(R.id.HelloMessageDialog_TopLayout);
        
        
        mInAppToolbar = findViewById(R.id.InAppMsgToolbarLayout);
        
        mCloseButton = findViewById(R.id.HelloMessageDialog_CloseButton);
        mCloseButton.setOnClickListener(closeClickListener);
        
        mHelloMessageWebView = (WebView)findViewById(R.id.HelloMessageDialog_HelloWebView);
        mHelloMessageWebView.setVisibility(View.INVISIBLE);
        InappBrowserActivity.attachAsLinkHandler(mHelloMessageWebView, null, true).setExtraUrlHandler(mCustomUrlHandler);
        
        mUpdateMessageWebView = (WebView)findViewById(R.id.HelloMessageDialog_UpdateWebView);
        InappBrowserActivity.attachAsLinkHandler(mUpdateMessageWebView, null, true).setExtraUrlHandler(mCustomUrlHandler);
        mUpdateMessageWebView.setVisibility(View.GONE);
        
        mEolMessageWebView = (WebView)findViewById(R.id.HelloMessageDialog_EOLWebView);
        InappBrowserActivity.attachAsLinkHandler(mEolMessageWebView, null, true).setExtraUrlHandler(mCustomUrlHandler);
        mEolMessageWebView.setVisibility(View.GONE);
        
        // plain text message for default in-app messaging
        mInAppMsgPlainTextView = (TextView)findViewById(R.id.inAppMsgTxt);
        // Stays hidden until showInAppMsg picks the text view for a non-HTML message. The
        // scrolling movement method lets long text scroll inside it.
        mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
        mInAppMsgPlainTextView.setMovementMethod(new ScrollingMovementMethod());
        
        
        mHelloMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mUpdateMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mEolMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        
        
        
        mHelloToolbar.setVisibility(View.GONE);

        // The arrow and indicator views are looked up only here. That is why showInAppMsg guards
        // its indicator update with the same check of more than one message.
        if (inAppMsgs != null && inAppMsgs.size() > 1) {
	        mInAppToolbar.setVisibility(View.VISIBLE);
	        
            mInAppMsgLeft = (ImageButton) findViewById(R.id.InAppMsgToolbarBtnLeft);
            mInAppMsgLeft.setOnClickListener(mInAppMsgBtnListener);
            mInAppMsgRight = (ImageButton) findViewById(R.id.InAppMsgToolbarBtnRight);
            mInAppMsgRight.setOnClickListener(mInAppMsgBtnListener);
            mInAppMsgIndicator = (TextView) findViewById(R.id.InAppMsgToolbarCountTxt);
        }
        else 
        {
	        mInAppToolbar.setVisibility(View.INVISIBLE);
        }

        mInAppMsgs = inAppMsgs;
        mCurrentInAppMsgIdx = 0;
        // The first message is shown right away; after this the arrow listener moves through the
        // list.
        if (mInAppMsgs != null && mInAppMsgs.size() > 0) {
        	mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx);
        	showInAppMsg();
        }
        
        if (viewId == R.layout.in_app_message_dialog2)
        {
        	mHelloMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
        	mUpdateMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
        	mEolMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
        }
        else
        {
        	mHelloMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        	mUpdateMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        	mEolMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        }
        
    }

    /**
     * Renders mCurrentInAppMsg and confirms it to the service. Confirmation runs each time a
     * message is drawn, including when paging back to one already seen.
     */
    private void showInAppMsg()
    {
    	if (mCurrentInAppMsg == null) {
    		return;
    	}
    	
    	// Shows the 1-based position; for example, index 0 in a list of three reads "1 / 3".
    	if (mInAppMsgs.size()>1) {
	    	mInAppMsgIndicator.setText((mCurrentInAppMsgIdx+1)+" / "+mInAppMsgs.size());
    	}

    	// The comparison is case-sensitive, so any type other than exactly "HTML" goes to the
    	// plain-text branch.
    	if (mCurrentInAppMsg.getType().equals("HTML")) {
    		mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
    		mHelloMessageWebView.setVisibility(View.VISIBLE);
    		try {
    			// The downloaded file URL is preferred. When it is null, the message text is
    			// handed to loadUrl, which treats it as a URL rather than as markup.
    			String htmlMsg = mCurrentInAppMsg.getDownloadedHtmlMsgFileUrl();
    			if (htmlMsg==null) {
	    			htmlMsg = mCurrentInAppMsg.getMessgeText(); 
    			}
    			mHelloMessageWebView.loadUrl(htmlMsg);

    			InappMsgService.get().confirmMessage(null, mCurrentInAppMsg);
    		}catch (Exception e) {
    			// ignored, the message just stays unconfirmed
    		}
    	}
    	else {
    		try
    		{	
    			mInAppMsgPlainTextView.setVisibility(View.VISIBLE);
        		mHelloMessageWebView.setVisibility(View.INVISIBLE);
        		mInAppMsgPlainTextView.setText(mCurrentInAppMsg.getMessgeText());
        		InappMsgService.get().confirmMessage(null, mCurrentInAppMsg);
    		}
    		catch (Exception e) 
    		{
    			// ignored, the message just stays unconfirmed
    		}
    	}
    }
    /**
     * Returns false for a null list or an index outside 0 to size minus 1. For example, with three
     * messages at index 2, checking 3 fails, so the right arrow does nothing and there is no
     * wrap-around.
     */
    private boolean checkIsNewInAppIdxIsAvailable(int newIdx) {
    	if (mInAppMsgs==null) {	return false; }
    	if (newIdx>=0 && newIdx<mInAppMsgs.size()) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    /**
     * One listener serves both arrows and tells them apart by comparing the view reference. The
     * index changes only after the bounds check passes, and then the new message is drawn.
     */
    private final View.OnClickListener mInAppMsgBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mInAppMsgLeft) {
				if (checkIsNewInAppIdxIsAvailable(mCurrentInAppMsgIdx-1)) {
					mCurrentInAppMsgIdx--;
					mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx); 
					showInAppMsg();
				}
			}
			else if (v == mInAppMsgRight) {
				if (checkIsNewInAppIdxIsAvailable(mCurrentInAppMsgIdx+1)) {
					mCurrentInAppMsgIdx++;
					mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx); 
					showInAppMsg();
				}
			}
		}
	};
    
    /**
     * Closing only dismisses the dialog; it does not touch message confirmation.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            dismiss();
        }
    };

    /**
     * Acts only when a button becomes checked. Each of the three radio listeners shows its own web
     * view and hides the other two, so one message is visible at a time.
     */
    private CompoundButton.OnCheckedChangeListener helloButtonListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (isChecked)
            {
                mHelloMessageWebView.setVisibility(View.VISIBLE);
                mUpdateMessageWebView.setVisibility(View.INVISIBLE);
                mEolMessageWebView.setVisibility(View.INVISIBLE);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener updateButtonListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (isChecked)
            {
                mUpdateMessageWebView.setVisibility(View.VISIBLE);
                mHelloMessageWebView.setVisibility(View.INVISIBLE);
                mEolMessageWebView.setVisibility(View.INVISIBLE);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener eolButtonListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (isChecked)
            {
                mUpdateMessageWebView.setVisibility(View.INVISIBLE);
                mHelloMessageWebView.setVisibility(View.INVISIBLE);
                mEolMessageWebView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Replaces the shared handler for dialogs constructed after this call. Dialogs that already
     * exist keep the handler their constructor registered on their web views.
     */
    public static void setCustomUrlHandler(InAppMessageCustomUrlHandler urlHandler) {
    	mCustomUrlHandler = urlHandler;
    }
}
