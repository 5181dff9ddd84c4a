/*
 * Runs the home screen's code-entry panel, where a call code is typed or taken from a shown hint
 * and then handed to the hosting HomeActivity. On inflation it first applies the launch intent and
 * shared STATE, then wires the buttons and Go key, and only then falls back to a random hint.
 * randomCode links the hint text, saved state and the hint-click fill, and showHint keeps the two
 * in step. One error TextView serves both code validation and call-end reasons, and the input
 * holder is hidden while it shows. Each cast to HomeActivity assumes that activity hosts this
 * view.
 */
package ui.screens.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galrinex.galrinex_android.R
import com.galrinex.sdk.model.CallEndReason
import com.galrinex.sdk.ui.RxLayout
import app.deeplink.onEditorActionGoEvent
import app.deeplink.getPreferences
import app.deeplink.getStringById
import app.deeplink.getValidationRegex
import app.deeplink.hasAtSign
import app.deeplink.hide
import app.deeplink.isVisible
import app.deeplink.openUrl
import app.deeplink.replaceUrlSpans
import app.deeplink.getRxActivity
import app.deeplink.setHiddenIf
import app.deeplink.setVisibleIf
import kotlin.random.Random

class ConnectView(context: Context, attrs: AttributeSet) : RxLayout(context, attrs) {

    // Letters and digits used for random codes, with some characters left out
    private val codeAlphabet = ('a'..'z')
        .plus('0'..'9')
        .filterNot { listOf('8', '6', '1', 'l', '0', '5', '2').contains(it) }

    /**
     * Current hint value; showHint, restore and the intent path all write it, and onHintClick
     * copies it into the field.
     */
    var randomCode: String = ""

    var skipCodeCheck = false

    private val rxActivity get() = getRxActivity()
    private val callButton: View get() = findViewById(R.id.audio_call_button)
    private val directCallButton: View get() = findViewById(R.id.video_call_button)
    private val randomRoomHint: TextView get() = findViewById(R.id.randomRoomHint)
    private val callEdittext: EditText get() = findViewById(R.id.room_edittext)
    private val call_code_error_message: TextView get() = findViewById(R.id.connect_error_message)
    private val room_edittext_holder: View get() = findViewById(R.id.room_edittext_holder)

    override fun onFinishInflate() {
        super.onFinishInflate()

        applyCallIntent(rxActivity.intent)

        callButton.setOnClickListener(::onCallClick)
        directCallButton.setOnClickListener(::onDirectCallClick)
        randomRoomHint.setOnClickListener(::onHintClick)

        // The keyboard's Go action acts like tapping the call button, but only while that button
        // is enabled.
        bind(onEditorActionGoEvent(R.id.room_edittext)) {
            with(callButton) {
                if (isEnabled) performClick()
            }
        }

        // Runs after applyCallIntent, so a random hint is shown only where the intent set none.
        val code = randomCode.ifEmpty { generateRandomCode() }
        showHint(code)
    }

    /**
     * Reads the Bundle written by onSaveInstanceState: the hint is restored here and the nested
     * "instanceState" goes to the superclass; a missing hint becomes an empty one, and any
     * non-Bundle state is passed through unchanged.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        if (state is Bundle) {
            val currentHint = state.getString("currentHint") ?: ""
            randomCode = currentHint
            showHint(currentHint)

            super.onRestoreInstanceState(state.getParcelable("instanceState"))
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun onSaveInstanceState(): Parcelable {
        return Bundle().apply {
            putParcelable("instanceState", super.onSaveInstanceState())
            putString("currentHint", randomCode)
            putString("currentText", callEdittext.text.toString())
        }
    }

    /**
     * The intent's code becomes the hint only when the default_code preference (true if unset) is
     * on and the code is non-empty; the shared STATE code then prefills the field and is cleared,
     * so it is applied once.
     */
    private fun applyCallIntent(intent: Intent?) {
        val defaultCode = context.getPreferences()
            .getBoolean("galrinex.prefs.default_code", true)
        intent?.extras?.getString("galrinex.CALL_CODE")?.takeIf { defaultCode && it.isNotEmpty() }?.let {
            showHint(it)
            randomCode = it
        }
        HomeActivity.STATE.code.let { code ->
            if (code.isNotEmpty()) callEdittext.setText(code)
        }
        HomeActivity.STATE.code = ""
    }

    /**
     * Returns false when the extra is missing or the call ended by USER or OTHER_PARTY; otherwise
     * it returns showCallEndReason's result, which is also false for NO_CONNECTION.
     */
    fun handleCallEndIntent(intent: Intent?): Boolean {
        val callEndReason = intent?.getSerializableExtra("galrinex.CALL_END_REASON") as CallEndReason?
        if (callEndReason != null && callEndReason != CallEndReason.USER && callEndReason != CallEndReason.OTHER_PARTY) {
            return showCallEndReason(callEndReason)
        }
        return false
    }

    private fun showHint(hint: String) {
        randomCode = hint
        randomRoomHint.text = hint
    }

    /**
     * Draws six characters independently, repeats allowed, from the 29-character alphabet (36
     * minus 7 excluded), so there are 29^6 = 594,823,321 possible codes; nextInt's upper bound is
     * exclusive.
     */
    private fun generateRandomCode(): String {
        return (1..6)
            .map {
                codeAlphabet[Random.nextInt(0, codeAlphabet.size)]
            }
            .joinToString(separator = "")
    }

    fun resetHint() {
        showHint(generateRandomCode())
    }

    /**
     * Only a valid code proceeds, and after a 100 ms delay the activity's pending code is cleared
     * before its call flow starts.
     */
    private fun onCallClick(v: View) {
        if (validateCode()) {
            Handler().postDelayed({ (rxActivity as HomeActivity).apply { pendingCode = ""; onCallClick() } }, 100)
        }
    }

    private fun onDirectCallClick(v: View) {
        if (validateCode()) {
            Handler().postDelayed({ (rxActivity as HomeActivity).apply { pendingCode = ""; checkMicPermission() } }, 100)
        }
    }

    /**
     * Replaces whatever was typed with the current hint rather than adding to it.
     */
    private fun onHintClick(v: View) {
        with(callEdittext) {
            setText("")
            append(randomCode)
        }
    }

    private fun onSignupClick(v: View) {
        context.openUrl("https://www.callservice.example/user/signup")
    }

    private fun validateCode(): Boolean {
        val codeRegex = context.getValidationRegex()
        val rawCode = callEdittext.text.toString()
        val code = rawCode.removePrefix("@")
        val valid = code.matches(Regex(codeRegex)) || code.isEmpty()

        call_code_error_message.apply {
            setHiddenIf(valid)
            text = getStringById(if (rawCode.hasAtSign()) {
                R.string.connect_screen_call_direct_code_error_message
            } else {
                R.string.connect_screen_call_code_error_message
            })
        }
        // The input holder shows only while the error view's visibility is GONE, so the two swap
        // places.
        room_edittext_holder.setVisibleIf(call_code_error_message.visibility == View.GONE)

        // A valid code restores the normal field background; an invalid one lets HomeActivity show
        // its invalid state and stops the call.
        if (valid) {
            callEdittext.setBackgroundResource(R.drawable.connect_screen_edittext_shape)
        } else {
            (rxActivity as HomeActivity).showInvalidCodeState()
            return false
        }
        return true
    }

    /**
     * Every reason except USER and OTHER_PARTY shows the message; unlisted reasons get empty text,
     * and the input holder is hidden only when the message is visible and non-empty.
     */
    fun showCallEndReason(reason: CallEndReason?): Boolean {
        with(call_code_error_message) {
            setHiddenIf(reason == CallEndReason.USER || reason == CallEndReason.OTHER_PARTY)
            text = when (reason) {
                // Only this message is parsed as HTML, and tapping it opens the signup page set
                // below.
                CallEndReason.FREE_MULTIPARTY_ENDED -> Html.fromHtml(this@ConnectView.getStringById(R.string.connect_screen_free_call_timeout))
                CallEndReason.BUSY -> this@ConnectView.getStringById(R.string.connect_screen_call_busy_error_message)
                CallEndReason.HANDLE_BUSY -> this@ConnectView.getStringById(R.string.connect_screen_direct_code_busy_error_message)
                CallEndReason.HANDLE_UNREACHABLE -> this@ConnectView.getStringById(R.string.connect_screen_direct_code_unreachable_error_message)
                CallEndReason.HANDLE_NONEXIST -> this@ConnectView.getStringById(R.string.connect_screen_direct_code_nonexist_error_message)
                CallEndReason.ROOM_LIMIT_REACHED -> this@ConnectView.getStringById(R.string.connect_screen_room_limit_reached)
                CallEndReason.HANDLE_CALLING_SELF -> this@ConnectView.getStringById(R.string.connect_screen_cannot_call_yourself)
                CallEndReason.CONNECTION_TIMEOUT -> this@ConnectView.getStringById(R.string.connect_screen_connection_timeout)
                CallEndReason.ON_CALL -> this@ConnectView.getStringById(R.string.connect_screen_ongoing_call)
                else -> ""
            }

            if (isVisible() && text.isNotEmpty()) {
                this@ConnectView.room_edittext_holder.hide()
            }
        }

        if (reason == CallEndReason.FREE_MULTIPARTY_ENDED) {
            call_code_error_message.setOnClickListener(::onSignupClick)
        }

        // Makes link spans in the message respond to taps.
        call_code_error_message.movementMethod = LinkMovementMethod.getInstance()
        call_code_error_message.replaceUrlSpans()

        if (reason == CallEndReason.HANDLE_CALLING_SELF) {
            (rxActivity as HomeActivity).showInvalidCodeState()
        }
        // Any reason but a normal hang-up by either side schedules the activity's error reset.
        if (reason != CallEndReason.USER && reason != CallEndReason.OTHER_PARTY) {
            (rxActivity as HomeActivity).scheduleErrorReset()
        }
        HomeActivity.STATE.setCodeOrNull(null)

        // True means a message was taken over for display; USER, OTHER_PARTY and NO_CONNECTION
        // return false.
        if (reason != CallEndReason.USER && reason != CallEndReason.OTHER_PARTY && reason != CallEndReason.NO_CONNECTION) return true
        return false
    }
}
