/*
 * Pager that shows the onboarding images layout on its first page and an empty layout on its
 * second, and installs its adapter and OnboardingViewPageListener once inflation finishes. Pages
 * are inflated on demand, and each view is its own page key, which destroyItem removes again.
 */
package ui.screens.home

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.galrinex.galrinex_android.R
import ui.custom.OnboardingViewPager

class OnboardingView(context: Context, attrs: AttributeSet) : OnboardingViewPager(context, attrs) {

    class OnboardingPagerAdapter(private val context: Context) : PagerAdapter() {
        override fun getCount() = 2
        override fun isViewFromObject(view: View, item: Any) = view == item

        /**
         * Every position other than 0 maps to the empty layout; with a count of 2 that is only
         * page 1.
         */
        private fun layoutForPage(page: Int) = when(page) {
            0 -> R.layout.onboarding_images
            else -> R.layout.onboarding_empty
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val result = LayoutInflater.from(context).inflate(layoutForPage(position), container, false)
            container.addView(result)
            return result
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }

    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        adapter = OnboardingPagerAdapter(context)
        addOnPageChangeListener(OnboardingViewPageListener(this))
    }

}
