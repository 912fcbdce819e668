/*
 * Declares an empty abstract class that subclasses can extend; it adds no state or behavior.
 */
package com.obnomex.epaper;

public abstract class EmptyBaseA {}
