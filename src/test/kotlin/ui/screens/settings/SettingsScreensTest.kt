/*
 * Robolectric tests of three settings screens. LoginActivity is checked against TestDevice's stub
 * server. AboutActivity is checked for its version line. RecentsActivity is checked for favorite
 * toggling of one code. Each test prepares TestDevice first and logs the shared socket client out
 * afterward.
 */
package ui.screens.settings

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.AppContainer
import com.galrinex.galrinex_android.R
import model.CallDirection
import model.Favorite
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ui.TestDevice

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun device() = TestDevice.prepare()

    @After
    fun leave() = TestDevice.leave()

    private fun assertToast(text: String) {
        // Polls up to 200 times about 20 ms apart, roughly four seconds, because a toast can
        // appear only after a server reply. The final assertEquals reports the last toast if the
        // expected one never came.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowToast.getTextOfLatestToast() == text) return
            Thread.sleep(20)
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loginNamesTheMissingFieldsAndRefusedCredentials() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val button = login.findViewById<View>(R.id.loginButton)
        // With both fields empty, the toast names both. With a handle but no password, it names
        // the password. With both filled, the stub server is expected to refuse "@nobody" with
        // "wrong".
        button.performClick()
        assertToast(app.getString(R.string.login_screen_no_handle_password))

        login.findViewById<EditText>(R.id.loginUsernameInput).setText("@nobody")
        button.performClick()
        assertToast(app.getString(R.string.login_screen_no_password))

        login.findViewById<EditText>(R.id.loginPasswordInput).setText("wrong")
        button.performClick()
        assertToast(app.getString(R.string.login_screen_incorrect_credentials))
    }

    @Test
    fun aboutShowsTheVersion() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The version name "6.8.4" and version code 371 are expected to be formatted into the
        // about_screen_version string.
        assertEquals(app.getString(R.string.about_screen_version, "6.8.4", 371),
            about.findViewById<TextView>(R.id.versionText).text.toString())
    }

    @Test
    fun recentsOfOneCodeTogglesItsFavourite() {
        val store = AppContainer.from(app).store
        store.addRecentCall("abc", CallDirection.ANONYMOUS)
        // The galrinex.CODE extra picks which code's recent calls the screen shows, here "abc",
        // which was added to the store above.
        val intent = Intent(app, RecentsActivity::class.java).putExtra("galrinex.CODE", "abc")
        val recents = Robolectric.buildActivity(RecentsActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("abc", recents.findViewById<TextView>(R.id.recentsCode).text.toString())

        // The first tap is expected to add "abc" to favorites and the second to remove it. The
        // looper runs in between so the icon's state is updated before the second tap.
        recents.findViewById<ImageView>(R.id.recentsFavorite).performClick()
        assertEquals(listOf(Favorite("abc")), store.getFavorites())
        shadowOf(Looper.getMainLooper()).idle()
        recents.findViewById<ImageView>(R.id.recentsFavorite).performClick()
        assertEquals(emptyList<Favorite>(), store.getFavorites())
    }
}
