/*
 * Runs the signup screen: the form is checked field by field, then a SignupRequest is built from
 * the inputs and handed to AppContainer as a SignupTask. The result is not returned to the caller.
 * Instead, SignupStateListener receives outcomes from the shared taskState.signupState subject
 * that bindListeners observes, and it either inflates the success stub or toasts a message for a
 * known server error code. onDestroy puts Idle back into that shared subject.
 */
package ui.screens.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.Patterns
import android.view.View
import android.view.ViewStub
import android.widget.Button
import android.widget.TextView
import api.DomainError
import api.HttpError
import api.SignupTask
import api.Outcome
import api.toDomainError
import app.deeplink.shareText
import com.galrinex.galrinex_android.R
import app.AppContainer
import com.galrinex.sdk.ui.CustomFontEditText
import app.deeplink.applyPortraitLock
import app.deeplink.showToastResId as showToast
import app.deeplink.trimmedText as textOf
import model.SignupRequest
import model.SignupResponse
import rx.functions.Action1
import app.base.BaseActivity
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.util.regex.Pattern

class SignupActivity : BaseActivity() {

    private fun isValidEmail(email: String) = Patterns.EMAIL_ADDRESS.matcher(email).matches()
    /**
     * Matches the whole string against one or more ASCII letters or digits, so "ann_1" fails on
     * the underscore, and accented letters fail too.
     */
    private fun isValidUsername(username: String) = Pattern.compile("[0-9a-zA-Z]+").matcher(username).matches()

    /**
     * Checks run top to bottom and stop at the first failure, whose message is toasted before
     * false is returned; an empty email and a malformed one show the same message, and a
     * five-character password is rejected as too short.
     */
    private fun checkFormValid(): Boolean {
        val username = findViewById<CustomFontEditText>(R.id.signup_screen_username_input).textOf
        val email = findViewById<CustomFontEditText>(R.id.signup_screen_email_input).textOf
        val password = findViewById<CustomFontEditText>(R.id.signup_screen_password_input).textOf

        return when {
            username.isEmpty() -> { showToast(R.string.signup_screen_no_username); false }
            !isValidUsername(username) -> { showToast(R.string.signup_screen_username_invalid_characters); false }
            email.isEmpty() -> { showToast(R.string.signup_screen_email_invalid); false }
            !isValidEmail(email) -> { showToast(R.string.signup_screen_email_invalid); false }
            password.isEmpty() -> { showToast(R.string.signup_screen_no_password); false }
            password.length < 6 -> { showToast(R.string.signup_screen_password_too_short); false }
            else -> true
        }
    }

    private fun onAuthHeader(authHeader: String?) {
        if (authHeader != null) {
            // Take the Hawk timestamp (seconds) from the header and sign up with it in milliseconds
            authHeader.split(",").forEach {
                val components = it.split("=")
                if (components[0].trim() == "Hawk ts") {
                    sendSignup(components[1].trim('"').toLong() * 1000)
                }
            }
        }
    }

    /**
     * Reads the three inputs again at send time, so the request carries whatever the fields hold
     * when this is called.
     */
    private fun sendSignup(timestamp: Long) {
        val container = AppContainer.from(this)

        val dto = SignupRequest(
                findViewById<CustomFontEditText>(R.id.signup_screen_username_input).textOf,
                findViewById<CustomFontEditText>(R.id.signup_screen_email_input).textOf,
                findViewById<CustomFontEditText>(R.id.signup_screen_password_input).textOf,
                getString(R.string.locale_code),
                timestamp,
                true
        )
        // Nothing comes back here; the screen reacts only to outcomes arriving on
        // taskState.signupState.
        container.perform(SignupTask(dto))
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The layout has to be set before bindListeners and the login link look up views by id.
        setContentView(R.layout.activity_signup)
        setupActionBar()
        bindListeners()
        findViewById<TextView>(R.id.signup_screen_login_link).setOnClickListener(LoginLinkListener(this))
        applyPortraitLock()
    }

    override fun onDestroy() {
        // Resets the shared signup state so it no longer holds this screen's last outcome.
        AppContainer.from(this).taskState.signupState.onNext(Outcome.Idle)
        super.onDestroy()
    }

    private fun setupActionBar() {
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }
    }

    private fun displaySuccess() {
        val username = findViewById<CustomFontEditText>(R.id.signup_screen_username_input).textOf

        // inflate() replaces the stub with its layout and returns the inflated root, whose buttons
        // are wired below.
        val v = findViewById<ViewStub>(R.id.signup_successfull).inflate()
        // The primary color is passed as six hex digits: masking with 0xFFFFFF drops the alpha
        // byte and %06x zero-pads, so 0xFF00A0E0 becomes "00a0e0"; the username is the second
        // format argument.
        findViewById<TextView>(R.id.signup_success_text).text = Html.fromHtml(
                getString(R.string.signup_success_text)
                        .format(
                                "%06x".format(resources.getColor(R.color.grv_primary) and 0xFFFFFF),
                                username
                        )
        )
        findViewById<TextView>(R.id.signup_success_code).text = getString(R.string.signup_success_code).format(username)
        v.findViewById<Button>(R.id.signup_success_share_button).setOnClickListener(ShareListener(this))
        v.findViewById<Button>(R.id.signup_success_confirm).setOnClickListener(ConfirmListener(this))
    }

    /**
     * Only the two conflict codes produce a toast; any other code, or null, shows nothing.
     */
    private fun showServerError(code: String?) {
        when (code) {
            "security.signup_conflicting_username" -> showToast(R.string.signup_screen_username_taken)
            "security.signup_conflicting_email" -> showToast(R.string.signup_screen_email_taken)
        }
    }

    private fun bindListeners() {
        val signupButton = findViewById<Button>(R.id.signup_button)
        signupButton.setOnClickListener(SignupClickListener(this))

        val signupSubject = AppContainer.from(this).taskState.signupState
        // Hands the shared subject and SignupStateListener to observe, which is how signup
        // outcomes reach this screen.
        observe(signupSubject, SignupStateListener(this))
    }

    /** Switches to the login screen. */
    class LoginLinkListener(private val activity: SignupActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            activity.startActivity(Intent(activity, LoginActivity::class.java))
            activity.finish()
        }
    }

    /** Signs up once the form checks pass, with the current time as the Hawk timestamp. */
    class SignupClickListener(private val activity: SignupActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            // checkFormValid has already toasted the reason when it returns false; the Hawk
            // timestamp is the current time in milliseconds.
            if (activity.checkFormValid()) activity.sendSignup(System.currentTimeMillis())
        }
    }

    /** Shares the new account's call link. */
    class ShareListener(private val activity: SignupActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            val username = activity.findViewById<CustomFontEditText>(R.id.signup_screen_username_input).textOf
            // The link is the fixed prefix followed directly by the username field's current text.
            activity.shareText("https://callapp.example/@$username")
        }
    }

    /** Closes the screen after a successful signup. */
    class ConfirmListener(private val activity: SignupActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            // RESULT_OK tells the starting activity that signup completed before this screen
            // closes.
            activity.setResult(RESULT_OK)
            activity.finish()
        }
    }

    /** Success shows the welcome stub; a server refusal names the field it objects to. */
    class SignupStateListener(private val activity: SignupActivity) : Action1<Outcome<SignupResponse, HttpError>> {
        override fun call(outcome: Outcome<SignupResponse, HttpError>) {
            // Outcome.Empty is treated as success. Failures reach showServerError only as
            // BadRequest, Forbidden or ServerError, passing the body's code or null, and every
            // other outcome is ignored.
            when (outcome) {
                is Outcome.Empty -> activity.displaySuccess()
                is Outcome.Failure -> when (val error = toDomainError(outcome.error)) {
                    is DomainError.BadRequest -> activity.showServerError(error.body?.code)
                    is DomainError.Forbidden -> activity.showServerError(error.body?.code)
                    is DomainError.ServerError -> activity.showServerError(error.body?.code)
                    else -> {}
                }
                else -> {}
            }
        }
    }

}
