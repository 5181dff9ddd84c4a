/*
 * Stops a pager from going backward: a shared IntRef holds the furthest page selected, and any
 * lower selection animates back to it.
 */
package com.galrinex.sdk.ui

import androidx.viewpager.widget.ViewPager
import kotlin.jvm.internal.Ref

internal class CallContainerFragmentInitLayoutPageListener(
        val prevPage: Ref.IntRef,
        val pager: MyViewPager
) : ViewPager.OnPageChangeListener {

    override fun onPageScrollStateChanged(state: Int) {
        /* doNothing */
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        /* doNothing */
    }

    override fun onPageSelected(position: Int) {
        val prev = prevPage.element
        // With element 3, selecting page 2 snaps back to 3, while selecting page 4 records 4.
        if (position < prev) {
            pager.setCurrentItem(prev, true)
        } else {
            prevPage.element = position
        }
    }
    
}
