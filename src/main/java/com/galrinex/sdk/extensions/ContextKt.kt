package com.galrinex.sdk.extensions

import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Telephony
import android.util.DisplayMetrics
import android.util.LayoutDirection
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.annotation.StringRes

import com.galrinex.sdk.R

import kotlin.math.absoluteValue

fun Context.getControlbarButtonSize() = resources.getDimension(R.dimen.grv_controlbar_button_size)

fun Context.getButtonSize() = resources.getDimension(R.dimen.grv_button_size)

fun Context.getBiggerMargin() = resources.getDimension(R.dimen.grv_bigger_margin)

fun Context.getSmallMargin() = resources.getDimension(R.dimen.grv_small_margin)

fun Context.getTinyMargin() = resources.getDimension(R.dimen.grv_tiny_margin)

fun Context.getActivityMargin() = resources.getDimension(R.dimen.grv_activity_margin)

fun Context.getNormalMargin() = resources.getDimension(R.dimen.grv_normal_margin)

fun Context.getControlbarHeight() = resources.getDimension(R.dimen.grv_controlbar_height)

/**
 * dp to pixels.
 */
fun Context.px(px: Int) = (px * (resources.displayMetrics.densityDpi / 160f)).toInt()

/**
 * The size is cut toward zero, so a 48.7px stripe height becomes 48.
 */
fun Context.getCallStripeSize() = resources.getDimension(R.dimen.grv_multiparty_stripe_height).toInt()

/**
 * Check if the context is in landscape orientation.
 */
fun Context.getLandscape(): Boolean {
    // A null resources or configuration gives false here rather than throwing, and the same holds
    // for the screen size checks below.
    return resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE
}

/**
 * Check if the context is in portrait orientation.
 */
fun Context.getPortrait(): Boolean {
    return resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT
}

/**
 * Check if the context is Small Screen.
 */
fun Context.getSmallScreen(): Boolean {
    return (resources?.configuration?.screenLayout
            ?.and(Configuration.SCREENLAYOUT_SIZE_MASK)
            == Configuration.SCREENLAYOUT_SIZE_SMALL)
}

/**
 * Check if the context is Normal Screen.
 */
fun Context.getNormalScreen(): Boolean {
    return (resources?.configuration?.screenLayout
            ?.and(Configuration.SCREENLAYOUT_SIZE_MASK)
            == Configuration.SCREENLAYOUT_SIZE_NORMAL)
}

/**
 * Check if the context is Large Screen.
 */
fun Context.getLargeScreen(): Boolean {
    return (resources?.configuration?.screenLayout
            ?.and(Configuration.SCREENLAYOUT_SIZE_MASK)
            == Configuration.SCREENLAYOUT_SIZE_LARGE)
}

/**
 * Check if the context is X-Large Screen.
 */
fun Context.getXlargeScreen(): Boolean {
    return (resources?.configuration?.screenLayout
            ?.and(Configuration.SCREENLAYOUT_SIZE_MASK)
            == Configuration.SCREENLAYOUT_SIZE_XLARGE)
}

/**
 * Check if the context is Large or extra large Screen.
 */
fun Context.getLargerScreens(): Boolean {
    return getLargeScreen() || getXlargeScreen()
}

/**
 * Check if the context is Normal or Small Screen.
 */
fun Context.getSmallerScreens(): Boolean {
    return getSmallScreen() || getNormalScreen()
}

fun Context.getSwWidth(): Int {
    // Pixels divided by density give dp. For example, 1080x1920 px at density 3.0 gives 360x640
    // dp.
    val widthDp = getMetrics().widthPixels / getMetrics().density
    val heightDp = getMetrics().heightPixels / getMetrics().density
    // The shorter side is used, so the result stays the same in both orientations. In the example
    // above it is 360.
    val width = Math.min(widthDp, heightDp)
    return width.toInt()
}

fun Context.getOrientationInt(): Int {
    // Any orientation that is not portrait, including undefined, is reported as landscape.
    return if (getPortrait()) {
        Configuration.ORIENTATION_PORTRAIT
    } else {
        Configuration.ORIENTATION_LANDSCAPE
    }
}

fun Context.getMetrics() = DisplayMetrics().also { metrics ->
    getWindowManager().defaultDisplay.getMetrics(metrics)
}

/**
 * Get the usable screen size in pixels
 */
fun Context.getUsableScreenSize() = Point().also { p ->
    getWindowManager().defaultDisplay.getSize(p) }

/**
 * Get the absolute screen size in pixels
 */
fun Context.getRealScreenSize() = Point().also { p ->
    getWindowManager().defaultDisplay.getRealSize(p)
}

/**
 * These hold the last nonzero cutout size seen, shared by every context in the process. They are
 * returned when insets are not available yet.
 */
private var cutoutMainWidth = 0
private var cutoutMainHeight = 0
fun Context.getCutoutWidth() : Int {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Only an Activity with attached insets can report a cutout. Any other context gets the
        // remembered width.
        val cutout = (this as? Activity)?.window?.decorView?.rootWindowInsets?.displayCutout
            ?: return cutoutMainWidth
        val rect = cutout.boundingRects.firstOrNull() ?: return cutoutMainWidth
        // only a cutout at the top or left edge counts
        if (rect.left != 0 && rect.top != 0) {
            // A rejected rect returns 0 and leaves the remembered width as it is.
            return 0
        }
        val cutoutWidth = rect.width().absoluteValue
        // A zero width never overwrites a remembered nonzero one.
        if (cutoutWidth > 0) {
            cutoutMainWidth = cutoutWidth
        }
        // if we've seen our main value this time, or previously, lets use that
        return if (cutoutMainWidth > 0) cutoutMainWidth else cutoutWidth
    }
    // Below API 28 this is always 0, since only the branch above ever sets it.
    return cutoutMainWidth
}

fun Context.getCutoutHeight() : Int {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Unlike the width, missing insets give 0 here and not the remembered height.
        val cutout = (this as? Activity)?.window?.decorView?.rootWindowInsets?.displayCutout
            ?: return 0
        val rect = cutout.boundingRects.firstOrNull() ?: return cutoutMainHeight
        // only a cutout at the top or left edge counts
        if (rect.left != 0 && rect.top != 0) {
            return 0
        }
        val cutoutHeight = rect.height().absoluteValue
        if (cutoutHeight > 0) {
            cutoutMainHeight = cutoutHeight
        }
        // if we've seen our main value this time, or previously, lets use that
        return if (cutoutMainHeight > 0) cutoutMainHeight else cutoutHeight
    }
    // Below API 28 this is always 0.
    return cutoutMainHeight
}

/**
 * Is there a navigation bar along the bottom edge of the display
 */
fun Context.getNavigationBarBottom() = getUsableScreenSize().y < getRealScreenSize().y

/**
 * Get the height of a navigation bar at the bottom of the display if it is visible
 */
fun Context.getNavigationBarHeight(): Int {
    return if (getNavigationBarBottom()) {
        getNavigationBarSize().y
    } else {
        0
    }
}

/**
 * Is there a navigation bar along the right edge of the display
 */
fun Context.getNavigationBarRight() = getUsableScreenSize().x < getRealScreenSize().x

/**
 * Get the width of a navigation bar at the right of display if it is visible
 */
fun Context.getNavigationBarWidth(): Int {
    return if (getNavigationBarRight()) {
        getNavigationBarSize().x
    } else {
        0
    }
}

/**
 * The right edge is checked first, so a bar found on both axes is treated as a right-side bar. For
 * example, a real width of 2340, a usable width of 2148 and a cutout of 80 give a bar 112px wide.
 */
fun Context.getNavigationBarSize() = when {
    // navigation bar on right of display
    getNavigationBarRight() ->
        Point(
            getRealScreenSize().x - getUsableScreenSize().x - getCutoutWidth(),
            getUsableScreenSize().y
        )
    // navigation bar on bottom of display
    getNavigationBarBottom() ->
        Point(
            getUsableScreenSize().x,
            getRealScreenSize().y - getUsableScreenSize().y
        )
    // navigation bar missing
    else -> Point()
}

/**
 * Get the status bar height.
 */
fun Context.getStatusBarHeight(): Int {
    var result = 0

    // The platform's own dimen is looked up by name. If it is absent, the id is 0 and the height
    // stays 0.
    val resourceId = resources
        .getIdentifier("status_bar_height", "dimen", "android")

    if (resourceId > 0) {
        result = resources.getDimensionPixelSize(resourceId)
    }

    return result
}

fun Context.getConnectivityManager() =
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

fun Context.getNotificationManager() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

fun Context.getWindowManager() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

fun Context.isHeadsetConnected(): Boolean {
    val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // getDefaultAdapter returns null when the device has no Bluetooth, and then only the wired
    // headset is checked.
    val btAdapter = BluetoothAdapter.getDefaultAdapter()

    return audioManager.isWiredHeadsetOn || btAdapter?.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
}

fun Context.setupSpeakerphone() {
    val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // The speaker is turned on only when neither a wired nor a Bluetooth headset is connected.
    audioManager.isSpeakerphoneOn = !isHeadsetConnected()
}

fun Context.getInputMethodManager() = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

fun Context.isLTRLayout()
        = resources.configuration.layoutDirection == LayoutDirection.LTR


@Suppress("DEPRECATION")
fun Context.getClipboardManager() = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

fun Context.copyToClipboard(text: CharSequence) {
    // The same text serves as both the clip label and its content.
    getClipboardManager().setPrimaryClip(ClipData.newPlainText(text, text))
    toast(getString(R.string.grv_call_activity_copy_to_clipboard))
}

fun Context.toast(message: String, length: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, length).show()
}

fun Context.toast(@StringRes resId: Int, length: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, getString(resId), length).show()
}

fun Context.sendSms(text: String) {
    val sendSms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // This is null when no default SMS app is set, and the intent is then left open to any
        // text/plain handler.
        val packageName = Telephony.Sms.getDefaultSmsPackage(this)
        val sendIntent = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "${getString(R.string.grv_call_activity_share_code_sms_text)}\n$text")

        packageName?.let { sendIntent.setPackage(it) }

        sendIntent
    } else {
        // Before KitKat, the body goes in the "sms_body" extra of a VIEW intent.
        Intent(Intent.ACTION_VIEW)
                .putExtra("sms_body", "${getString(R.string.grv_call_activity_share_code_sms_text)}\n$text")
                .setType("vnd.android-dir/mms-sms")
    }

    // The intent is started only if some activity can handle it, so nothing happens when none can.
    if (sendSms.resolveActivity(packageManager) != null) {
        startActivity(sendSms)
    }
}

fun Context.showShareDialog(url: String) {
    val sendIntent = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, url).setType("text/plain")
    startActivity(sendIntent)
}

/**
 * This checks only for telephony hardware, not for an installed SMS app.
 */
val Context.smsAvailable get() = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
