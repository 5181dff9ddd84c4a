/*
 * ViewPager whose swiping can be turned off as a whole, or blocked in one direction only. The same
 * start-x check runs for both intercepted and direct touch events. Exceptions from the base pager
 * are swallowed and treated as unhandled.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

open class MyViewPager(ctx: Context, attrs: AttributeSet) : ViewPager(ctx, attrs) {

    var isSwipingEnabled = true

    internal var startX: Float = 0f
    /**
     * When true, a move whose x is greater than the down x is refused; for example, down at 100
     * and a move at 130 is blocked.
     */
    internal var preventSwipeLeft: Boolean = false

    private fun isSwipeAllowed(ev: MotionEvent): Boolean {
        when (ev.action) {
            // Every ACTION_DOWN resets the reference point that later moves are measured against.
            MotionEvent.ACTION_DOWN -> startX = ev.x
            MotionEvent.ACTION_MOVE -> if (ev.x > startX) {
                if (preventSwipeLeft) return false
            }
        }

        return true
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!isSwipingEnabled) return false
        // While DragLayout.isDragged is true, the pager never intercepts, so child views keep the
        // gesture.
        if (DragLayout.isDragged) return false

        return try {
            if (isSwipeAllowed(ev)) super.onInterceptTouchEvent(ev) else false
        } catch (ignore: Exception) {
            false
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!isSwipingEnabled) return false
        return try {
            if (isSwipeAllowed(ev)) super.onTouchEvent(ev) else false
        } catch (ignore: Exception) {
            false
        }
    }
}
