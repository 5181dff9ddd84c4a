/*
 * Shows an alert telling the user the signaling protocol version is outdated, and reports the
 * user's choice to a callback as one of the three integer codes declared here.
 */
package com.galrinex.sdk.dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.galrinex.sdk.R

const val OUTDATED_PROTOCOL_VERSION_DIALOG_CANCEL = 1
const val OUTDATED_PROTOCOL_VERSION_DIALOG_IGNORE = 2
const val OUTDATED_PROTOCOL_VERSION_DIALOG_UPDATE = 3

class OutdatedProtocolVersionDialog(context: Context, callback: (Int) -> Unit) {
    /**
     * The dialog is built and shown in the constructor, so creating the object displays it.
     * Cancelling, including a touch outside, reports CANCEL, the negative button reports IGNORE,
     * and the positive button reports UPDATE.
     */
    init {
        val builder = AlertDialog.Builder(context, R.style.GrvMaterialAppCompatDialog)
        builder.setTitle(R.string.grv_please_update)
            .setMessage(R.string.grv_outdated_protocol_version_description)
            .setOnCancelListener { callback(OUTDATED_PROTOCOL_VERSION_DIALOG_CANCEL) }
            .setNegativeButton(R.string.grv_ignore) { _, _ -> callback(OUTDATED_PROTOCOL_VERSION_DIALOG_IGNORE) }
            .setPositiveButton(R.string.grv_update) { _, _ -> callback(OUTDATED_PROTOCOL_VERSION_DIALOG_UPDATE) }
            .show()
            .setCanceledOnTouchOutside(true)
    }
}
