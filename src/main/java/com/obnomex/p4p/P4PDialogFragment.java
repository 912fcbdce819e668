/*
 * Gives dialog fragments helpers for setting view visibility by id, checking whether UI events may
 * be handled, wiring a button to dismiss the dialog and hiding the soft keyboard. The visibility
 * helpers return false when the id is not found in the given root; that root must be non-null
 * here.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;

public class P4PDialogFragment extends DialogFragment {
  
  public final boolean viewGONE(View layoutRoot, int id){
    final View v = layoutRoot.findViewById(id);
    if(v != null){
      v.setVisibility(View.GONE);
      return true;
    }
    else {
      return false;
    }
  }
  
  public final boolean viewINVISIBLE(View layoutRoot, int id){
    final View v = layoutRoot.findViewById(id);
    if(v != null){
      v.setVisibility(View.INVISIBLE);
      return true;
    }
    else {
      return false;
    }
  }
  
  public final boolean viewVISIBLE(View layoutRoot, int id){
    final View v = layoutRoot.findViewById(id);
    if(v != null){
      v.setVisibility(View.VISIBLE);
      return true;
    }
    else {
      return false;
    }
  }
  
  public boolean canHandleUIEvent(){
    // True only while resumed and not being removed, so callbacks arriving during teardown can be
    // ignored.
    return isResumed() && !isRemoving();
  }
  
  public P4PActivity getP4PActivity(){
    // The cast throws when the host activity is not a P4PActivity.
    return (P4PActivity) getActivity();
  }
  
  
  
  /**
   * One listener shared by every addDismissBtn call, dismissing this fragment.
   */
  private View.OnClickListener mDismissFragmentOnClickHandler  = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      P4PDialogFragment.this.dismiss();
    }
  };
  
  public void runOnUiThread(Runnable r){
    getActivity().runOnUiThread(r);
  }
  
  /**
   * A missing view or any other failure is swallowed, leaving the button unwired.
   */
  public void addDismissBtn(View layoutRoot, int id){
    try{
      View btn = layoutRoot.findViewById(id);
      btn.setOnClickListener(mDismissFragmentOnClickHandler);
    }catch(Throwable t){
      
    }
  }
  
  /**
   * Any failure, such as no attached activity, is swallowed.
   */
  public void hideKeyboard(View v) {
    try {
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
    } catch (Throwable e) {
    }
  }
}
