/*
 * Computes the progress dots' bottom padding from the circle size, activity margins and, on
 * request, the navigation bar height.
 */
package com.galrinex.sdk.ui

import android.content.Context
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.activityMargin
import com.galrinex.sdk.extensions.largerScreens
import com.galrinex.sdk.extensions.navigationBarHeight

/**
 * With a 48 px circle and a 16 px margin this gives 64, then 80 at the activity bottom or on
 * larger screens, plus the bar height if requested.
 */
internal fun Context.getProgressDotsBottomPadding(showAtActivityBottom: Boolean, addNavigationHeight: Boolean) =
        (resources.getDimension(R.dimen.grv_call_circle_size) + activityMargin).toInt()
                .let { if (showAtActivityBottom || largerScreens) it + activityMargin.toInt() else it }
                .let { if (addNavigationHeight) it + navigationBarHeight else it }
