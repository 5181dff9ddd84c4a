/*
 * Uses the real preferences-backed store to check three things. Favourites persist and reach
 * observers, recent calls keep their limit and rules, and user observers are notified only when
 * the user actually changes.
 */
package api

import android.app.Application
import app.AppContainer
import app.deeplink.editPreferences
import model.CallDirection
import model.Favorite
import model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    private val store = AppContainer.from(context).store

    @Test
    fun favoritesRoundTripThroughPreferencesAndObservers() {
        val seen = ArrayList<List<Favorite>>()
        // Each emission is copied, so later edits to a list the store hands out cannot change the
        // record. The first entry shows that the current, empty list is emitted on subscribe.
        store.favoritesObservable.subscribe { seen.add(ArrayList(it)) }

        store.updateFavorites(arrayListOf(Favorite("alpha"), Favorite("@bob")))

        // A new SessionStore reads the preferences back, so a match proves the list was written
        // and not just cached.
        val reread = SessionStore(context).getFavorites()
        assertEquals(listOf(Favorite("alpha"), Favorite("@bob")), reread)
        assertEquals(listOf(emptyList(), reread), seen)
        assertTrue(reread.remove(Favorite("@bob")))
    }

    @Test
    fun recentCallsKeepTheNewestHundredAndTheirRules() {
        // 102 calls in total. Only the newest 100 remain, newest first, so code1 and code2 drop
        // out.
        for (i in 1..101) store.addRecentCall("code$i", CallDirection.ANONYMOUS)
        store.addRecentCall("room", CallDirection.DIRECT_INCOMING)

        var calls = store.getRecentCalls()
        assertEquals(100, calls.size)
        assertEquals(listOf("room", "code101"), calls.take(2).map { it.code })
        assertTrue(calls[0].isLocationCode)
        assertFalse(calls[1].isLocationCode)

        store.updateLastCallDuration(42)
        // The second duration is ignored: once the newest call has a duration, it keeps it.
        store.updateLastCallDuration(7)
        assertEquals(42, store.getRecentCalls()[0].duration)

        // An aborted last call is removed, which puts code101 back at the front.
        store.updateLastCall(isAborted = true)
        assertEquals("code101", store.getRecentCalls()[0].code)

        context.editPreferences("galrinex.prefs.pause_recent_calls" to true)
        store.addRecentCall("hidden", CallDirection.DIRECT_OUTGOING)
        calls = store.getRecentCalls()
        assertEquals("code101", calls[0].code)
    }

    @Test
    fun savingAnEqualUserNotifiesOnceAndClearingEmitsNull() {
        val seen = ArrayList<User?>()
        val user = User("t1", "a@b.example", "anna", "", "", true, false, listOf("anna", "ann"), false)
        store.saveUser(user)
        // The subscription happens after the save, yet the user is still recorded, because the
        // observable replays the current user.
        store.userObservable.subscribe { seen.add(it) }

        store.saveUser(user.copy(handles = listOf("anna", "ann")))
        assertEquals(listOf<User?>(user), seen)

        store.clearUser()
        assertEquals(listOf(user, null), seen)
        assertNull(store.loadUser())
    }
}
