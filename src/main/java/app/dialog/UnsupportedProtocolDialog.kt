/*
 * Shows a protocol-version warning as soon as the class is constructed. The callback receives true
 * when the user picks Update and false when they pick OK.
 */
package app.dialog

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.galrinex.galrinex_android.R

class UnsupportedProtocolDialog(context: Context, callback: (Boolean) -> Unit) {

    init {
        // No cancel listener is set, so dismissing the dialog with back or an outside tap never
        // calls the callback.
        AlertDialog.Builder(context, R.style.GrvMaterialAppCompatDialog)
            .setTitle(R.string.unsupported_protocol_version)
            .setMessage(R.string.unsupported_protocol_version_description)
            .setNegativeButton(R.string.grv_ok, onNegativeClicked(callback))
            .setPositiveButton(R.string.grv_update, onPositiveClicked(callback))
            .show()
    }

    private companion object {

        /**
         * Ignores the dialog and button index and reports only the choice.
         */
        val onNegativeClicked: ((Boolean) -> Unit) -> ((DialogInterface, Int) -> Unit) = { callback ->
            { dialog: DialogInterface, which: Int ->
                callback(false)
            }
        }

        val onPositiveClicked: ((Boolean) -> Unit) -> ((DialogInterface, Int) -> Unit) = { callback ->
            { dialog: DialogInterface, which: Int ->
                callback(true)
            }
        }
    }
}
