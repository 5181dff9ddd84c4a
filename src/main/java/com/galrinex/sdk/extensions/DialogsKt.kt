/*
 * Shows a one-button alert dialog in the SDK's dialog style, whose positive button runs the
 * caller's action and then dismisses the dialog.
 */
package com.galrinex.sdk.extensions

import android.content.Context
import android.content.DialogInterface

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

import com.galrinex.sdk.R

/**
 * Title, message and button text are string resource ids, and the button text defaults to the
 * SDK's OK string.
 */
fun Context.showAlertDialogSimple(
        @StringRes title: Int,
        @StringRes message: Int,
        @StringRes positiveText: Int = R.string.grv_ok,
        positiveAction: () -> Unit) {
    AlertDialog.Builder(this, R.style.GrvMaterialAppCompatDialog)
            .setTitle(title).setMessage(message)
            .setPositiveButton(positiveText) { di: DialogInterface, _: Int ->
                positiveAction()
                di.dismiss()
            }.show()
}
