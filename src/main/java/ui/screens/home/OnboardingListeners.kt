package ui.screens.home

import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.booking.rtlviewpager.RtlViewPager
import com.galrinex.galrinex_android.R
import ui.custom.OnboardingProgressDots

/**
 * The tour's button: the next image, or after the last one the empty page that ends the onboarding.
 */
class OnboardingButtonListener(private val view: OnboardingImagesView) : View.OnClickListener {
    override fun onClick(v: View) {
        val pages = view.findViewById<RtlViewPager>(R.id.onboarding_pages)
        if (pages.currentItem < pages.adapter!!.count - 1) {
            pages.currentItem = pages.currentItem + 1
        } else {
            (view.parent as? OnboardingView)?.currentItem = 1
        }
    }
}

/**
 * Moves the dots with the tour and names the button for the page shown, in the button's own font.
 */
class OnboardingPageChangeListener(private val view: OnboardingImagesView, private val font: Typeface?) :
    ViewPager.SimpleOnPageChangeListener() {
    override fun onPageSelected(position: Int) {
        view.findViewById<OnboardingProgressDots>(R.id.onboarding_dots).setActivePage(position)
        val last = position == view.findViewById<RtlViewPager>(R.id.onboarding_pages).adapter!!.count - 1
        with(view.findViewById<TextView>(R.id.onboarding_btn)) {
            setText(if (last) R.string.onboarding_done else R.string.onboarding_next)
            typeface = font
        }
    }
}

/**
 * Reaching the empty page (swiped or by the button) hides the onboarding.
 */
class OnboardingViewPageListener(private val view: OnboardingView) : ViewPager.SimpleOnPageChangeListener() {
    override fun onPageSelected(position: Int) {
        if (position == 1) view.visibility = View.GONE
    }
}
