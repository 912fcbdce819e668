/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.obnomex.html;

public abstract class WebViewTouchBase {
}
