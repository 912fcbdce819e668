package com.obnomex.uilib.clouddialog;

/**
 * Observer of a NavigationViewContainer's stack of view containers.
 */
public interface NavigationViewContainerListener {

	/** Called after a view container was pushed, popped or replaced. */
	public void navigationViewContainerChanged(NavigationViewContainer container);
}
