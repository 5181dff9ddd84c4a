/*
 * RecyclerView that owns its own linear layout manager and adapter, so callers only add or clear
 * ListItems. New items stack from the bottom, and scrollBottom moves to the end. A short, nearly
 * still touch is treated as a tap and hides the keyboard, while the touch still goes on to normal
 * scrolling.
 */
package com.galrinex.sdk.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrinex.sdk.extensions.hideKeyboard

class RecyclerListView(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs) {

    /**
     * A touch counts as a tap only if it lasts under 150 ms and moves under 20 px on each axis.
     */
    private val CLICK_MAX_DURATION: Int = 150
    private val CLICK_DIST_PX: Int = 20

    private val layoutManager: LinearLayoutManager = LinearLayoutManager(context)
    private val itemsAdapter: RecyclerAdapter = RecyclerAdapter()

    private var startX = 0f
    private var startY = 0f
    private var startMS = 0L

    private var state: Parcelable? = null

    init {
        setHasFixedSize(true)
        setLayoutManager(layoutManager)
        adapter = itemsAdapter
        // Content is anchored to the bottom, so a short list sits at the end of the view.
        layoutManager.stackFromEnd = true
    }

    fun add(item: ListItem) {
        itemsAdapter.addItem(item)
    }

    fun clear() {
        itemsAdapter.clearItems()
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        super.onRestoreInstanceState(state)
        this.state = state
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = e.x
                startY = e.y
                startMS = System.currentTimeMillis()
            }
            MotionEvent.ACTION_UP -> {
                val endMS = System.currentTimeMillis()
                val diffMS = endMS - startMS
                // For example, down at (50,50) and up 100 ms later at (60,55) is a tap and hides
                // the keyboard; this casts context to Activity.
                if (diffMS < CLICK_MAX_DURATION && Math.abs(e.x - startX) < CLICK_DIST_PX && Math.abs(e.y - startY) < CLICK_DIST_PX) {
                    (context as Activity).hideKeyboard()
                }
            }
        }
        // Tap detection never consumes the event; the base class still handles every touch.
        return super.onTouchEvent(e)
    }

    fun scrollBottom() {
        val itemCount = itemsAdapter.itemCount
        if (layoutManager.findLastVisibleItemPosition() == itemCount - 1) {
            // Jumps when the last visible item is the last index, otherwise animates. itemCount is one past the
            // last position.
            scrollToPosition(itemCount)
        } else {
            smoothScrollToPosition(itemCount)
        }
    }
}
