/*
 * Shows confirmation dialogs in the app's dialog style that run the caller's action when the
 * positive button is tapped. The two-button form's cancel button just closes the dialog. The
 * titled form has only the positive button, which defaults to the OK string.
 */
package app.deeplink

import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.galrinex.galrinex_android.R

fun Context.showConfirmDialog(@StringRes questionId: Int, @StringRes doneId: Int, @StringRes cancelId: Int, positiveAction: ()->Unit) {
    AlertDialog.Builder(this, R.style.GrvMaterialAppCompatDialog)
            .setMessage(questionId)
            .setPositiveButton(doneId) { dialog: DialogInterface, which: Int ->
                positiveAction.invoke()
                // The action runs before the dismiss, so the dialog is still showing while it
                // runs.
                dialog.dismiss()
            }
            .setNegativeButton(cancelId, null)
            .show()
}

fun Context.showConfirmDialogWithTitle(@StringRes headerId: Int,
                                       @StringRes questionId: Int,
                                       @StringRes doneId: Int = R.string.grv_ok,
                                       positiveAction: ()->Unit) {
    AlertDialog.Builder(this, R.style.GrvMaterialAppCompatDialog)
            .setTitle(headerId)
            .setMessage(questionId)
            .setPositiveButton(doneId) { dialog: DialogInterface, which: Int ->
                positiveAction.invoke()
                dialog.dismiss()
            }
            .show()
}
