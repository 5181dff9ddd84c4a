/*
 * Context extension helpers for the launcher badge, deep-link parsing, screen size, audio routing,
 * toasts, the user-language request, opening links, sharing, login state and home-screen widgets.
 * The badge helpers keep the launcher count and the "badge_count" preference in step. openUrl
 * depends on findCustomTabsPackage to choose between a Chrome custom tab, a single browser and a
 * chooser. updateUserLanguage runs its request on its own thread and writes the preference only
 * after the server accepts it.
 */
package app.deeplink

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.browser.customtabs.CustomTabsIntent
import com.google.gson.Gson
import app.AppContainer
import com.galrinex.galrinex_android.R
import com.galrinex.sdk.model.addPath
import com.galrinex.sdk.model.userUrl
import me.leolin.shortcutbadger.ShortcutBadger
import model.LanguageRequest
import model.User
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import providers.MyWidgetListProvider

fun Context.incrementBadgeCount() {
    // The stored count defaults to 0, so the first call shows 1. The count is set on the badge
    // first and then saved, so both hold the same number.
    val count = getPreferences().getInt("galrinex.prefs.badge_count", 0) + 1
    ShortcutBadger.applyCount(this, count)
    editPreferences("galrinex.prefs.badge_count" to count)
}

fun Context.onCallEnded(data: Intent) {
    val duration = data.getIntExtra("galrinex.CALL_DURATION", 0)
    // A missing duration extra reads as 0, just like a zero-second call, and only updates the last
    // call.
    if (duration == 0) {
        AppContainer.from(this).store.updateLastCall()
    } else {
        AppContainer.from(this).store.updateLastCallDuration(duration)
    }
}

fun emptyResult(): Pair<Boolean, String> = Pair(false, "")

fun Uri.resolveDeepLink(context: Context): Pair<Boolean, String?> {
    // returns a pair (isValidDeepLink, code).
    val code = fragment
    if (code != null) {
        return Pair(context.matchesHandle(code) && pathSegments.isEmpty(), code)
    }
    val fullPath = path
    if (fullPath != null) {
        // An empty path gives (false, ""). Trailing slashes are trimmed only for the handle check,
        // and the returned code comes from getPathSegment on the untrimmed path.
        val path = fullPath.nullIfEmpty() ?: return emptyResult()
        val isValid = context.matchesHandleNotEmbed(path.trimEnd('/'))
        return Pair(isValid, path.getPathSegment())
    }
    return emptyResult()
}

fun Context.getInputMethodManager(): InputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

/**
 * Only the large and xlarge screen-size buckets count as a tablet; normal and small do not.
 */
fun Context.isTablet() = isLargeScreen() || isXLargeScreen()
fun Context.isLargeScreen() = (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
fun Context.isXLargeScreen() = (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE

fun Context.toggleSpeakerphone() {
    val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Despite the name, this sets the speaker rather than flipping it: the speaker is on only when
    // no wired or Bluetooth headset is connected.
    audioManager.isSpeakerphoneOn = !isHeadsetConnected(this)
}

private fun isHeadsetConnected(context: Context): Boolean {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val bt = BluetoothAdapter.getDefaultAdapter()
    // bt is null when the device has no Bluetooth
    return audioManager.isWiredHeadsetOn || bt?.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
}

val Context.notificationManager: NotificationManager
    get() = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

fun Context.showToastText(message: String, duration: Int) = Toast.makeText(this, message, duration).show()

fun Context.showToastResId(@StringRes resId: Int, duration: Int = Toast.LENGTH_SHORT) = Toast.makeText(this, this.getString(resId), duration).show()

fun Context.updateUserLanguage(user: User, newLanguage: String) {
    // asynchronously send a network request to notify the server about user's lang
    // set the value to preferences after server confirmation
    // the call is fail-silent

    val request = LanguageRequest(newLanguage)
    val mediaType = MediaType.parse("application/json")
    val json = Gson().toJson(request)

    // The URL is userUrl() with the username added as a path, and the user's token goes in a
    // Bearer header. Both are read now, on the calling thread.
    val url = addPath(userUrl(), user.username)
    val okhttpRequest = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${user.token}")
            .post(RequestBody.create(mediaType, json))
            .build()

    // The blocking execute runs on a new plain thread, so the caller never waits for the network.
    val t = Thread {
        try {
            val response = OkHttpClient().newCall(okhttpRequest).execute()
            // The language preference is written only on a 2xx response. A failed status or any
            // exception leaves it unchanged.
            if (response.isSuccessful) {
                editPreferences("galrinex.prefs.user_language" to newLanguage)
            }
            response.close()
        } catch (ignored: Exception) {
        }
    }
    t.start()
}

fun Context.openUrl(url: String) {
    // open with one of the custom tab providers, if available
    // otherwise open with the only browser found
    // or show an "open with" app list if multiple apps found

    val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // An empty string means no Chrome build with custom-tab support handles the URL.
    val customTabsPackage = findCustomTabsPackage(viewIntent)

    if (customTabsPackage.isNotEmpty()) {
        val customIntent = CustomTabsIntent.Builder().build()
        customIntent.intent.setPackage(customTabsPackage)
        // The custom tab is tied to that one package, so it opens there and not in some other
        // handler.
        customIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        customIntent.launchUrl(this, Uri.parse(url))
        return
    }

    val resolveInfos = packageManager.queryIntentActivities(viewIntent, 0)
    // This app's own package is left out, so a link it handles itself does not reopen it.
    val availableBrowsers = resolveInfos
            .map { it.activityInfo.packageName }
            .filter { it != packageName }

    if (availableBrowsers.isEmpty()) {
        showToastResId(R.string.no_browser_available)
        return
    }

    // one browser available: open with it
    if (availableBrowsers.size == 1) {
        // With one entry, last() is that single browser, and pinning the package skips the system
        // picker.
        viewIntent.setPackage(availableBrowsers.last())
        startActivity(viewIntent)
        return
    }

    // more than one app available: show an "open with" picker
    val targets = ArrayList<Intent>()
    resolveInfos
            .filter { it.activityInfo.packageName != packageName }
            .forEach {
                // Each target names its exact activity, so picking it in the chooser opens that
                // activity directly.
                targets.add(Intent().apply {
                    component = ComponentName(it.activityInfo.packageName, it.activityInfo.name)
                    action = Intent.ACTION_VIEW
                    data = viewIntent.data
                    `package` = it.activityInfo.packageName
                })
            }

    if (targets.isEmpty()) {
        showToastResId(R.string.no_browser_available)
        return
    }

    // The chooser offers the targets found above, so this app is not among them.
    startActivity(Intent.createChooser(targets.removeAt(0), getString(R.string.open_with))
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toTypedArray()))
}

fun Context.findCustomTabsPackage(viewIntent: Intent): String {
    val pm = packageManager

    // get browsers with custom tabs support
    val tabsPackages = pm.queryIntentActivities(viewIntent, 0)
            .map { it.activityInfo.packageName }
            .filter {
                val intent = Intent().apply {
                    action = "android.support.customtabs.action.CustomTabsService"
                    `package` = it
                }
                val resolveInfo = pm.resolveService(intent, 0)
                return@filter resolveInfo != null
            }

    return when {
        // Chrome channels are checked in fixed order: stable, beta, dev, then the older package.
        // Any other custom-tab browser is not picked.
        tabsPackages.contains("com.android.chrome") -> "com.android.chrome"
        tabsPackages.contains("com.chrome.beta") -> "com.chrome.beta"
        tabsPackages.contains("com.chrome.dev") -> "com.chrome.dev"
        tabsPackages.contains("com.google.android.apps.chrome") -> "com.google.android.apps.chrome"
        else -> ""
    }
}

/**
 * Opens the store page for this app's own package through any handler of that https URL.
 */
fun Context.rateApp() = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))

fun Context.shareText(url: String) {
    // The text is sent as a plain-text ACTION_SEND with no chooser wrapped around it.
    val intent = Intent(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_TEXT, url)
            .setType("text/plain")
    startActivity(intent)
}

fun Context.resetBadgeCount() {
    ShortcutBadger.removeCount(this)
    // Clearing the stored count as well means the next increment starts again at 1.
    editPreferences("galrinex.prefs.badge_count" to 0)
}

/**
 * A user is stored; no call state is checked.
 */
fun Context.isLoggedIn(): Boolean = AppContainer.from(this).store.loadUser() != null

fun Context.updateWidgets() {
    val widgetManager = AppWidgetManager.getInstance(this)
    val componentName = ComponentName(this, MyWidgetListProvider::class.java)
    val widgetIds = widgetManager.getAppWidgetIds(componentName)
    // A broadcast is sent only when at least one widget instance exists, and it carries all of
    // their ids.
    if (widgetIds.isNotEmpty()) {
        val updateIntent = Intent(this, MyWidgetListProvider::class.java)
        updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
        sendBroadcast(updateIntent)
    }
}
