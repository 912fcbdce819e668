/*
 * Declares an empty abstract class in the push package.
 */
package com.obnomex.pushlib;

public abstract class PushPlaceholder {

}
