/*
 * Supplies the four fixed tab pages of a ViewPager, inflating one layout per position. The
 * inflated view itself is the page key that isViewFromObject compares and destroyItem removes.
 */
package app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.galrinex.galrinex_android.R

internal class TabPagerAdapter(
  private val context: Context
) : PagerAdapter() {

  override fun instantiateItem(parent: ViewGroup, position: Int): Any {
    val view = LayoutInflater.from(context).inflate(getLayoutResIdForTab(position), parent, false)
    // Inflation was told not to attach, so the page is added to the pager by hand here.
    parent.addView(view)
    return view
  }

  override fun destroyItem(parent: ViewGroup, position: Int, item: Any) {
    parent.removeView(item as View)
  }

  override fun isViewFromObject(view: View, item: Any): Boolean {
    return view == item
  }

  override fun getCount(): Int {
    return 4
  }

  /**
   * Must stay in step with getCount; any position outside 0 to 3 throws.
   */
  private fun getLayoutResIdForTab(position: Int): Int {
    return when (position) {
      0 -> R.layout.tab_connect_view
      1 -> R.layout.tab_recent_calls_view
      2 -> R.layout.tab_favorites_view
      3 -> R.layout.tab_profile_view
      else -> throw RuntimeException("Only 4 tabs allowed")
    }
  }
}
