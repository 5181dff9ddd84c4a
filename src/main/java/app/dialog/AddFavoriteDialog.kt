/*
 * Shows an input dialog for a favorite code as soon as the class is constructed and reports the
 * outcome through the callback. Typing clears any error styling. Pressing OK runs validateInput,
 * which checks the field against a regex read from preferences. On success the trimmed text is
 * passed to the callback and the dialog is dismissed. Cancelling, including tapping outside the
 * dialog, reports an empty string instead.
 */
package app.dialog

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.deeplink.bindTextChanges
import app.deeplink.getPreferences
import app.deeplink.getStringOrDefault
import app.deeplink.hide
import app.deeplink.trimmedText
import app.deeplink.setVisibleIf
import com.galrinex.galrinex_android.R
import com.galrinex.sdk.ui.CustomFontEditText

class AddFavoriteDialog(
    private val activity: Activity,
    callback: (String) -> Unit) {

    /**
     * Inflated without a parent and shared by init and validateInput, which both look up the edit
     * text and error label through it.
     */
    val view: View = activity.layoutInflater.inflate(R.layout.dialog_add_favorite, null)

    init {
        view.run {
            // Every text change undoes what a failed validateInput set: the error label is hidden
            // and the normal background is restored.
            bindTextChanges(R.id.add_favorite_edittext) {
                view.apply {
                    findViewById<TextView>(R.id.add_favorite_error_message).hide()
                    findViewById<CustomFontEditText>(R.id.add_favorite_edittext).setBackgroundResource(R.drawable.connect_screen_edittext_shape)
                }
            }
        }

        AlertDialog.Builder(activity, R.style.MyDialogStyle)
            .setPositiveButton(R.string.grv_ok, null)
            .setNegativeButton(R.string.grv_cancel, null)
            .setOnCancelListener(onCancel(callback))
            .create()
            .apply {
                setView(view)
                with(this.window!!) {
                    // Keeps the soft keyboard shown whenever the dialog window is visible.
                    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                }
                // An outside tap cancels the dialog, so onCancel reports "" to the callback.
                setCanceledOnTouchOutside(true)
            }
            .also { dialog ->
                dialog.show()
                // The field is looked up through the dialog, and focus is requested only once the
                // dialog is showing.
                dialog.findViewById<CustomFontEditText>(R.id.add_favorite_edittext)!!.run { requestFocus() }
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(onConfirmClicked(dialog, this@AddFavoriteDialog, callback))
            }
    }

    private companion object {

        const val KEY_CODE_VALIDATION_REGEX = "galrinex.prefs.code_validation_regex"
        const val DEFAULT_CODE_VALIDATION_REGEX = "^[a-zA-Z0-9]+\$"

        /**
         * Takes the dialog, its owner and the callback, and returns the OK click handler.
         */
        val onConfirmClicked: (AlertDialog, AddFavoriteDialog, (String) -> Unit) -> (View) -> Unit = { dialog, owner, callback ->
            { _: View ->
                val text = dialog.findViewById<CustomFontEditText>(R.id.add_favorite_edittext)!!
                val data = text.trimmedText
                // Empty input also passes, so confirming a blank field sends "" just as cancelling
                // does.
                if (owner.validateInput()) {
                    callback.invoke(data)
                    dialog.dismiss()
                }
            }
        }

        val onCancel: ((String) -> Unit) -> (DialogInterface) -> Unit = { callback ->
            {
                callback.invoke("")
            }
        }
    }

    private fun validateInput(): Boolean {
        // Falls back to a pattern of one or more ASCII letters or digits when no pattern is
        // stored.
        val regex = activity.getPreferences().getStringOrDefault(KEY_CODE_VALIDATION_REGEX, DEFAULT_CODE_VALIDATION_REGEX)
        // The text is trimmed, as the confirmed value is, and a leading "@" is dropped before
        // matching, so "@abc " is checked as "abc".
        val text = "${view.findViewById<CustomFontEditText>(R.id.add_favorite_edittext).text}".trim().removePrefix("@")
        // matches() needs the whole string to fit, so "ab-c" fails the default pattern and the
        // error styling is applied.
        val isValid = text.matches(regex.toRegex()) || text.isEmpty()
        view.findViewById<TextView>(R.id.add_favorite_error_message).setVisibleIf(!isValid)
        view.findViewById<CustomFontEditText>(R.id.add_favorite_edittext).setBackgroundResource(
            if (isValid) R.drawable.connect_screen_edittext_shape
            else R.drawable.connect_screen_edittext_shape_error)
        return isValid
    }
}
