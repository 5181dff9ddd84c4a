package com.galrinex.sdk.extensions

import android.content.Context

// Property forms of the ContextKt helpers, as the call screen reads them.
val Context.activityMargin get() = getActivityMargin()
val Context.smallMargin get() = getSmallMargin()
val Context.largerScreens get() = getLargerScreens()
val Context.portrait get() = getPortrait()
val Context.realScreenSize get() = getRealScreenSize()
val Context.statusBarHeight get() = getStatusBarHeight()
val Context.navigationBarBottom get() = getNavigationBarBottom()
val Context.navigationBarRight get() = getNavigationBarRight()
val Context.navigationBarHeight get() = getNavigationBarHeight()
val Context.navigationBarWidth get() = getNavigationBarWidth()
val Context.navigationBarSize get() = getNavigationBarSize()

// Debug line of the call screen's lifecycle.
fun logDs(message: String) = message.logDebug()
