/*
 * Persists the signed-in user, a capped newest-first list of recent calls, favorites and
 * update-reminder settings in shared preferences, storing the first three as JSON and the rest as
 * plain values. The user, recent calls and favorites are also mirrored through BehaviorSubjects.
 * Each observable getter rereads preferences and pushes the result before returning the subject,
 * so subscribers start from stored data. User and recent-call writes emit on their subject, while
 * favorites emit only through updateFavorites. Recent-call writes are skipped while the pause flag
 * is set.
 */
package api

import android.content.Context
import android.content.SharedPreferences
import app.deeplink.editPreferences
import app.deeplink.getPreferences
import app.deeplink.getStringOrDefault
import app.deeplink.updateWidgets
import com.google.gson.Gson
import model.CallDirection
import model.Favorite
import model.RecentCall
import model.User
import rx.Observable
import rx.subjects.BehaviorSubject

class SessionStore(
    private val context: Context
) {
    /**
     * Cap on stored recent calls; addRecentCall trims back to it after each insert.
     */
    private val maxRecentCalls = 100

    /**
     * Declared before currentUser because its initializer calls loadUser, whose setter emits on
     * userSubject.
     */
    private val userSubject = BehaviorSubject.create<User?>(null as User?)
    private val recentCallsSubject = BehaviorSubject.create<ArrayList<RecentCall>>(ArrayList())
    private val favoritesSubject = BehaviorSubject.create<ArrayList<Favorite>>(ArrayList())

    /**
     * Also declared before currentUser, since loadUser parses with it during construction.
     */
    private val gson = Gson()

    /**
     * The setter emits only on a real change, so repeated loadUser calls with the same stored user
     * do not notify subscribers again.
     */
    private var currentUser: User? = loadUser()
        set(value) {
            if (value != field) {
                userSubject.onNext(value)
            }
            field = value
        }

    /**
     * Each access rereads the stored user; if it differs from currentUser, the setter emits it
     * before the subject is returned.
     */
    val userObservable: Observable<User?> get() {
        loadUser()
        return userSubject.asObservable()
    }

    val favoritesObservable: Observable<ArrayList<Favorite>> get() {
        favoritesSubject.onNext(getFavorites())
        return favoritesSubject.asObservable()
    }

    val recentCallsObservable: Observable<ArrayList<RecentCall>> get() {
        recentCallsSubject.onNext(getRecentCalls())
        return recentCallsSubject.asObservable()
    }

    // User

    fun loadUser(): User? {
        // Routes the parsed user through the currentUser setter, so a plain read also publishes
        // any change to subscribers.
        return gson.fromJson(context.getPreferences().getStringOrDefault("galrinex.prefs.auth.user"), User::class.java).also {
            currentUser = it
        }
    }

    fun saveUser(user: User) {
        // Compared against a fresh read, relying on User equality; an unchanged user causes no
        // write and no emission, and currentUser catches up on the next loadUser.
        if (user != loadUser()) {
            context.editPreferences("galrinex.prefs.auth.user" to gson.toJson(user)).also {
                userSubject.onNext(user)
            }
        }
    }

    fun clearUser(): SharedPreferences.Editor {
        // Overwrites the key instead of removing it, emits null and returns the editor to the
        // caller.
        return context.editPreferences("galrinex.prefs.auth.user" to "").also {
            userSubject.onNext(null)
        }
    }

    // Recent Calls

    fun getRecentCalls(): ArrayList<RecentCall> {
        val recentCalls = context.getPreferences().getStringOrDefault("galrinex.prefs.recent_calls").let { string ->
            val recentCallsListType = RecentCallsListType().type
            // A null parse result falls back to an empty list, so callers never receive null.
            Gson().fromJson<ArrayList<RecentCall>>(string, recentCallsListType)?:ArrayList()
        }

        // Direct incoming codes without '@' are location codes
        recentCalls.forEach { recentCall ->
            if (recentCall.direction == CallDirection.DIRECT_INCOMING && !recentCall.code.contains('@')) {
                // Set on every read and not written back by itself; it is stored only when a later
                // save writes the list.
                recentCall.isLocationCode = true
            }
        }

        return recentCalls
    }

    fun addRecentCall(code: String, direction: CallDirection, isLocationCode: Boolean = false) {
        getRecentCalls().also { recentCalls ->
            recentCalls.add(0, RecentCall(
                    code = code,
                    timestamp = (System.currentTimeMillis() / 1000).toInt(),
                    duration = 0,
                    direction = direction,
                    isLocationCode = isLocationCode)
            )
            // Newest call sits at index 0, with its timestamp in whole seconds. Example: with 100
            // stored calls the insert makes 101, and removeAt(100) drops the oldest. Only one
            // entry is dropped per call.
            if (recentCalls.size > maxRecentCalls)
                recentCalls.removeAt(maxRecentCalls)
        }.also { recentCalls ->
            saveRecentCalls(recentCalls)
        }
    }

    private fun saveRecentCalls(recentCalls: ArrayList<RecentCall>) {
        val shouldPause = context.getPreferences().getBoolean("galrinex.prefs.pause_recent_calls", false)
        // While paused, nothing is written or emitted, so adds and updates made in the meantime
        // are lost.
        if (shouldPause) return

        context.editPreferences("galrinex.prefs.recent_calls" to (gson.toJson(recentCalls))).also {
            recentCallsSubject.onNext(recentCalls)
        }
    }

    fun updateLastCallDuration(duration: Int) {
        getRecentCalls()
            .also { it.takeIf { it.isNotEmpty() }?.run {
                first().let { call ->
                    when (call.duration) {
                        // Only a newest call with duration 0 or 1 takes the new value; with any
                        // other duration the list is neither changed nor saved.
                        0, 1 -> {
                            call.duration = duration
                            this[0] = call
                            saveRecentCalls(this)
                        }
                    }
                }
            } }
    }

    // Removes the last call if aborted, otherwise refreshes its timestamp
    fun updateLastCall(isAborted: Boolean = false) {
        getRecentCalls().also { it.takeIf { it.isNotEmpty() }?.apply {
            // The also branch yields a non-null true, so run is skipped after a removal; when not
            // aborted, takeIf gives null and only the timestamp is refreshed.
            isAborted.takeIf { it }?.also { removeAt(0) }
                ?: run {
                    first()?.let {
                        it.timestamp = (System.currentTimeMillis() / 1000).toInt()
                        this[0] = it
                    }
                }
            // Saved in both branches, subject to the pause flag.
            saveRecentCalls(this)
        } }
    }

    fun clearRecentCalls() {
        // Written directly rather than through saveRecentCalls, so clearing works even while
        // recent calls are paused.
        context.editPreferences("galrinex.prefs.recent_calls" to "")
        recentCallsSubject.onNext(ArrayList())
    }

    // Favorites

    fun getFavorites(): ArrayList<Favorite> {
        val favoritesListType = FavoritesListType().type
        return Gson().fromJson<ArrayList<Favorite>>(
                context.getPreferences().getStringOrDefault("galrinex.prefs.favorites"),
                favoritesListType
        )?: ArrayList()
    }

    fun saveFavorites(favorites: ArrayList<Favorite>) {
        // Widgets are refreshed on every save; subscribers are notified only through
        // updateFavorites.
        context.editPreferences("galrinex.prefs.favorites" to (Gson().toJson(favorites)))
        context.updateWidgets()
    }

    fun updateFavorites(favorites: ArrayList<Favorite>) {
        saveFavorites(favorites).also { favoritesSubject.onNext(favorites) }
    }

    // Version related stuff

    fun isVersionIgnored(): Boolean {
        return context.getPreferences().getBoolean("galrinex.prefs.ignore_version", false)
    }

    fun setVersionIgnored(value: Boolean) {
        context.editPreferences("galrinex.prefs.ignore_version" to value)
    }

    fun getRemindLaterTimestamp(): Long {
        return context.getPreferences().getLong("galrinex.prefs.remind_later_ts", 0)
    }

    fun setRemindLaterTimestamp(value: Long) {
        context.editPreferences("galrinex.prefs.remind_later_ts" to value)
    }

    fun resetReminders() {
        // Returns both settings to the defaults their getters use, false and 0.
        setVersionIgnored(false)
        setRemindLaterTimestamp(0)
    }

    fun getLastUsedVersion(): Int {
        return context.getPreferences().getInt("galrinex.prefs.last_used_version", 0)
    }

    fun setLastUsedVersion(value: Int) {
        context.editPreferences("galrinex.prefs.last_used_version" to value).apply()
    }

}
