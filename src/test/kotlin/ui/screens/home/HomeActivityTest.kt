/*
 * Robolectric tests of HomeActivity's four-tab screen: tabs kept in step with the pager, a
 * per-page options menu, a top banner, call-code validation, recents grouping and clearing,
 * favorites editing, and the profile page. Each test runs against TestDevice's stub server and the
 * app's store from AppContainer. launch() starts the screen from the launcher intent and drains
 * the main looper. waitFor polls for results that arrive later, such as server replies or store
 * updates, draining the looper between checks.
 */
package ui.screens.home

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.AppContainer
import com.galrinex.galrinex_android.R
import com.google.android.material.tabs.TabLayout
import model.CallDirection
import model.Favorite
import model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import ui.TestDevice
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the store from AppContainer again rather than keeping one
     * instance.
     */
    private val store get() = AppContainer.from(app).store

    @Before
    fun device() = TestDevice.prepare()

    @After
    fun leave() = TestDevice.leave()

    /**
     * Uses the package's launcher intent, as a real start from the home screen would, then runs
     * the main-looper work that setup posted.
     */
    private fun launch(): HomeActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(condition: () -> Boolean) {
        // At most 100 rounds about 20 ms apart, so roughly two seconds. On a timeout it returns
        // quietly, and the assertion that follows reports the failure.
        repeat(100) { idle(); if (condition()) return; Thread.sleep(20) }
        idle()
    }

    @Test
    fun launcherStartShowsFourTabsInStepWithThePagerAndAMenuPerTab() {
        val activity = launch()
        val tabs = activity.findViewById<TabLayout>(R.id.home_tabs)
        val pages = activity.findViewById<ViewPager>(R.id.home_pages)
        assertEquals(4, tabs.tabCount)

        // Selecting tab 1 moves the pager to page 1, whose menu offers clearing recents. Setting
        // the pager to page 2 moves the tab selection there. Page 0 builds an empty menu.
        tabs.getTabAt(1)!!.select()
        assertEquals(1, pages.currentItem)
        assertNotNull(RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }.findItem(R.id.clear_recent_calls))

        pages.currentItem = 2
        assertEquals(2, tabs.selectedTabPosition)
        assertNotNull(RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }.findItem(R.id.edit))

        pages.currentItem = 0
        assertEquals(0, RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }.size())
    }

    @Test
    fun aTopBannerLeavesTheTabStripInViewAndATabTapTurnsThePage() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .putExtra("galrinex.LEFT_MESSAGE_TO", "@ann")
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get().also { idle() }
        val banner = activity.findViewById<TextView>(R.id.info_message_top_bar)
        val tabs = activity.findViewById<TabLayout>(R.id.home_tabs)
        val screen = activity.window.decorView
        // Measures and lays out the whole window at exactly 1080x1920. Without this, views keep
        // zero height and no window position, and the overlap check is meaningless.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, 1080, 1920)
        fun top(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[1]

        assertEquals(View.VISIBLE, banner.visibility)
        assertTrue(banner.height > 0 && tabs.height > 0)
        // Passes only if the two strips do not overlap vertically. For example, a banner at y 0
        // with height 100 and tabs starting at y 100 pass, because 0 + 100 <= 100.
        assertTrue(top(banner) + banner.height <= top(tabs) || top(tabs) + tabs.height <= top(banner))
        // Clicks the tab's own view rather than calling select(), so the tap path is what turns
        // the page.
        tabs.getTabAt(2)!!.view.performClick()
        assertEquals(2, activity.findViewById<ViewPager>(R.id.home_pages).currentItem)
    }

    @Test
    fun aCodeHandedToHomeIsTheConnectHintAndAnErrorProfileAnswerKeepsTheStoredUser() {
        // The stored user carries the token "expired", so the profile request made at launch is
        // expected to fail.
        val user = User("expired", "me@example.org", "me", "", "", false, true, listOf("me"), true)
        store.saveUser(user)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("galrinex.CALL_CODE", "abc123")
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get().also { idle() }

        assertEquals("abc123", activity.findViewById<TextView>(R.id.randomRoomHint).text.toString())
        // This condition is expected never to hold. The wait gives the profile answer up to about
        // two seconds to arrive, and the next line then requires the stored user to be unchanged.
        waitFor { store.loadUser() != user }
        assertEquals(user, store.loadUser())
    }

    @Test
    fun leavingAfterAnsweringAPermissionPromptCountsAsGoingToTheBackground() {
        val home = Robolectric.buildActivity(HomeActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // Advances the main looper's clock by two seconds, so any delayed tasks posted so far get
        // to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        var granted = false
        home.get().requestPermission(1) { granted = it }
        // Delivers the permission answer directly with the same request code 1 that was used in
        // requestPermission, which should invoke the callback.
        home.get().onRequestPermissionsResult(1, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))

        home.pause()
        // After pause, the clock moves on two more seconds so that delayed work can run before the
        // log is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(granted)
        assertTrue(ShadowLog.getLogs().any { it.msg == "App came in background" })
    }

    @Test
    fun connectRefusesAnInvalidCodeAndTheUsersOwnCode() {
        // A logged-in user with the handle "me", which makes "@me" the user's own code below.
        store.saveUser(User("token", "me@example.org", "me", "", "", false, true, listOf("me"), true))
        val activity = launch()
        val code = activity.findViewById<EditText>(R.id.room_edittext)
        val error = activity.findViewById<TextView>(R.id.connect_error_message)

        // A code containing a space is expected to be refused with the error message. "abc123"
        // clears the error.
        code.setText("no spaces")
        activity.findViewById<View>(R.id.audio_call_button).performClick()
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(app.getString(R.string.connect_screen_call_code_error_message), error.text.toString())

        code.setText("abc123")
        activity.findViewById<View>(R.id.audio_call_button).performClick()
        assertEquals(View.GONE, error.visibility)

        // Hands in a code as a deep link. "@me" matches the stored user's handle, so the screen is
        // expected to refuse it with a toast.
        activity.onDeeplinkCode("@me")
        assertEquals(app.getString(R.string.connect_screen_cannot_call_yourself), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recentsGroupsRepeatedCodesAndClearsAfterConfirmation() {
        // Two calls to "abc" and one to "@ann" are expected to show as two rows, because repeats
        // of a code are grouped into one row.
        store.addRecentCall("abc", CallDirection.ANONYMOUS)
        store.addRecentCall("abc", CallDirection.ANONYMOUS)
        store.addRecentCall("@ann", CallDirection.DIRECT_OUTGOING)
        val activity = launch()
        activity.findViewById<ViewPager>(R.id.home_pages).currentItem = 1
        val list = activity.findViewById<RecyclerView>(R.id.recent_calls_recyclerview)
        waitFor { list.adapter?.itemCount == 2 }
        assertEquals(2, list.adapter!!.itemCount)

        // Clearing happens only after the confirmation dialog's positive button is pressed. After
        // that, both the store and the list are empty and the empty placeholder is shown.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.clear_recent_calls))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { list.adapter?.itemCount == 0 }
        assertEquals(0, store.getRecentCalls().size)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.recent_calls_empty_holder).visibility)
    }

    @Test
    fun favoritesAddValidatesAndSkipsDuplicatesAndEditModeRemoves() {
        // The store starts with "abc" as a favorite, so adding "abc" again tests duplicate
        // skipping.
        store.updateFavorites(arrayListOf(Favorite("abc")))
        val activity = launch()
        activity.findViewById<ViewPager>(R.id.home_pages).currentItem = 2

        // Opens the add dialog from the button, types the text, confirms, drains the looper, and
        // returns the dialog so a test can inspect or cancel it.
        fun add(text: String): AlertDialog {
            activity.findViewById<View>(R.id.addFavoriteButton).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.add_favorite_edittext)!!.setText(text)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            return dialog
        }
        // "a b" is refused, and the dialog stays up with its error visible, so it is cancelled by
        // hand. "abc" is then skipped as a duplicate, and only "xyz" is appended.
        val invalid = add("a b")
        assertEquals(View.VISIBLE, invalid.findViewById<View>(R.id.add_favorite_error_message)!!.visibility)
        invalid.cancel()
        add("abc")
        add("xyz")
        assertEquals(listOf(Favorite("abc"), Favorite("xyz")), store.getFavorites())

        val list = activity.findViewById<RecyclerView>(R.id.favorites_recyclerview)
        waitFor { list.adapter?.itemCount == 2 }
        activity.onOptionsItemSelected(RoboMenuItem(R.id.edit))
        // The RecyclerView is measured and laid out by hand so it creates view holders. Without
        // this, findViewHolderForAdapterPosition has no row 0 to return.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        // Edit mode shows a remove control on each row. Removing row 0 ("abc") leaves only "xyz".
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.favorite_remove).performClick()
        assertEquals(listOf(Favorite("xyz")), store.getFavorites())
    }

    @Test
    fun profileShowsLoginWhenLoggedOutAndTheAccountWhenLoggedIn() {
        val activity = launch()
        activity.findViewById<ViewPager>(R.id.home_pages).currentItem = 3
        waitFor { activity.findViewById<View>(R.id.user_not_logged_in_container).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.user_profile_container).visibility)

        activity.findViewById<View>(R.id.loginButton).performClick()
        // The login button is expected to start LoginActivity.
        assertEquals("ui.screens.settings.LoginActivity", shadowOf(activity).nextStartedActivity.component!!.className)

        // The user is saved while the page is open. The page is expected to follow the store and
        // switch to the account view showing the email.
        store.saveUser(User("token", "me@example.org", "me", "", "", false, true, listOf("me"), true))
        waitFor { activity.findViewById<View>(R.id.user_profile_container).visibility == View.VISIBLE }
        assertEquals("me@example.org", activity.findViewById<TextView>(R.id.profileEmail).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.user_not_logged_in_container).visibility)
    }
}
