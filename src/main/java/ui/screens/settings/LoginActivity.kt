/*
 * Collects a handle and password, starts a login task through the app container and reacts to the
 * shared login state it publishes. A button click validates the fields and performs LoginTask.
 * Results arrive through the observer registered in setupLoginButtonAndState, which routes
 * Loading, Empty and Failure to a toast, a finished login or error handling. The login state lives
 * in AppContainer, outside this activity, so success, failure and onDestroy each push Idle back
 * into it.
 */
package ui.screens.settings

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import app.base.BaseActivity
import app.deeplink.applyPortraitLock
import app.deeplink.getPreferences
import app.deeplink.hasNotificationPermission
import app.deeplink.hideKeyboard
import app.deeplink.logToCrashlytics
import app.deeplink.openLink
import app.deeplink.openUrl
import app.deeplink.showToastResId
import app.deeplink.showToastText
import app.deeplink.trimmedText
import app.deeplink.updateUserLanguage
import com.galrinex.galrinex_android.R
import com.galrinex.galrinex_android.ui.screens.permission.PostNotificationsRationaleActivity
import com.galrinex.sdk.ui.CustomFontEditText
import locale.LocaleWrapper
import api.DomainError
import api.HttpError
import api.LoginTask
import api.Outcome
import api.toDomainError
import model.LoginRequest
import model.webUrl
import app.AppContainer
import com.galrinex.galrinex_android.R.id as ResourceIds

class LoginActivity : BaseActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // setContentView above must run before these setup calls, since they look up views in the
        // inflated layout.
        setupActionBar()
        setupLoginButtonAndState()
        findViewById<TextView>(ResourceIds.forgotPasswordLink).setOnClickListener { onForgotPasswordClicked(this, it) }
        findViewById<TextView>(ResourceIds.signUpLink).setOnClickListener { onSignUpClicked(this, it) }
        applyPortraitLock()
    }

    override fun onDestroy() {
        // Resets the shared login state before teardown so the last Loading, Empty or Failure
        // value does not outlive this screen.
        AppContainer.from(this).taskState.loginState.onNext(Outcome.Idle)
        super.onDestroy()
    }

    /**
     * Returns true only when both trimmedText values are non-empty; otherwise it shows exactly one
     * toast, and the both-empty case is checked first so it wins over the single-field messages.
     */
    private fun validateInputs(): Boolean {
        val handle = findViewById<CustomFontEditText>(ResourceIds.loginUsernameInput).trimmedText
        val password = findViewById<CustomFontEditText>(ResourceIds.loginPasswordInput).trimmedText
        when {
            handle.isEmpty() && password.isEmpty() -> showToastResId(R.string.login_screen_no_handle_password)
            handle.isEmpty() -> showToastResId(R.string.login_screen_no_handle)
            password.isEmpty() -> showToastResId(R.string.login_screen_no_password)
            else -> return true
        }
        return false
    }

    private fun normalizeUsername(username: String): String {
        var result = username
        if (result.startsWith("@")) {
            result = result.substring(1, result.length)
        }
        return result
    }

    companion object {
        private fun onLoginClicked(activity: LoginActivity, view: View) {
            with(activity) {
                // Invalid input stops here after its toast, so no task is performed.
                if (!validateInputs()) return

                // The outcome is not returned here; it is published on the shared login state and
                // reaches onLoginStateChanged through the observer.
                AppContainer.from(this).perform(
                    LoginTask(
                        LoginRequest(
                            login = normalizeUsername(findViewById<CustomFontEditText>(
                                ResourceIds.loginUsernameInput).trimmedText),
                            password = findViewById<CustomFontEditText>(ResourceIds.loginPasswordInput).trimmedText
                        )
                    )
                )
            }
        }

        /**
         * Loading shows a progress toast, Empty counts as a completed login, Failure shows and
         * handles the error, and any other state, such as Idle, is ignored.
         */
        private fun onLoginStateChanged(activity: LoginActivity, dataState: Outcome<*, *>) {
            with(activity) {
                when (dataState) {
                    is Outcome.Loading -> showToastResId(R.string.login_screen_logging_in)
                    is Outcome.Empty -> {
                        // The rationale screen is offered only on Android 13 and later, only
                        // without the notification permission, and only while the preference flag
                        // is unset or true.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (!hasNotificationPermission() && getPreferences().getBoolean("galrinex.prefs.ask_post_notifications_permission", true)) {
                                startActivity(Intent(this, PostNotificationsRationaleActivity::class.java))
                            }
                        }
                        "User login successfull".logToCrashlytics()
                        // The stored user is passed with this build's locale_code string to set
                        // the user's language.
                        val user = AppContainer.from(this).store.loadUser()
                        updateUserLanguage(user!!, getString(R.string.locale_code))
                        // Back to Idle before finishing, so this Empty result is handled once.
                        AppContainer.from(this).taskState.loginState.onNext(Outcome.Idle)
                        hideKeyboard()
                        // RESULT_OK tells the caller the login succeeded; finish closes this
                        // screen after the rationale activity, if any, has been started.
                        setResult(RESULT_OK)
                        finish()
                    }
                    is Outcome.Failure -> {
                        // Idle goes out first, so the next click starts from a clean state while
                        // the toast and handlers below still run.
                        AppContainer.from(this).taskState.loginState.onNext(Outcome.Idle)
                        // The failure is expected to carry an HttpError, which is mapped to a
                        // DomainError for the per-type handling below.
                        val error: HttpError = dataState.error as HttpError
                        val domainError = toDomainError(error)

                        // The error's own text: incorrect credentials for a 403, otherwise the
                        // timeout, network or server text; the when below only adds per-type
                        // handling.
                        showToastText(
                            error.toString(),
                            Toast.LENGTH_LONG
                        )

                        // Unauthorized, Forbidden, NotFound, Conflict and ServerError run their
                        // own handle(); Timeout, NoNetwork, Cancelled and Unknown only get the
                        // toast above.
                        when (domainError) {
                            is DomainError.Unauthorized -> domainError.handle()
                            is DomainError.Timeout, is DomainError.NoNetwork, is DomainError.Cancelled, is DomainError.Unknown -> {
                                // nothing to do for these errors
                            }
                            is DomainError.Forbidden -> domainError.handle()
                            is DomainError.NotFound -> domainError.handle()
                            is DomainError.Conflict -> domainError.handle()
                            is DomainError.ServerError -> domainError.handle()
                            else -> {}
                        }
                    }
                    else -> {}
                }
            }
        }

        private fun onForgotPasswordClicked(activity: LoginActivity, view: View) {
            // Builds the link by appending the localized forgot-password suffix from resources to
            // webUrl().
            activity.openLink("${webUrl()}${activity.getString(R.string.login_screen_forgot_pwd_url_postfix)}")
        }

        private fun onSignUpClicked(activity: LoginActivity, view: View) {
            activity.openUrl("https://www.callapp.example/user/signup")
        }
    }

    /**
     * The login state is observed once per onCreate; each emission goes to onLoginStateChanged
     * with this activity.
     */
    private fun setupLoginButtonAndState() {
        findViewById<Button>(ResourceIds.loginButton).setOnClickListener { onLoginClicked(this, it) }
        val loginState = AppContainer.from(this).taskState.loginState
        observe(loginState) {
            onLoginStateChanged(this, it)
        }
    }

    private fun setupActionBar() {
        // supportActionBar can be null, in which case the up button setup is skipped.
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }
}
