/*
 * Routes an incoming link intent, then always finishes itself. A call link that resolves either
 * starts a call in HomeActivity, passing along the call code, the referrer label and the
 * voice-only preference, or brings HomeActivity to the front. Other links that have data open the
 * signup page or a browser. Intents without a resolved call link and without data just close the
 * activity.
 */
package ui

import android.content.Intent
import android.content.pm.PackageManager
import android.net.ParseException
import android.net.Uri
import android.os.Build
import android.os.Bundle
import app.AppContainer
import app.base.BaseActivity
import app.deeplink.emptyResult
import app.deeplink.getPreferences
import app.deeplink.logToCrashlytics
import app.deeplink.matchesGalrinexLink
import app.deeplink.matchesGrvLink
import app.deeplink.openUrl
import app.deeplink.openUrlInBrowser
import app.deeplink.recordException
import app.deeplink.resolveDeepLink
import com.galrinex.sdk.Galrinex
import ui.screens.home.HomeActivity

/**
 * Entry point for incoming links.
 *
 * A call link starts a call in [HomeActivity], or just brings [HomeActivity] to front when a call
 * is already active. Other links open the signup page or are passed on to a browser.
 */
class DispatchActivity : BaseActivity() {

    /**
     * Only ACTION_VIEW intents are resolved. The first value says whether a call link was found,
     * and the second holds its code. A null resolve result falls back to emptyResult().
     */
    private fun parseDeepLink() =
        when (intent.action) {
            Intent.ACTION_VIEW -> {
                intent?.data?.resolveDeepLink(applicationContext)
            }
            else -> null
        } ?: emptyResult()

    /**
     * Comparing with == true counts a null matcher result as no match.
     */
    private fun isCallLinkIntent() =
        intent.action == Intent.ACTION_VIEW &&
                (matchesGrvLink(intent?.dataString) == true ||
                        matchesGalrinexLink(intent?.dataString) == true)

    private fun referrerLabel(uri: Uri?): String {
        return when {
            uri == null -> ""
            uri.scheme == "android-app" -> {
                var appName = ""
                val targetPackageName = uri.host ?: ""
                try {
                    val applicationInfo = packageManager
                        .getApplicationInfo(targetPackageName, 0)
                    appName = packageManager
                        .getApplicationLabel(applicationInfo).toString()
                } catch (e: PackageManager.NameNotFoundException) {
                    e.recordException()
                }
                appName
            }
            uri.scheme == "http" || uri.scheme == "https" -> {
                uri.host ?: ""
            }
            else -> uri.toString()
        }
    }

    /**
     * The call is a video call unless the voice_only preference is true. NEW_TASK together with
     * CLEAR_TASK starts HomeActivity in a fresh task, clearing the old one.
     */
    private fun startCallFromLink(callCode: String) {
        val isVideoCall = !getPreferences().getBoolean(
            "galrinex.prefs.voice_only",
            false
        )
        val intent = Intent(this, HomeActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        or Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
            .putExtra("galrinex.CALL_CODE", callCode)
            .putExtra("galrinex.IS_DEEPLINK", true)
            .putExtra("galrinex.private.REFERRER", referrerLabel(referrer))
            .putExtra("galrinex.DEEPLINK_VIDEO_CALL", isVideoCall)
        startActivity(intent)
        finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Before API 22, the referrer is read from the EXTRA_REFERRER Uri extra or else parsed from
     * EXTRA_REFERRER_NAME. A successful parse returns straight from getReferrer.
     */
    override fun getReferrer(): Uri? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return super.getReferrer()
        }

        return intent?.extras?.get(Intent.EXTRA_REFERRER) as Uri?
            ?: intent?.getStringExtra(Intent.EXTRA_REFERRER_NAME)?.let {
                try {
                    return Uri.parse(it)
                } catch (e: ParseException) {
                    e.recordException()
                    null
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        "DispatchActivity onCreate".logToCrashlytics()
        val deepLink = parseDeepLink()
        if (deepLink.first) {
            "DispatchActivity deeplink".logToCrashlytics()
            if (Galrinex.isCallActive()) {
                // Finishing first and passing 0, 0 hides the exit animation of this activity.
                finish()
                overridePendingTransition(0, 0)
                val intent = Intent(this, HomeActivity::class.java)
                intent.addCategory(Intent.CATEGORY_LAUNCHER).action = Intent.ACTION_MAIN
                startActivity(intent)
            } else {
                // Any ongoing call is ended before the new call starts, and a missing code is sent
                // as "".
                Galrinex.endCall()
                startCallFromLink(deepLink.second ?: "")
            }
            return
        }

        if (!deepLink.first && !isCallLinkIntent()) {
            // The scheme and a leading "www." are dropped so the prefix check matches
            // "callapp.example/...".
            val link = intent?.dataString?.substringAfter("://")?.removePrefix("www.")
            if (link != null) {
                // The signup page opens only when no user is stored. Every other link goes to the
                // browser.
                val currentUser = AppContainer.from(this).store.loadUser()
                if (link.startsWith("callapp.example/user/signup") &&
                    currentUser == null) {
                    "DispatchActivity signup".logToCrashlytics()
                    openUrl("https://www.callapp.example/user/signup")
                } else {
                    "DispatchActivity not Callapp call link".logToCrashlytics()
                    // link is non-null only when dataString, and so data, exist.
                    openUrlInBrowser(intent!!.data!!)
                }

                finish()
                overridePendingTransition(0, 0)
                return
            }
        }

        // This is reached by call-link intents that did not resolve and by intents with no data,
        // which finish without any redirect.
        finish()
    }
}
