/*
 * Wires up the onboarding screen once its children are inflated: the button gets
 * OnboardingButtonListener, and the pager gets a five-page adapter plus
 * OnboardingPageChangeListener, which is handed the button's typeface. The adapter inflates each
 * page layout on demand, attaches it to the pager and returns the view itself as the page key.
 */
package ui.screens.home

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.booking.rtlviewpager.RtlViewPager
import com.galrinex.galrinex_android.R

class OnboardingImagesView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    class ImagesPagerAdapter(private val context: Context) : PagerAdapter() {
        override fun getCount() = 5
        override fun isViewFromObject(view: View, item: Any) = view == item

        /**
         * Positions outside 0 to 4 throw; getCount keeps the pager inside that range.
         */
        private fun layoutForPage(page: Int) = when(page) {
            0 -> R.layout.onboarding_1
            1 -> R.layout.onboarding_2
            2 -> R.layout.onboarding_3
            3 -> R.layout.onboarding_4
            4 -> R.layout.onboarding_5
            else -> throw RuntimeException("Only 5 tabs allowed")
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Inflated unattached, so the page view itself is returned; addView then attaches it,
            // and the same view is the key that isViewFromObject compares.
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
        val font = findViewById<TextView>(R.id.onboarding_btn).typeface
        findViewById<TextView>(R.id.onboarding_btn).setOnClickListener(OnboardingButtonListener(this))

        findViewById<RtlViewPager>(R.id.onboarding_pages).adapter = ImagesPagerAdapter(context)
        findViewById<RtlViewPager>(R.id.onboarding_pages).addOnPageChangeListener(OnboardingPageChangeListener(this, font))
    }
}
