/*
 * Robolectric tests of how DispatchActivity routes a link opened with ACTION_VIEW. A call link
 * should start HomeActivity with the call code and deep-link flags as extras. Any other link
 * should go to a browser. installBrowser runs before each test and registers a browser package so
 * such links can resolve to it. open() launches the dispatcher on one link, checks that it
 * finishes itself, and returns the intent it started.
 */
package ui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ui.screens.home.HomeActivity

@RunWith(RobolectricTestRunner::class)
class DispatchActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun installBrowser() {
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        // The filter matches VIEW intents with http or https data in the DEFAULT and BROWSABLE
        // categories, which the https links in the second test carry, so the package manager can
        // resolve them to org.example.browser.
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("http")
            addDataScheme("https")
        })
    }

    private fun open(link: String): Intent {
        // setup() runs the activity through create, start and resume. nextStartedActivity then
        // takes the intent it started from the application's record.
        val activity = Robolectric.buildActivity(DispatchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        assertTrue(activity.isFinishing)
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun callLinkStartsHomeWithTheCode() {
        // The fragment after '#' is expected as the call code, so "#abc123" gives CALL_CODE
        // "abc123".
        val home = open("https://videocall.example/#abc123")
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertEquals("abc123", home.getStringExtra("galrinex.CALL_CODE"))
        assertTrue(home.getBooleanExtra("galrinex.IS_DEEPLINK", false))
        assertTrue(home.getBooleanExtra("galrinex.DEEPLINK_VIDEO_CALL", false))
    }

    @Test
    fun signupLinkOpensTheWebSignupAndOtherLinksGoToTheBrowser() {
        val signup = open("https://callapp.example/user/signup")
        // A signup link is expected to be rewritten to the www host with the same path and aimed
        // at the browser package. A videocall.example link that is not a call link is expected to
        // pass through unchanged.
        assertEquals("https://www.callapp.example/user/signup", signup.dataString)
        assertEquals("org.example.browser", signup.`package`)

        val other = open("https://videocall.example/user/account")
        assertEquals("https://videocall.example/user/account", other.dataString)
        assertEquals("org.example.browser", other.`package`)
    }
}
