package com.obnomex.p4p.model;

/**
 * Decides whether a group (or its sub groups) is shown.
 */
public interface GroupVisibilityFilter {

	/**
	 * Whether the group itself is shown.
	 */
	boolean isGroupVisible(PdfGroup g);

	/**
	 * Whether the sub groups of the group are shown.
	 */
	boolean isSubGroupVisible(PdfGroup g);
}
