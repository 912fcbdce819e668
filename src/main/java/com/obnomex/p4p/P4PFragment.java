/*
 * Gives fragments helpers for view visibility, screen size, UI-event checks and keyboard hiding,
 * and passes the issue-update popup calls to the host P4PActivity. Visibility can be set for one
 * id, several ids or several views; a null root or empty input returns false. Screen size and
 * popup calls need the host to be a P4PActivity.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.model.PdfDocument;

public class P4PFragment extends Fragment {
  
  public final boolean viewGONE(final View layoutRoot, final int id){
	  // A null root returns false instead of throwing, unlike P4PDialogFragment.
	  if(layoutRoot == null) return false;
    final View v = layoutRoot.findViewById(id);
    if(v != null){
      v.setVisibility(View.GONE);
      return true;
    }
    else {
      return false;
    }
  }
  
  public final boolean viewINVISIBLE(final View layoutRoot, final int id){
	  if(layoutRoot == null) return false;
    final View v = layoutRoot.findViewById(id);
    if(v != null){
      v.setVisibility(View.INVISIBLE);
      return true;
    }
    else {
      return false;
    }
  }
  
  public final boolean viewVISIBLE(final View layoutRoot, final int id){
	  if(layoutRoot == null) return false;
    final View v = layoutRoot.findViewById(id);
    if(v != null){
      v.setVisibility(View.VISIBLE);
      return true;
    }
    else {
      return false;
    }
  }
  
  /**
   * Java picks the fixed-arity overload for a single id, so this runs for two or more ids or an
   * array; ids not found are skipped, e.g. viewGONE(root, a, b) with b missing hides a and still
   * returns true.
   */
  public final boolean viewGONE(final View layoutRoot, final int ... ids){
    if(layoutRoot == null || ids == null || ids.length <= 0) return false;
    for(int i = 0, l = ids.length; i < l; i++){
      final View v = layoutRoot.findViewById(ids[i]);
      if(v != null){
        v.setVisibility(View.GONE);
      }
    }
    return true;
  }
  
  public final boolean viewINVISIBLE(final View layoutRoot, final int ... ids){
    if(layoutRoot == null || ids == null || ids.length <= 0) return false;
    for(int i = 0, l = ids.length; i < l; i++){
      final View v = layoutRoot.findViewById(ids[i]);
      if(v != null){
        v.setVisibility(View.INVISIBLE);
      }
    }
    return true;
  }
  
  public final boolean viewVISIBLE(final View layoutRoot, final int ... ids){
    if(layoutRoot == null || ids == null || ids.length <= 0) return false;
    for(int i = 0, l = ids.length; i < l; i++){
      final View v = layoutRoot.findViewById(ids[i]);
      if(v != null){
        v.setVisibility(View.VISIBLE);
      }
    }
    return true;
  }
  
  /**
   * Null entries are skipped; false only when no views are given.
   */
  public final boolean viewGONE(final View ... views){
    if(views == null || views.length <= 0) return false;
    for(int i = 0, l = views.length; i < l; i++){
      final View v = views[i];
      if(v != null){
        v.setVisibility(View.GONE);
      }
    }
    return true;
  }
  
  public final boolean viewINVISIBLE(final View ... views){
    if(views == null || views.length <= 0) return false;
    for(int i = 0, l = views.length; i < l; i++){
      final View v = views[i];
      if(v != null){
        v.setVisibility(View.INVISIBLE);
      }
    }
    return true;
  }
  
  public final boolean viewVISIBLE(final View ... views){
    if(views == null || views.length <= 0) return false;
    for(int i = 0, l = views.length; i < l; i++){
      final View v = views[i];
      if(v != null){
        v.setVisibility(View.VISIBLE);
      }
    }
    return true;
  }
  
  public boolean canHandleUIEvent(){
    // True only while resumed and not being removed.
    return isResumed() && !isRemoving();
  }

  public P4PActivity getP4PActivity(){
    return (P4PActivity) getActivity();
  }

  /**
   * Does nothing when the fragment is detached, so r is dropped.
   */
  public void runOnUiThread(Runnable r){
    if(getActivity() != null) {
      getActivity().runOnUiThread(r);
    }
  }

  /**
   * Delegates to the host, which must be a P4PActivity.
   */
  public int getScreenHeightPx() {
    return getP4PActivity().getScreenHeightPx();
  }
  
  public int getScreenWidthPx(){
    return getP4PActivity().getScreenWidthPx();
  }
  
  public void hideKeyboard(View v) {
    try {
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
      // Any failure, such as no attached activity, is swallowed.
      imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
    } catch (Throwable e) {
    }
  }
  
  protected void issueUpdatePopupOnOpen(final PdfDocument pdf, Object data){
    getP4PActivity().issueUpdatePopupOnOpen(pdf, data);
  }
  
  /**
   * Passes this fragment along with the document and data, and returns the host's answer.
   */
  protected boolean issueUpdatePopupShow(final PdfDocument pdf, Object data){
    return getP4PActivity().issueUpdatePopupShow(this, pdf, data);
  }
  
  protected void issueUpdatePopupOnUpdate(final PdfDocument pdf, Object data){
    getP4PActivity().issueUpdatePopupOnUpdate(pdf, data);
  }
  
}
