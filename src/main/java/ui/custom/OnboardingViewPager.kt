package ui.custom

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * The pager that holds the onboarding: its first page is the image tour, its second an empty page.
 */
open class OnboardingViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs)
