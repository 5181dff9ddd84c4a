/*
 * Runs the home screen: a pager of four pages (connect, recents, favorites, profile) kept in step
 * with a tab bar, from which outgoing calls are placed. A call can start from typed input, a
 * random code, a deeplink or a widget code. Each path goes through permission requests to
 * connectIfOnline, connectIfValid and connectWithCurrentInput, then to connectToRoom, which leaves
 * a pendingCall that sendPendingRecentCall writes to the store. onResume subscribes to the store's
 * user stream, refreshes the profile from the users/me endpoint on an io thread, and consumes
 * one-shot flags from the companion object and the intent. Three main-thread Handlers drive a
 * repeating ping and timeout loop and a delayed error reset. onCreate must create them and the
 * Snackbar before any of these methods run, and onPause and onStop cancel the loop.
 */
package ui.screens.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import api.SessionStore
import app.base.BaseActivity
import app.deeplink.addPageSelectedListener
import app.deeplink.editPreferences
import app.deeplink.getPreferences
import app.deeplink.getStringOrDefault
import app.deeplink.trimmedText
import app.deeplink.getStringById
import app.deeplink.notificationManager
import app.deeplink.isLoggedIn
import app.deeplink.hasAtSign
import app.deeplink.hasNotificationPermission
import app.deeplink.hideKeyboard
import app.deeplink.hide
import app.deeplink.isTablet
import app.deeplink.isVisible
import app.deeplink.logToCrashlytics
import app.deeplink.onCallEnded
import app.deeplink.recordException
import app.deeplink.resetBadgeCount
import app.deeplink.setTabSelectionListener
import app.deeplink.show
import app.deeplink.showConfirmDialog
import app.deeplink.showConfirmDialogWithTitle
import app.deeplink.showToastResId
import app.deeplink.startCall
import app.deeplink.trackScreen
import app.deeplink.updateUserLanguage
import app.ui.TabPagerAdapter
import com.booking.rtlviewpager.RtlViewPager
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.galrinex.galrinex_android.R
import com.galrinex.galrinex_android.ui.screens.permission.PostNotificationsRationaleActivity
import com.galrinex.sdk.api.signaling.GalrinexClientImpl
import com.galrinex.sdk.Galrinex
import com.galrinex.sdk.model.AUDIO
import com.galrinex.sdk.model.CAMERA
import com.galrinex.sdk.model.CallEndReason
import com.galrinex.sdk.model.Connectivity
import com.galrinex.sdk.model.DirectUser
import com.galrinex.sdk.ui.CustomFontEditText
import app.AppContainer
import com.galrinex.galrinex_android.R.id as ResourceIds
import com.kobakei.ratethisapp.RateThisApp
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.io.IOException
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import rx.functions.Action1
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import model.CallDirection
import model.CodeRegexResponse
import model.IncomingRing
import model.RecentCall
import model.User
import model.codeRegexUrl
import com.galrinex.sdk.model.usersMeUrl
import rx.Observable

class HomeActivity : BaseActivity() {


    /**
     * Page positions in the pager; they also index tabIcons, so position 3 is both the profile
     * page and the profile icon pair.
     */
    private var connectTabIndex = 0
    private val recentsTabIndex = 1
    private val favoritesTabIndex = 2
    private val profileTabIndex = 3
    /**
     * Delay between ping ticks when the shorter interval is chosen in schedulePing.
     */
    private val pingDelay = 5000L
    /**
     * Longer tick delay in schedulePing.
     */
    private val pingIntervalOffline = 10000L
    /**
     * Time a connection check waits before reconnectTimeout shows the connection-lost Snackbar.
     */
    private val timeoutDelay = 10000L
    /**
     * How long the green "message sent" banner stays before it slides away.
     */
    private val messageHideDelay = 5000L
    /**
     * How long the invalid-code styling stays before fadeOutCallTimeout starts.
     */
    private val errorResetDelay = 5000L
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the age after which the code validation regex is
     * fetched again.
     */
    private val cacheMaxAge = 24 * 60 * 60 * 1000

    /**
     * Replaced by observeStore on each onResume and unsubscribed in onPause.
     */
    private var subscriptions: CompositeSubscription? = null
    /**
     * Set by connectToRoom and written to the store, then cleared, by sendPendingRecentCall.
     */
    private var pendingCall: RecentCall? = null

    /**
     * True after startCallFromDeeplink and false after connectToRoom; onActivityResult uses it to
     * choose how to treat the returned call.
     */
    private var callStarted = false
    /**
     * Assigned by setupSnackbar in onCreate; any method that reads it earlier throws, as lateinit
     * properties do.
     */
    lateinit var snackbar: Snackbar
    /**
     * Created with the no-argument Handler in onCreate, so it posts to the main thread's looper.
     */
    lateinit var pingHandler: Handler

    lateinit var timeoutHandler: Handler
    lateinit var errorMsgHandler: Handler
    /**
     * Keeps the deeplink extras from being acted on more than once per activity instance, because
     * onResume repeats while the intent stays the same.
     */
    private var deeplinkHandled = false

    /**
     * One (inactive, active) drawable pair per tab position.
     */
    val tabIcons = listOf(
        R.drawable.ic_call_tab to R.drawable.ic_call_tab_active,
        R.drawable.ic_recent_calls_tab to R.drawable.ic_recent_calls_tab_active,
        R.drawable.ic_favorites_tab to R.drawable.ic_favorites_tab_active,
        R.drawable.ic_profile_tab to R.drawable.ic_profile_tab_active
    )

    /**
     * Process-wide flags shared by every instance of this screen and written from other screens.
     */
    companion object {

        // Reset in onCreate only when there is no saved state, and set in onResume, so one widget
        // code starts at most one call.
        var widgetCallHandled: Boolean = false
        var inForeground: Boolean = false
        // Cleared in onPause and again at the end of onResume.
        var inCall: Boolean = false
        // One-shot: onResume consumes it only when the intent also carries FROM_NOTIFICATION and
        // no call is marked.
        var showRecentsOnNotification: Boolean = false
        // One-shot: onResume switches to Favorites and clears it.
        var showFavoritesOnReturn: Boolean = false
        // Written through STATE.setIncomingRing and read in onResume to open the ring screen.
        var incomingRing: IncomingRing? = null


        // USER, OTHER_PARTY and null are ignored by onResume. Any other reason is shown once after
        // the next layout and then set to null.
        var endReason: CallEndReason? = CallEndReason.USER
        // Filled in onActivityResult from the returned call code when a deeplink call lasted zero
        // seconds.
        var leftMessageTo: String = ""

        fun setActive(active: Boolean) {
            inForeground = active
        }

        fun setFavoritesOnReturn(show: Boolean) {
            showFavoritesOnReturn = show
        }

        // Opening the app from the favourites widget lands on the Favorites tab.
        fun setLaunchedFromWidget(launched: Boolean) {
            showFavoritesOnReturn = launched
        }
    }

    /**
     * What the other screens and the push service leave for the home screen: a code for the
     * connect field and the pending incoming ring.
     */
    object STATE {
        /**
         * Code handed in from other screens; setCodeOrNull keeps it non-null by mapping null to
         * "".
         */
        var code: String = ""
        private var showRinging = false
        private var listenForRingReceiver = false
        private var startVerificationFlow = false

        fun setCodeOrNull(value: String?) {
            code = value ?: ""
        }

        /**
         * Writes the companion's incomingRing, not a field of STATE.
         */
        fun setIncomingRing(ring: IncomingRing?) {
            incomingRing = ring
        }

        fun setShowRinging(value: Boolean) {
            showRinging = value
        }

        fun setListenForRingReceiver(value: Boolean) {
            listenForRingReceiver = value
        }

        fun setStartVerificationFlow(value: Boolean) {
            startVerificationFlow = value
        }
    }

    /**
     * Code for the next outgoing call; empty means none chosen yet. onDeeplinkCode or
     * connectWithCurrentInput fills it, and onStop empties it.
     */
    var pendingCode: String = ""


    /**
     * Wraps the base context with ViewPump so its inflation interceptors apply to every view this
     * activity inflates.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))

    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // A fresh start (no saved state) may carry a new widget call.
        if (bundle == null) widgetCallHandled = false
        GalrinexClientImpl.isDbg = false
        "HomeActivity onCreate".logToCrashlytics()
        // A launcher MAIN intent that lands on top of an existing task finishes at once, so a
        // second home screen is not stacked on it.
        if (!isTaskRoot) {
            val action = intent.action

            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                if (action != null && action == Intent.ACTION_MAIN) {
                    finish()
                    return
                }
            }
        }

        // Finishes and stops setup when the running package name differs from the expected one.
        if ("com.galrinex.galrinex_android" != packageName) {
            finish()
            return
        }

        if (isLoggedIn()) {
            sendHeartbeats()
        }


        // Tablets follow the sensor; phones stay portrait.
        requestedOrientation = if (isTablet()) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // The handlers must exist before setupSnackbar, checkNoConnectionExtra or any store
        // callback schedules work on them.
        pingHandler = Handler()
        timeoutHandler = Handler()
        errorMsgHandler = Handler()
        // Clears every notification this app has posted whenever the home screen is created.
        notificationManager.cancelAll()
        checkVersionUpgrade()
        // The layout must be set before setupSnackbar, which needs home_coordinator, and before
        // every findViewById below.
        setContentView(R.layout.activity_home)

        setupActionBar()
        setupSnackbar()
        // Runs after setupSnackbar, because showConnectionLost uses the snackbar.
        checkNoConnectionExtra()


        findViewById<RtlViewPager>(ResourceIds.home_pages).setAdapter(TabPagerAdapter(this))
        // A limit of 3 with four pages keeps every page alive from any position. From page 0,
        // pages 1 to 3 stay attached, so findViewById can reach favorites_view and connect_view
        // whichever tab is shown.
        findViewById<RtlViewPager>(ResourceIds.home_pages).setOffscreenPageLimit(profileTabIndex)

        // Selects the matching tab only when it differs, and the tab listener sets the page only
        // when it differs, so the two listeners do not call each other in a loop.
        findViewById<RtlViewPager>(ResourceIds.home_pages).addPageSelectedListener {
            if (findViewById<TabLayout>(ResourceIds.home_tabs).selectedTabPosition != it) {
                findViewById<TabLayout>(ResourceIds.home_tabs).getTabAt(it)?.select()
            }

            // Opening Profile records the screen and refreshes the user; opening Recents resets
            // the badge count.
            if (it == profileTabIndex) {
                trackScreen("ProfileScreen")
                refreshUser()

            } else if (it == recentsTabIndex){
                resetBadgeCount()
            }

            hideKeyboard()


            // Rebuilds the options menu so onCreateOptionsMenu inflates the menu for the new page,
            // and leaves favorites edit mode on every page change.
            invalidateOptionsMenu()
            findViewById<FavoritesView>(ResourceIds.favorites_view)?.setEditing(false)

        }


        // The first callback sets a tab's inactive icon. The second moves the pager to that tab
        // and sets its active icon.
        findViewById<TabLayout>(ResourceIds.home_tabs).setTabSelectionListener(
            { it.setIcon(tabIcons[it.position].first)
            },
            {
                if (findViewById<RtlViewPager>(ResourceIds.home_pages).getCurrentItem() != it.position) {
                    findViewById<RtlViewPager>(ResourceIds.home_pages).setCurrentItem(it.position)

                }
                it.setIcon(tabIcons[it.position].second)
            })

        // Local value read from the launch intent, empty when absent. showLeftMessage then shows
        // nothing on recreation because bundle is non-null.
        val leftMessageTo = intent?.getStringExtra("galrinex.LEFT_MESSAGE_TO") ?: ""
        showLeftMessage(leftMessageTo, bundle)

        // A missing timestamp reads as 0, so the first online start always fetches. Last check at
        // T and now T + 25 h gives 90,000,000 > 86,400,000, so it fetches again.
        if (isOnline() && System.currentTimeMillis() - getPreferences()
                .getLong("galrinex.prefs.code_validation_last_check", 0) > cacheMaxAge) {
            checkCodeRegexAsync()
        }

        syncUserLanguage()

        if (deeplinkHandled || !intent.getBooleanExtra("galrinex.IS_DEEPLINK", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotificationPermission()
            && getPreferences().getBoolean("galrinex.prefs.ask_post_notifications_permission", true)) {
            startActivity(Intent(this, PostNotificationsRationaleActivity::class.java))
        }
    }

    /**
     * Recents and Favorites each get their own menu; other pages inflate nothing. Returning true
     * still lets the menu be displayed.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (findViewById<RtlViewPager>(ResourceIds.home_pages).getCurrentItem() == recentsTabIndex) {
            menuInflater.inflate(R.menu.recents, menu)

        } else if (findViewById<RtlViewPager>(ResourceIds.home_pages).getCurrentItem() == favoritesTabIndex) {
            menuInflater.inflate(R.menu.favorites, menu)

        }
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val extras = intent.getExtras()

        // Only the presence of the key matters, not its value.
        if (extras != null && extras.containsKey("galrinex.FROM_NOTIFICATION")) {
            findViewById<RtlViewPager>(ResourceIds.home_pages).setCurrentItem(recentsTabIndex)
        }
    }

    /**
     * Handled items return true; anything else goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.clear_recent_calls -> {
                confirmClearRecentCalls()
            }
            R.id.edit -> {
                enterEditMode()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Stops the ping and timeout loop and the user subscription, so no connection checks or user
     * callbacks run while paused.
     */
    override fun onPause() {
        super.onPause()

        cancelHandlers()
        subscriptions?.unsubscribe()

        inCall = false
        inForeground = false
    }

    override fun onResume() {
        super.onResume()

        // Every user emission reaches onUserChanged as a posted callback, which starts or stops
        // the connection loop.
        observeStore(
            AppContainer.from(this).store.userObservable,
            onChange = { onUserChanged(it) }
        )
        refreshUser()

        // Audio is required. A video deeplink also asks for the camera, and the camera answer
        // decides whether the call has video. A refused microphone shows the declined dialog
        // instead.
        if (!deeplinkHandled && intent.getBooleanExtra("galrinex.IS_DEEPLINK", false)) {
            deeplinkHandled = true

            val videoCall = intent.getBooleanExtra("galrinex.DEEPLINK_VIDEO_CALL", false)
            requestPermission(AUDIO) { isGranted ->
                if (isGranted && videoCall) {
                    requestPermission(CAMERA) { cameraGranted ->

                        handleDeeplink(cameraGranted)
                    }
                } else if (isGranted && !videoCall) {
                    handleDeeplink(false)
                } else {
                    showAudioDeclinedDialog()
                }
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotificationPermission()) {
            val ring = incomingRing

            if (ring != null && inForeground) {
                launchRingScreen(ring)
            }
        }

        val callFromWidgetCode = intent.getStringExtra("galrinex.CALL_FROM_WIDGET") ?: ""

        if (!widgetCallHandled && callFromWidgetCode.isNotEmpty()) {
            widgetCallHandled = true
            // Width 0 means the pager has not been laid out yet. The code is handled on the first
            // global layout, and the listener removes itself so it runs once.
            if (findViewById<RtlViewPager>(ResourceIds.home_pages).width == 0) {
                findViewById<RtlViewPager>(ResourceIds.home_pages).getViewTreeObserver().addOnGlobalLayoutListener(
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            findViewById<RtlViewPager>(ResourceIds.home_pages).getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this)
                            onDeeplinkCode(callFromWidgetCode)
                        }
                    })

            } else {
                onDeeplinkCode(callFromWidgetCode)
            }
        }

        if (showRecentsOnNotification && !inCall
                && intent.getBooleanExtra("galrinex.FROM_NOTIFICATION", false)) {
            findViewById<RtlViewPager>(ResourceIds.home_pages).setCurrentItem(recentsTabIndex)
            showRecentsOnNotification = false
        }

        if (showFavoritesOnReturn) {
            findViewById<RtlViewPager>(ResourceIds.home_pages).setCurrentItem(favoritesTabIndex)
            showFavoritesOnReturn = false
        }

        // Resets the badge only when Recents is showing and neither inCall nor inForeground is
        // set.
        if (findViewById<RtlViewPager>(ResourceIds.home_pages).getCurrentItem() == recentsTabIndex && !inCall && !inForeground) {
            resetBadgeCount()
        }


        // The dialog or connect-page message waits for the next layout so the pages and
        // connect_view exist. The listener removes itself and then nulls endReason, so each reason
        // shows once.
        if (endReason != null && endReason != CallEndReason.USER && endReason != CallEndReason.OTHER_PARTY) {
            findViewById<RtlViewPager>(ResourceIds.home_pages).getViewTreeObserver().addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        findViewById<RtlViewPager>(ResourceIds.home_pages).getViewTreeObserver()
                            .removeOnGlobalLayoutListener(this)

                        if (endReason == CallEndReason.UNSUPPORTED_PROTOCOL_VERSION) {
                            showUnsupportedVersionDialog()
                        } else {
                            findViewById<RtlViewPager>(ResourceIds.home_pages)?.let {
                                it.setCurrentItem(connectTabIndex)
                            }
                            findViewById<ConnectView>(ResourceIds.connect_view)?.let {
                                it.showCallEndReason(endReason)
                            }
                        }

                        endReason = null
                    }
                })
        }

        // Clearing inCall at the end of onResume means the checks above saw the value left by the
        // previous screen.
        inCall = false
    }

    override fun onStart() {
        super.onStart()

        // Lets RateThisApp count this start and show its rating dialog when its own conditions are
        // met.
        RateThisApp.onStart(this)
        RateThisApp.showRateDialogIfNeeded(this)
    }

    /**
     * Hides the soft keyboard state and stops the loop. Any recent call not yet recorded is
     * written now, the pending code is dropped so a later return starts clean, and favorites edit
     * mode ends.
     */
    override fun onStop() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        cancelHandlers()

        sendPendingRecentCall()

        pendingCode = ""
        findViewById<FavoritesView>(ResourceIds.favorites_view)?.setEditing(false)

        super.onStop()
    }

    /**
     * Clears the previous call's end reason and left-message target first, so only values from
     * this result can be shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        endReason = null
        leftMessageTo = ""

        // Only request code 1 is handled here; other codes go straight to the superclass.
        if (requestCode == 1) {
            findViewById<ConnectView>(ResourceIds.connect_view)?.resetHint()

            when (resultCode) {
                Activity.RESULT_OK -> {
                    if (data != null) {
                        // A result without CALL_CODE returns at once, which also skips
                        // super.onActivityResult.
                        if (data.getStringExtra("galrinex.CALL_CODE") == null) return
                        // For a deeplink call, a duration of 0 keeps the end reason and code for
                        // onResume to show. Any other duration, for example 35, sends the task to
                        // the back and finishes this screen.
                        if (callStarted) {
                            if (data.getIntExtra("galrinex.CALL_DURATION", 0) == 0) {
                                endReason = data.getSerializableExtra("galrinex.CALL_END_REASON") as CallEndReason
                                leftMessageTo = data.getStringExtra("galrinex.CALL_CODE") ?: ""
                            } else {
                                onEnterBackground()
                                moveTaskToBack(true)
                                finish()
                            }
                        } else {
                            // For a call placed from this screen, the connect page and its code
                            // are restored only when ConnectView accepts the result. skipCodeCheck
                            // is set before setText so the refilled code is not checked again.
                            if (findViewById<ConnectView>(ResourceIds.connect_view)?.handleCallEndIntent(data) == true) {
                                findViewById<RtlViewPager>(ResourceIds.home_pages).setCurrentItem(connectTabIndex)

                                val code = data.getStringExtra("galrinex.CALL_CODE")
                                if (code != null) {
                                    findViewById<ConnectView>(ResourceIds.connect_view).skipCodeCheck = true
                                    findViewById<CustomFontEditText>(ResourceIds.room_edittext).setText(code)
                                }
                            }
                        }
                        // After either branch, the left-message banner, call-end bookkeeping, the
                        // pending recent call and handleCallEnd all run on the same result.
                        showLeftMessage(data.getStringExtra("galrinex.LEFT_MESSAGE_TO") ?:"", null)
                        onCallEnded(data)
                        sendPendingRecentCall()
                        handleCallEnd(data)
                    }
                }
                // An expired token clears the stored user and hides the top banner.
                Galrinex.GRV_RESULT_TOKEN_EXPIRED -> {
                    SessionStore(applicationContext).clearUser()
                    findViewById<TextView>(ResourceIds.info_message_top_bar).hide()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {

        // On Favorites with items selected, back leaves edit mode instead of leaving the screen.
        if (findViewById<RtlViewPager>(ResourceIds.home_pages).getCurrentItem() == favoritesTabIndex) {
            val favorites = findViewById<FavoritesView>(ResourceIds.favorites_view)

            if (favorites.hasSelectedItems()) {
                favorites.setEditing(false)
                return
            }
        }

        super.onBackPressed()
    }


    fun onDeeplinkCode(code: String) {
        val user = AppContainer.from(this).store.loadUser()

        // A code equal to "@" plus the stored username, for example "@ann" for username "ann", is
        // refused with a toast. Any other code becomes pendingCode and goes through the permission
        // checks.
        if (code == "@" + user?.username) {
            showToastResId(R.string.connect_screen_cannot_call_yourself)
        } else {

            this.pendingCode = code

            checkMicPermission()
        }
    }


    /**
     * Uses the container's connectivity check, not this class's isOnline.
     */
    fun connectIfOnline(videoCall: Boolean) {
       if (AppContainer.from(this).isOnline()) {
            connectIfValid(videoCall)
        } else {
            showToastResId(R.string.grv_internet_connection_disconnected_error)
        }
    }


    /**
     * Asks only for the microphone, so this path always places an audio-only call.
     */
    fun onCallClick(){
       requestPermission(AUDIO) { isGranted ->
            if (isGranted) {
                connectIfOnline(false)
            } else {
                showAudioDeclinedDialog()
            }
        }
    }


    /**
     * Sets suppressBackground before startCall. The recent call is only recorded later by
     * sendPendingRecentCall, with DIRECT_OUTGOING for codes containing "@" and ANONYMOUS
     * otherwise. callStarted = false sends the result through the ConnectView branch of
     * onActivityResult.
     */
    fun connectToRoom(videoCall: Boolean) {
        "HomeActivity connectToRoom. Video? $videoCall".logToCrashlytics()

        suppressBackground = true
        startCall(
            pendingCode,
            videoCall,
            Bundle(),
            AppContainer.from(this).store.loadUser()
        )

        callStarted = false
        pendingCall = RecentCall(
            pendingCode, 0, 0,
            if (pendingCode.hasAtSign()) CallDirection.DIRECT_OUTGOING
            else CallDirection.ANONYMOUS, false
        )
    }

    /**
     * A granted microphone leads to a camera request; a refused camera still places the call, just
     * without video.
     */
    fun checkMicPermission() {
       requestPermission(AUDIO) { isGranted ->
           if (isGranted) {
               requestPermission(CAMERA) { isGranted ->
                   connectIfOnline(isGranted)
               }
           } else {
               showAudioDeclinedDialog()
           }
       }

    }

    fun isOwnCode(): Boolean {
        val user = AppContainer.from(this).store.loadUser()

        if (user != null && "@" + user.username == pendingCode) {
            findViewById<TextView>(ResourceIds.connect_error_message).show()
            findViewById<TextView>(ResourceIds.connect_error_message).text = findViewById<TextView>(
                ResourceIds.connect_error_message).getStringById(R.string.connect_screen_cannot_call_yourself)
            showInvalidCodeState()
            return true
        }

        return false
    }

    /**
     * Stops the pending timeout without touching the ping handler, so the loop's next tick can
     * schedule a new timeout.
     */
    fun cancelTimeout() {
        timeoutHandler.removeCallbacksAndMessages(null)
        snackbar.dismiss()
    }

    fun isOnline(): Boolean {
        // Compares by identity, which for an enum constant is the same as equality.
        return Connectivity.getConnectivityStatus(this) === Connectivity.ConnectivityStatus.ONLINE
    }

    fun isConnectTabSelected(): Boolean {
        return findViewById<RtlViewPager>(ResourceIds.home_pages).getCurrentItem() == connectTabIndex
    }

    /**
     * Typed text wins. pendingCode is taken from it only on the connect page when no code is
     * pending, and the user's own code stops the call. An empty field falls back to ConnectView's
     * randomCode. The default-code flag is true only for the empty-field case on the connect page:
     * empty field on Connect gives true, typed "abc" gives false.
     */
    private fun connectWithCurrentInput(videoCall: Boolean) {
        val rememberDefaultCode: Boolean


        if ((findViewById<CustomFontEditText>(ResourceIds.room_edittext).getText() ?: "").length > 0) {
            if (isConnectTabSelected() && pendingCode.isEmpty()) {
                pendingCode = findViewById<CustomFontEditText>(ResourceIds.room_edittext).trimmedText
            }

            if (!isOwnCode()) {
                connectToRoom(videoCall)
            }
            rememberDefaultCode = false
        } else {
            if (isConnectTabSelected() && pendingCode.isEmpty()) {
                pendingCode = findViewById<ConnectView>(ResourceIds.connect_view).randomCode
            }

            connectToRoom(videoCall)
            rememberDefaultCode = isConnectTabSelected()
        }

        // Remember the default code if random
        editPreferences("galrinex.prefs.default_code" to rememberDefaultCode)
    }

    /**
     * Closes the client socket, then picks the text by current connectivity: connection lost when
     * online, no internet otherwise. Shows the indefinite snackbar only if it is not already
     * visible.
     */
    fun showConnectionLost() {
        getGalrinexClient()?.closeSocket()



        snackbar.setText(if (isOnline()) R.string.home_screen_connection_lost else R.string.home_screen_no_internet)
        if (!snackbar.isShown()) {
            snackbar.show()
        }
    }

    fun sendHeartbeats() {
        // Sends two system broadcasts with these heartbeat actions; nothing here waits for a
        // reply.
        sendBroadcast(Intent("com.google.android.intent.action.GTALK_HEARTBEAT"))
        sendBroadcast(Intent("com.google.android.intent.action.MCS_HEARTBEAT"))
    }

    // Shows the connection banner when the last call ended for lack of connection.
    private fun checkNoConnectionExtra() {
        val reason = intent?.getSerializableExtra("galrinex.CALL_END_REASON")
        if (reason == CallEndReason.NO_CONNECTION && isLoggedIn()) {
            showConnectionLost()
        }
    }

    /**
     * The network call runs and reports on io threads, and failures are dropped by ignoreError, so
     * a failed refresh leaves the stored user as it was. When logged out, only the two account
     * banners are hidden; other top-bar messages stay.
     */
    private fun refreshUser() {
        val sessionUser = AppContainer.from(this)
            .store.loadUser()

        if (sessionUser != null) {
            val client = AppContainer.from(this).client
            fetchUserObservable(sessionUser, client)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { response ->
                        onUserLoaded(sessionUser, response)
                    },
                    { throwable ->
                        ignoreError(throwable)
                    }
                )
        } else {
            // Hide email message when logged out
            val message = findViewById<TextView>(ResourceIds.info_message_top_bar)
            if (message != null && message.isVisible() && (message.getText() == getString(R.string.home_screen_unconfirmed_email)
                        || message.getText() == getString(R.string.home_screen_user_is_not_pro))) {
                message.hide()
            }
        }
    }

    /**
     * Blocks on the network with execute(), so it must not run on the main thread; refreshUser
     * calls it on Schedulers.io().
     */
    private fun fetchUserMe(
        sessionUser: User,
        client: OkHttpClient
    ): DirectUser {
        val headers = Headers.Builder()
            .add("Authorization", "Bearer " + sessionUser.token)
            .build()
        val request = Request.Builder()
            .url(usersMeUrl())
            .headers(headers)
            .build()
        val response = client.newCall(request).execute()
        // An error status carries no profile: it goes to the error path and the stored user stays.
        if (!response.isSuccessful) throw IOException("users/me ${response.code()}")
        // Parses the whole body as one DirectUser with Gson.
        return Gson().fromJson(response.body()!!.string(), DirectUser::class.java)
    }

    /**
     * Emits one profile per subscription and never signals completion.
     */
    private fun fetchUserObservable(
        sessionUser: User,
        client: OkHttpClient
    ): Observable<DirectUser> {
        return Observable.create { s ->
            s.onNext(fetchUserMe(sessionUser, client))
        }
    }

    private fun onUserLoaded(
        sessionUser: User,
        usersMe: DirectUser
    ) {
        applyUserUpdate(sessionUser, usersMe)
    }

    private fun ignoreError(throwable: Throwable) {
        // Do nothing
    }

    /**
     * Null server fields fall back to false or "". Token, email, username and handles are kept
     * from the session user, and the rest come from users/me. The store is written on the io
     * thread and the banner is updated on the UI thread.
     */
    private fun applyUserUpdate(
        sessionUser: User,
        usersMe: DirectUser
    ) {
        val emailConfirmedNew = if(usersMe.emailConfirmed != null) usersMe.emailConfirmed!! else false
        val avatarUrlNew = if(usersMe.logoUrl != null) usersMe.logoUrl!! else ""
        val customRecorderLogoNew = if(usersMe.recorderLayout != null) usersMe.recorderLayout!! else ""
        val sendCodeWithRingNew = if(usersMe.sendCodeWithRing != null) usersMe.sendCodeWithRing!! else false

        val updated = User(
            sessionUser.token,
            sessionUser.email,
            sessionUser.username,
            avatarUrlNew,
            customRecorderLogoNew,
            sendCodeWithRingNew,
            emailConfirmedNew,
            sessionUser.handles,
            usersMe.isPro
        )
        AppContainer.from(this).store.saveUser(updated)
        runOnUiThread { showUserState(emailConfirmedNew, usersMe) }
    }

    private fun showUserState(emailConfirmed: Boolean, usersMe: DirectUser) {
        val isPro = usersMe.isPro ?: false
        updateEmailBanner(emailConfirmed, isPro)
    }

    /**
     * Never replaces a banner that is already visible. Not pro takes precedence over unconfirmed
     * email: with confirmed false and pro false, the not-pro text is shown. Confirmed and pro
     * hides the bar only when it shows one of these two texts.
     */
    private fun updateEmailBanner(emailConfirmed: Boolean, isPro: Boolean) {
        val unconfirmedEmailMsg = getString(R.string.home_screen_unconfirmed_email)
        val notProEmailMsg = getString(R.string.home_screen_user_is_not_pro)
        val infoMessage = findViewById<TextView>(ResourceIds.info_message_top_bar)
        if (emailConfirmed && isPro) {
            // Hide the message
            if (infoMessage.isVisible() && (infoMessage.getText() == unconfirmedEmailMsg || infoMessage.getText() == notProEmailMsg)) {
                hideInfoMessage()
            }
        } else if (!isPro && !infoMessage.isVisible()) {
            infoMessage.setBackground(
                ColorDrawable(
                    infoMessage.getResources().getColor(R.color.unconfirmed_email_yellow)
                )
            )
            infoMessage.text = notProEmailMsg
            infoMessage.show()
            infoMessage.y = 0f
        } else if (!emailConfirmed && !infoMessage.isVisible()) {
            infoMessage.setBackground(
                ColorDrawable(
                    infoMessage.getResources().getColor(R.color.unconfirmed_email_yellow)
                )
            )
            infoMessage.text = unconfirmedEmailMsg
            infoMessage.show()
            infoMessage.y = 0f
        }
    }

    /**
     * A user starts the connection loop unless a timeout is pending. A runnable posted with
     * postDelayed carries message code 0, so hasMessages(0) is true while reconnectTimeout waits.
     * Logging out dismisses the snackbar and stops the loop.
     */
    private fun onUserChanged(user: User?) {
        if (user != null) {
            if (!timeoutHandler.hasMessages(0)) {
                retryConnection()
            }
        } else {
            snackbar.dismiss()
            cancelHandlers()
        }
    }

    private fun retryConnection() {

        scheduleConnectionCheck()
    }

    /**
     * Online, each call replaces any pending timeout with a fresh 10,000 ms one and pings unless
     * suppressBackground is set. Offline, it shows the banner at once. In both cases the next tick
     * is queued, so the loop runs until a handler is cancelled.
     */
    private fun scheduleConnectionCheck() {
        if (isOnline()) {
            timeoutHandler.removeCallbacksAndMessages(null)
            timeoutHandler.postDelayed(
                { reconnectTimeout() },
                timeoutDelay
            )
            if (!suppressBackground) {
                pingSocket()
            }
        } else {
            showConnectionLost()
        }

        schedulePing(isOnline())
    }

    private fun reconnectTimeout() {
        showConnectionLost()
    }

    /**
     * Pauses between ticks are 10,000 ms when delayed is true and snackbar.isShown() is false, otherwise
     * 5,000 ms. For example, online with that call false gives 10 s, and offline gives 5 s.
     */
    private fun schedulePing(delayed: Boolean) {
        // Clears any queued tick first, so only one tick is ever pending.
        pingHandler.removeCallbacksAndMessages(null)
        pingHandler.postDelayed(
            { onPingTick() },
            if (delayed && !snackbar.isShown()) pingIntervalOffline else pingDelay
        )
    }

    private fun onPingTick() {
        retryConnection()
    }

    /**
     * Runs on a plain background thread because the request blocks and Android forbids network
     * calls on the main thread.
     */
    private fun checkCodeRegexAsync() {
        Thread(Runnable { fetchCodeRegex() }).start()
    }

    /**
     * The regex and the timestamp are stored only after a successful parse. Any exception is
     * recorded and leaves the timestamp unchanged, so the next online onCreate tries again.
     */
    private fun fetchCodeRegex() {
        try {
            val request = Request.Builder().url(codeRegexUrl()).build()
            val codeRegexResponse = Gson()
                .fromJson(AppContainer.from(this).client.newCall(request).execute().body()!!.string(),
                CodeRegexResponse::class.java)
            editPreferences("galrinex.prefs.code_validation_regex" to codeRegexResponse.getCodeRegex())
            editPreferences(
                "galrinex.prefs.code_validation_last_check" to System.currentTimeMillis()
            )
        } catch (e: Exception) {
            e.recordException()
        }

    }

    /**
     * Sends the device locale code when none was stored or the stored one differs; a matching
     * value sends nothing.
     */
    private fun syncUserLanguage() {
        val user = AppContainer.from(this).store.loadUser()

        if (user != null) {
            val lastSet = getPreferences().getStringOrDefault("galrinex.prefs.user_language")

            if (lastSet.isEmpty()) {
                updateUserLanguage(user, getString(R.string.locale_code))
            } else if (lastSet != getString(R.string.locale_code)) {
                updateUserLanguage(user, getString(R.string.locale_code))
            }
        }
    }

    /**
     * A higher versionCode than the last one recorded resets reminders, for example 42 after 41.
     * The current version is stored every time, so a reset happens once per upgrade.
     */
    private fun checkVersionUpgrade() {
        val sessionStore = SessionStore(this)
        val currentVersion = packageManager.getPackageInfo(packageName, 0).versionCode

        if (currentVersion > sessionStore.getLastUsedVersion()) {
            sessionStore.resetReminders()
        }

        sessionStore.setLastUsedVersion(currentVersion)
    }

    /**
     * Writes the call once and nulls it, so being called from both onStop and onActivityResult
     * does not add it twice.
     */
    private fun sendPendingRecentCall() {
        if (pendingCall != null) {
            AppContainer.from(this).store.addRecentCall(pendingCall!!.code, pendingCall!!.direction)
            pendingCall = null
        }
    }

    /**
     * Clears the default-code flag and switches to the connect page. On the next layout the code
     * is put in the field, and the user's own code is flagged with skipCodeCheck and the error
     * state. Separately, the call starts 1,000 ms later on the main looper.
     */
    private fun handleDeeplink(videoCall: Boolean) {
        "HomeActivity handleDeeplink. Video? $videoCall".logToCrashlytics()

        val code = intent.getStringExtra("galrinex.CALL_CODE") ?: ""
        val user = AppContainer.from(this).store.loadUser()


        editPreferences("galrinex.prefs.default_code" to false)

        findViewById<RtlViewPager>(ResourceIds.home_pages).setCurrentItem(connectTabIndex)

        // Show typed code
        findViewById<RtlViewPager>(ResourceIds.home_pages).getViewTreeObserver().addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                findViewById<RtlViewPager>(ResourceIds.home_pages).getViewTreeObserver().removeOnGlobalLayoutListener(this)

                findViewById<CustomFontEditText>(ResourceIds.room_edittext).setText(code)

                if (user != null && "@" + user.username == code) {
                    findViewById<ConnectView>(ResourceIds.connect_view).skipCodeCheck = true
                    findViewById<TextView>(ResourceIds.connect_error_message).show()
                    findViewById<TextView>(ResourceIds.connect_error_message).text = findViewById<TextView>(
                        ResourceIds.connect_error_message).getStringById(
                        R.string.connect_screen_cannot_call_yourself
                    )
                    findViewById<RelativeLayout>(ResourceIds.room_edittext_holder).show()
                    showInvalidCodeState()
                }
            }
        })

        // Launch call
        Handler(Looper.getMainLooper()).postDelayed(
            { startCallFromDeeplink(code, videoCall, user) },
            1000L
        )
    }

    /**
     * Forwards the intent's referrer extra, which may be null, inside the call parameters. Unlike
     * connectToRoom, it records the recent call at once and sets callStarted, and it suppresses
     * the transition animation.
     */
    private fun startCallFromDeeplink(code: String, videoCall: Boolean, user: User?) {
        suppressBackground = true

        val params = Bundle()
        val extraReferrer = intent.getStringExtra("galrinex.private.REFERRER")
        params.putString("galrinex.private.REFERRER", extraReferrer)

        startCall(
            code,
            videoCall,
            params,
            user
        )

        callStarted = true
        overridePendingTransition(0, 0)
        AppContainer.from(this).store.addRecentCall(
            code,
            if (code.hasAtSign())
                CallDirection.DIRECT_OUTGOING
            else
                CallDirection.ANONYMOUS
        )
    }

    /**
     * Slides the bar up by its own height, for example to y = −48 for a 48-pixel bar, then hides
     * it and clears its text when the animation ends.
     */
    fun hideInfoMessage() {
        val infoMessage = findViewById<TextView>(ResourceIds.info_message_top_bar)
        val tY = infoMessage.height.toFloat()
        infoMessage.animate()
                .y(-tY)
                .withEndAction{clearInfoText(infoMessage)}
    }

    private fun clearInfoText(infoMessage: TextView) {
        infoMessage.hide()
        infoMessage.text = ""
    }


    /**
     * The lambda handed to the dialog clears every recent call from the store.
     */
    private fun confirmClearRecentCalls() {
       showConfirmDialog(
            R.string.recent_calls_clear_text,
            R.string.yes,
            R.string.no
       ) {
           AppContainer.from(this).store.clearRecentCalls()
       }
    }

    private fun enterEditMode() {
        findViewById<FavoritesView>(ResourceIds.favorites_view).setEditing(true)
    }

    /**
     * A field holding only "@" with no pending code shows the direct-code error and hides the
     * input holder; resetConnectInput shows it again. Anything else proceeds to
     * connectWithCurrentInput.
     */
    private fun connectIfValid(videoCall: Boolean) {
        if(findViewById<CustomFontEditText>(ResourceIds.room_edittext) == null) return

        if(pendingCode.isEmpty()&&findViewById<CustomFontEditText>(ResourceIds.room_edittext).text.toString() == "@"){
            findViewById<TextView>(ResourceIds.connect_error_message)?.let {
                it.show()
                it.text = it.getStringById(R.string.connect_screen_call_direct_code_error_message)
            }
            findViewById<RelativeLayout>(ResourceIds.room_edittext_holder).hide()
        }else{
            connectWithCurrentInput(videoCall)
        }
    }

    private fun showLeftMessage(leftMessageTo: String, savedInstanceState: Bundle?) {
        val infoMessage = findViewById<TextView>(ResourceIds.info_message_top_bar)

        // Shown only on a fresh start with a non-empty target. Leading "@" characters are
        // stripped, so "@ann" gives "ann". The formatted string is read as HTML and the bar hides
        // itself after messageHideDelay.
        if (leftMessageTo.length > 0 && savedInstanceState == null) {
            infoMessage.background = ColorDrawable(
                infoMessage.resources.getColor(R.color.top_green_bar)
            )
            infoMessage.show()
            infoMessage.y = 0f
            var message = infoMessage.getResources().getString(R.string.home_screen_message_sent)
            message = String.format(message, leftMessageTo.trimStart('@'));
            infoMessage.text = Html.fromHtml(message);
            Handler().postDelayed(
                { hideInfoMessage() },
                messageHideDelay
            )
        } else {
            infoMessage.hide()
            infoMessage.text = ""
        }
    }

    /**
     * Only one subscription is ever held, since the earlier container is dropped by assignment.
     * Errors from the stream are recorded, not shown.
     */
    private fun <T> observeStore(observable: Observable<T>, onChange: Action1<T>) {
        // Each onResume creates a fresh container here, and onPause unsubscribes the current one.
        subscriptions = CompositeSubscription()

        subscriptions!!.add(
            observable.subscribe(
                { onChangeValue ->
                    dispatchOnChange(onChange, onChangeValue)
                },
                { throwable ->
                    recordError(throwable)
                }
            )
        )
    }

    /**
     * Defers onChange by posting it through getMainHandler(), so it runs as a later message rather
     * than inside the emission.
     */
    private fun <T> dispatchOnChange(onChange: Action1<T>, value: T) {
        getMainHandler().post({ notifyChange(onChange, value) })
    }

    private fun <T> notifyChange(onChange: Action1<T>, value: T) {
        onChange.call(value)
    }

    private fun recordError(throwable: Throwable) {
        throwable.recordException()
    }

    /**
     * Returns quietly when the field is not present. Otherwise it marks the field with the error
     * shape and starts the reset timer.
     */
    fun showInvalidCodeState() {
        val editText = findViewById<CustomFontEditText>(ResourceIds.room_edittext) ?: return
        editText.setBackgroundResource(R.drawable.connect_screen_edittext_shape_error)

        scheduleErrorReset()
    }

    /**
     * Each call replaces the pending reset, so the 5,000 ms count starts again from the latest
     * error.
     */
    fun scheduleErrorReset() {
        errorMsgHandler.removeCallbacksAndMessages(null)
        errorMsgHandler.postDelayed(
            { fadeOutCallTimeout() },
            errorResetDelay
        )
    }

    /**
     * Fades the error text to transparent and only then resets the input.
     */
    private fun fadeOutCallTimeout() {
        val errorMsg = findViewById<TextView>(ResourceIds.connect_error_message)
        errorMsg.animate()
            .alpha(0f)
            .withEndAction { resetConnectInput() }
    }

    /**
     * Restores alpha to 1 after hiding the text, so the next error shown is visible. It also shows
     * the input holder again after connectIfValid or handleDeeplink changed it, and re-enables
     * both call buttons.
     */
    private fun resetConnectInput() {
        if (findViewById<CustomFontEditText>(ResourceIds.room_edittext) == null) return

        findViewById<CustomFontEditText>(ResourceIds.room_edittext)
            .setBackgroundResource(R.drawable.connect_screen_edittext_shape)

        findViewById<LinearLayout>(ResourceIds.audio_call_button).isEnabled = true
        findViewById<LinearLayout>(ResourceIds.video_call_button).isEnabled = true
        val errorMsg = findViewById<TextView>(ResourceIds.connect_error_message)
        errorMsg.setOnClickListener(null)
        errorMsg.hide()
        errorMsg.alpha = 1f
        errorMsg.text = ""
        findViewById<RelativeLayout>(ResourceIds.room_edittext_holder).show()
    }


    fun showAudioDeclinedDialog() {
        showConfirmDialogWithTitle(
            R.string.grv_audio_declined_dialog_title,
            R.string.grv_audio_declined_dialog_message_galrinex) {  }
    }

    /**
     * Leaves errorMsgHandler alone, so a pending error reset still runs after pause or stop.
     */
    fun cancelHandlers() {
            pingHandler.removeCallbacksAndMessages(null)
            timeoutHandler.removeCallbacksAndMessages(null)

    }

    fun setupActionBar() {
        // Replaces the title with a custom label view and removes the bar's shadow; does nothing
        // when there is no support action bar.
        supportActionBar?.let {
            it.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            it.setCustomView(View.inflate(applicationContext, R.layout.actionbar_label, null))
            it.setElevation(0f)

        }
    }

    fun setupSnackbar() {
        // Indefinite length means it stays until cancelTimeout or onUserChanged dismisses it;
        // showConnectionLost swaps its text before showing.
        snackbar = Snackbar.make(
                findViewById<CoordinatorLayout>(ResourceIds.home_coordinator),
                R.string.home_screen_connection_lost,
                Snackbar.LENGTH_INDEFINITE
        )
    }


}
