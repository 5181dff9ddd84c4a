/*
 * Adapts the ViewPager and TabLayout listener interfaces to lambdas, so callers handle only page
 * selection or tab selection and unselection, and every other callback does nothing.
 */
package app.deeplink

import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

fun ViewPager.addPageSelectedListener(pageChangedAction: (position: Int) -> Unit) = addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
    override fun onPageSelected(position: Int) = pageChangedAction(position)
    override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) = Unit
    override fun onPageScrollStateChanged(state: Int) = Unit
})

/**
 * setOnTabSelectedListener replaces the listener set this way before, whereas the pager helper
 * adds a listener each call.
 */
fun TabLayout.setTabSelectionListener(
        tabUnselectedAction: (tab: TabLayout.Tab) -> Unit,
        tabSelectedAction: (tab: TabLayout.Tab) -> Unit
) = setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
    override fun onTabReselected(tab: TabLayout.Tab) = Unit
    override fun onTabUnselected(tab: TabLayout.Tab) = tabUnselectedAction(tab)
    override fun onTabSelected(tab: TabLayout.Tab) = tabSelectedAction(tab)
})
