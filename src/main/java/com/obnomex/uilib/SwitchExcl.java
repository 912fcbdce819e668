/*
 * Keeps one option view activated within a group, storing the choice only in each view's activated
 * flag. The object registers itself as every view's click listener. A click asks the optional
 * callback, which may veto the change, and then activates the clicked view and deactivates the
 * rest.
 */
package com.obnomex.uilib;

import android.view.View;

/**
 * 
 * Exclusive selection among a list of option views sharing the same click logic
 */
public
class SwitchExcl implements View.OnClickListener
{
	public final static int NONE = -1;
    
    public
    interface Callback
    {
    	public boolean onSwitchExclOptionSelected(SwitchExcl setting, int index, int lastIndex);
    }
    
    protected Callback mListener;
    
    protected View[] mOptionViews;
    
    protected boolean mCallbackEveryClick = false;
    
    public
    SwitchExcl(int selection, View... optionViews)
    {
        mOptionViews = new View[optionViews.length];
        for (int i=0 ; i<optionViews.length ; i++) {
            // Null entries fail fast. A selection outside 0..length-1 leaves every view
            // deactivated.
            if ( (mOptionViews[i]=optionViews[i]) == null) {
                throw new IllegalArgumentException("SwitchExcl: optionView["+i+"] is NULL!");
            }
            mOptionViews[i].setOnClickListener(this);
            mOptionViews[i].setActivated(i == selection);
        }
    }
    
    public
    int getSelection()
    {
        // Returns the first activated index, or NONE when no view is activated.
        for (int i=0 ; i<mOptionViews.length ; i++) {
            if ( mOptionViews[i].isActivated() )
            	return i;
        }
        return NONE;
    }

    @Override
    public void onClick(View v)
    {
    	int selection = NONE;
    	int lastSel = NONE;
    	
        for (int i=0 ; i<mOptionViews.length ; i++) {
            View optionView = mOptionViews[i];
            if ( optionView==v )
            	selection = i;
            if ( optionView.isActivated() )
            	lastSel = i;
        }
        
        try {
        	//ask the listener if the selection changed or every click is reported; it may veto the change
        	boolean accept = true;
        	// For example, if B is active and C is clicked, selection is 2 and lastSel is 1, so
        	// the callback runs with (2, 1). A repeat click on B skips the callback unless
        	// every-click mode is on.
        	if ( mListener!=null && (selection!=lastSel || mCallbackEveryClick) )
        		accept = mListener.onSwitchExclOptionSelected(this, selection, lastSel);
            
            if ( accept ) {
	            //set activate
	            for (int i=0 ; i<mOptionViews.length ; i++) {
	                View option = mOptionViews[i];
	                option.setActivated(i==selection);
	            }
            }
        } catch (Throwable e) {
        	// A callback that throws leaves the activation flags unchanged, since the loop is
        	// never reached.
        	e.printStackTrace();
        }
    }
    
    public
    void setListener(Callback listener)
    {
    	this.mListener = listener;
    }
    
    /**
     * Set/force the selected index... 
	 *
     */
    public
    void setSelection(int index, boolean notifyCallback)
    {
    	int lastIndex = getSelection();
        for (int i=0 ; i<mOptionViews.length ; i++) {
            View option = mOptionViews[i];
            option.setActivated(i==index);
        }
        
        if ( notifyCallback && mListener!=null ) {
    		// Unlike a click, this ignores the callback's return value, and it runs even when the
    		// index did not change.
    		mListener.onSwitchExclOptionSelected(this, index, lastIndex);
        }
    }

	/**
	 * If set, the callback is invoked on every click, even when the selection does not change
	 */
	public
	void setCallbackEveryClick(boolean callbackEveryClick)
	{
		this.mCallbackEveryClick = callbackEveryClick;
	}
}
