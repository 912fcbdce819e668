/*
 * Declares an empty abstract class with no members or behaviour.
 */
package de.sollazo.weekliwebwidgets.download;

public abstract class DownloadPlaceholder {
}
