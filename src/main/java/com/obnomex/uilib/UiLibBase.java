/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.obnomex.uilib;

public abstract
class UiLibBase
{

}
