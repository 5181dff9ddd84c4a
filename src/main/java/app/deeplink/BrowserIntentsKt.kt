package app.deeplink

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import com.galrinex.galrinex_android.R

private fun buildViewIntent(uri: String): Intent =
    Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

/**
 * Returns a view intent for the link. It targets a package only when exactly one app other than
 * this one can open it; otherwise it is left for the system to resolve.
 */
fun resolveBrowserIntent(context: Context, uri: String): Intent {
    val intent = buildViewIntent(uri)

    val pm = context.packageManager

    // A default handler other than the system chooser takes the intent as it is
    if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.name?.endsWith("ResolverActivity") == false) {
        return intent
    }

    val resolveInfoList: MutableList<ResolveInfo> =
        pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

    // When no handler is listed, the untargeted intent is returned unchanged.
    if (resolveInfoList.isEmpty()) {
        return intent
    }

    if (resolveInfoList.size > 1) {
        resolveInfoList.sortWith { lhs, rhs ->
            val lhsName = pm.getApplicationLabel(lhs.activityInfo.applicationInfo).toString()
            val rhsName = pm.getApplicationLabel(rhs.activityInfo.applicationInfo).toString()
            lhsName.compareTo(rhsName)
        }
    }

    val resultList: MutableList<Intent> = mutableListOf()

    // This app's own package is dropped so the link is not sent back into the app.
    resolveInfoList.filterNot { it.activityInfo.packageName == context.packageName }
        .forEach { resultList.add(buildViewIntent(uri).setPackage(it.activityInfo.packageName)) }

    // Target the handler directly only when exactly one other app can open the link
    return if (resultList.size == 1) resultList[0] else intent
}

fun Context.openUrlInBrowser(url: Uri) {
    "Opening $url in browser".logToCrashlytics()

    val scheme = url.scheme

    // A URL with no scheme is ignored, and no toast is shown.
    if (scheme == null) {
        return
    }

    // When no browser is found for the scheme, the call does nothing.
    val browserPackage = findBrowserPackage(scheme) ?: return

    val intent = Intent(Intent.ACTION_VIEW).apply {
        setPackage(browserPackage)
        data = url
    }

    if (intent.resolveActivity(packageManager) != null) {
        startActivity(intent)
    } else {
        showToastResId(R.string.open_link_in_browser)
    }
}

fun Context.findBrowserPackage(scheme: String): String? {
    val testUrl = "$scheme://"
    val browserIntent = buildViewIntent(testUrl)
    val browserPackage = packageManager.resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName ?: ""

    if (browserPackage.isNotEmpty() && browserPackage != "android") { // "android" returned if there is no default browser
        return browserPackage
    }

    // Ok, if we're here, then we don't have a default browser
    // find a browser then, we'll use the first one we find
    val resolvedActivityList = packageManager.queryIntentActivities(browserIntent, 0)
    if (resolvedActivityList.isNotEmpty()) {
        return resolvedActivityList[0].activityInfo.packageName
    }

    return null
}

/**
 * Only a SecurityException is caught and reported. Any other failure from startActivity reaches
 * the caller.
 */
fun Context.openLink(url: String) {
    try {
        startActivity(resolveBrowserIntent(this, url))
    } catch (e: SecurityException) {
        showToastResId(R.string.open_link_in_browser)
        e.recordException()
    }
}
