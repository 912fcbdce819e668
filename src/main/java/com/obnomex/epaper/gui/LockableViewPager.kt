/*
 * Lets touch paging be switched off: both touch hooks check one flag and pass events to the parent
 * class only while it is true, otherwise reporting them as unhandled.
 */
package com.obnomex.epaper.gui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import com.obnomex.util.gui.FixedViewPager

class LockableViewPager: FixedViewPager {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    // when false, touch events are neither intercepted nor handled
    var isUserInputEnabled: Boolean = true

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Returning false while disabled keeps the pager from claiming gestures, so child views
        // still receive them.
        return if(isUserInputEnabled){
            super.onInterceptTouchEvent(ev)
        }else{
            false
        }
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if(isUserInputEnabled){
            super.onTouchEvent(ev)
        }else{
            false
        }

    }
}
