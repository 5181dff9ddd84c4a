/*
 * Shows the signed-in user's profile and the app's local toggles, or sign-in and sign-up prompts
 * when no user is present. The store's user observable drives ProfileUserBinder, which redraws the
 * whole screen on each value: which containers are visible, the switch states, the avatar, the
 * email and the handle list. The toggler rows write switch states into preferences, and the binder
 * reads them back on every emission. Logging out runs a LogoutTask and binds its result state to a
 * handler that closes the socket once the logout succeeds.
 */
package ui.screens.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import api.HttpError
import api.LogoutTask
import api.Outcome

import app.AppContainer

import app.deeplink.editPreferences
import app.deeplink.getPreferences
import app.deeplink.getRxActivity
import app.deeplink.hide
import app.deeplink.logToCrashlytics
import app.deeplink.openLink
import app.deeplink.openUrl
import app.deeplink.rateApp
import app.deeplink.setVisibleIf
import app.deeplink.show

import app.handle.HandleAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.galrinex.galrinex_android.R
import com.galrinex.sdk.ui.RxLayout

import model.LoginResponse
import model.Token
import model.User

import ui.screens.settings.AboutActivity
import ui.screens.settings.LoginActivity

class ProfileView(context: Context, attrs: AttributeSet) : RxLayout(context, attrs) {
    /**
     * The last user the binder handled. It is compared by equality so the scroll view jumps to the
     * top only when a different user arrives, or when the screen moves between logged in and
     * logged out.
     */
    var prevUser: User? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Each value from the store reaches ProfileUserBinder. A null value means nobody is logged
        // in.
        bind(AppContainer.from(context).store.userObservable, ProfileUserBinder())

        // This handler and the About handler cast context to Activity, so the view must be
        // inflated with an Activity context.
        findViewById<Button>(R.id.loginButton).setOnClickListener {
            (context as Activity).startActivity(Intent(context, LoginActivity::class.java))
        }

        findViewById<Button>(R.id.signupButton).setOnClickListener {
            context.openUrl("https://www.videocall.example/user/signup")
        }

        // Each toggler row flips its switch first and then saves the switch's new state, so the
        // stored preference matches what is shown. For example, tapping an unchecked row checks it
        // and writes true.
        findViewById<RelativeLayout>(R.id.voiceOnlyToggler).setOnClickListener {
            findViewById<SwitchCompat>(R.id.toggleVoiceOnly).isChecked = !findViewById<SwitchCompat>(R.id.toggleVoiceOnly).isChecked
            context.editPreferences("galrinex.prefs.voice_only" to findViewById<SwitchCompat>(R.id.toggleVoiceOnly).isChecked)
        }

        findViewById<RelativeLayout>(R.id.vibrateInChatToggler).setOnClickListener {
            findViewById<SwitchCompat>(R.id.toggleVibrateInChat).isChecked = !findViewById<SwitchCompat>(R.id.toggleVibrateInChat).isChecked
            context.editPreferences("galrinex.prefs.vibrate_in_chat" to findViewById<SwitchCompat>(R.id.toggleVibrateInChat).isChecked)
        }

        findViewById<RelativeLayout>(R.id.pauseRecentCallsToggler).setOnClickListener {
            findViewById<SwitchCompat>(R.id.togglePauseRecentCalls).isChecked = !findViewById<SwitchCompat>(R.id.togglePauseRecentCalls).isChecked
            context.editPreferences("galrinex.prefs.pause_recent_calls" to findViewById<SwitchCompat>(R.id.togglePauseRecentCalls).isChecked)
        }

        findViewById<RelativeLayout>(R.id.profile_more_settings_holder).setOnClickListener { context.openUrl("https://www.videocall.example/user/account/general") }

        findViewById<TextView>(R.id.profileRate).setOnClickListener { context.rateApp() }

        findViewById<TextView>(R.id.profileAbout).setOnClickListener { (context as Activity).startActivity(Intent(context, AboutActivity::class.java)) }
    }

    /**
     * Handles a nullable user. It sets visibility for both states, but the avatar, email, handles
     * and logout listener are set only for a non-null user.
     */
    private inner class ProfileUserBinder: (User?) -> Unit {
        private inner class HandleClickListener(private val profile: ProfileView): (String) -> Unit {
            override fun invoke(handle: String) {
                profile.context.openLink("https://$handle")
            }
        }
        override fun invoke(user: User?) {
            // The logged-out prompt and the profile container are mutually exclusive. The
            // account-settings row and the logout button with its divider appear only with a user.
            findViewById<RelativeLayout>(R.id.user_not_logged_in_container).setVisibleIf(user == null)
            findViewById<LinearLayout>(R.id.user_profile_container).setVisibleIf(user != null)

            findViewById<RelativeLayout>(R.id.profile_more_settings_holder).setVisibleIf(user != null)
            findViewById<TextView>(R.id.profile_view_logout_btn).setVisibleIf(user != null)
            findViewById<View>(R.id.profile_view_logout_divider).setVisibleIf(user != null)

            // The switches are re-read from preferences on every emission, defaulting to off, on
            // and off respectively, so they show whatever the toggler rows last saved.
            findViewById<SwitchCompat>(R.id.toggleVoiceOnly).isChecked =
                context.getPreferences().getBoolean("galrinex.prefs.voice_only", false)
            findViewById<SwitchCompat>(R.id.toggleVibrateInChat).isChecked =
                context.getPreferences().getBoolean("galrinex.prefs.vibrate_in_chat", true)
            findViewById<SwitchCompat>(R.id.togglePauseRecentCalls).isChecked =
                context.getPreferences().getBoolean("galrinex.prefs.pause_recent_calls", false)

            if (user != null) {
                // The avatar is fetched only while the hosting activity is not destroyed and the
                // app reports being online. Otherwise the current image stays unless the default
                // avatar below replaces it.
                if (!this@ProfileView.getRxActivity().isDestroyed &&
                        AppContainer.from(context).isOnline()) {
                    val avatarOptions = RequestOptions()
                        .circleCrop()
                        .placeholder(R.drawable.user_img)
                        .error(R.drawable.user_img)
                    Glide.with(this@ProfileView.context)
                            .load(user.logoUrl)
                            .apply(avatarOptions)
                            .into(findViewById<ImageView>(R.id.profileLogo))
                }
                findViewById<TextView>(R.id.profileEmail).text = user.email

                // The adapter is replaced only when handles is non-null. A null list keeps any
                // earlier adapter, but the list is hidden just below because null counts as empty.
                user.handles?.let {
                    findViewById<RecyclerView>(R.id.rvHandles).adapter =
                        HandleAdapter(HandleClickListener(this@ProfileView)).apply {
                            setHandles(it.toList())
                        }
                }

                if (user.handles.isNullOrEmpty()) {
                    findViewById<RecyclerView>(R.id.rvHandles).hide()
                    findViewById<View>(R.id.dividerUnderHandles).hide()
                    findViewById<RelativeLayout>(R.id.profile_share_call_link_holder).hide()
                } else {
                    findViewById<RecyclerView>(R.id.rvHandles).show()
                    findViewById<View>(R.id.dividerUnderHandles).show()
                    findViewById<RelativeLayout>(R.id.profile_share_call_link_holder).show()
                }
            }
            // This scrolls to the top only on a change of user, so repeated emissions of an equal
            // user keep the scroll position.
            if (prevUser != user) {
                findViewById<ScrollView>(R.id.profileScrollView).scrollTo(0, 0)
                prevUser = user
            }
            user?.let {
                // The listener is set again on each emission, so a click logs out the most recent
                // user value. The inner "it" is the clicked view.
                findViewById<TextView>(R.id.profile_view_logout_btn).setOnClickListener { logout(this@ProfileView, user, it) }
            }

            // A missing user or a blank logo URL shows the bundled placeholder directly, without
            // going through Glide.
            if (user == null || user.logoUrl.isEmpty()) {
                setDefaultAvatar()
            }
        }

        /**
         * This starts the logout task with the user's token, then binds the task-state logout
         * stream so LogoutResultHandler sees its outcomes.
         */
        private fun logout(profile: ProfileView, user: User, view: View) {
            val token = Token(user.token)
            AppContainer.from(profile.context).perform(LogoutTask(token))
            profile.bind(AppContainer.from(profile.context).taskState.logoutState,
                    LogoutResultHandler(profile))
        }

        private inner class LogoutResultHandler(private val profile: ProfileView):
            (Outcome<LoginResponse, HttpError>) -> Unit {
            override fun invoke(outcome: Outcome<LoginResponse, HttpError>) {
                // Only an Empty outcome counts as a completed logout. Any other outcome is ignored
                // here.
                if (outcome is Outcome.Empty) {
                    "User logout successfull".logToCrashlytics()
                    profile.getRxActivity().logoutSocket()
                }
            }
        }
    }

    /**
     * Also used when no user is logged in, which resets the avatar left over from a previous
     * session.
     */
    private fun setDefaultAvatar() {
        findViewById<ImageView>(R.id.profileLogo)
            .setImageDrawable(resources.getDrawable(R.drawable.user_img))
    }
}
