/*
 * Holds one static method that does nothing when called.
 */
package de.sollazo.weekliwebwidgets.download;

public abstract class PlaceholderHelper {
    public static void noOp(){

    }
}
