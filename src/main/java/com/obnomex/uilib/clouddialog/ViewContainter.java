package com.obnomex.uilib.clouddialog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

/**
 * One screen of a NavigationViewContainer (pushed / popped like a view controller).
 * The container calls the lifecycle methods around showing and hiding getMainView().
 */
public abstract class ViewContainter {

	/**
	 * Null until setNavigationController() is called.
	 */
	protected NavigationViewContainer navigationController;

	public abstract View getMainView();

	public void setNavigationController(NavigationViewContainer navigationController) {
		this.navigationController = navigationController;
	}

	/** @return true if getMainView() now returns a new view the container must swap in */
	public boolean onConfigurationChanged(Configuration newConfig) {
		// By default the current view is kept, so there is nothing to swap.
		return false;
	}

	/** @return true if onBackButtonPressed() handles the back button instead of the container popping */
	public boolean supportBackButtonPress() {
		return false;
	}

	public void onBackButtonPressed() {
	}

	public void viewWillAppear() {
	}

	public void viewDidAppear() {
	}

	public void viewWillDisappear() {
	}

	public void viewDidDisappear() {
	}

	public void reloadContent() {
	}

	public void onSaveInstanceState(Bundle bundle) {
	}

	public void onRestoreInstanceState(Bundle bundle) {
	}

	/**
	 * Does nothing by default; override to release what the main view holds.
	 */
	public void onDestroy() {
	}
}
