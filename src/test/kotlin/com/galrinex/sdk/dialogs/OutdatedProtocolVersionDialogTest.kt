/*
 * Opens OutdatedProtocolVersionDialog three times on a Robolectric activity and leaves it by the
 * positive button, the negative button and cancel. The callback is expected to get UPDATE, IGNORE
 * and CANCEL in that order. Building the dialog must show it, since the test finds it as
 * ShadowDialog's latest dialog.
 */
package com.galrinex.sdk.dialogs

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OutdatedProtocolVersionDialogTest {

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun eachWayOutReportsItsChoice() {
        val choices = ArrayList<Int>()
        for (leave in listOf<(AlertDialog) -> Unit>(
            { it.getButton(DialogInterface.BUTTON_POSITIVE).performClick() },
            { it.getButton(DialogInterface.BUTTON_NEGATIVE).performClick() },
            { it.cancel() })) {
            OutdatedProtocolVersionDialog(activity) { choices.add(it) }
            leave(ShadowDialog.getLatestDialog() as AlertDialog)
            // Runs work posted to the main looper, so each choice is reported before the next
            // dialog opens.
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertEquals(listOf(OUTDATED_PROTOCOL_VERSION_DIALOG_UPDATE, OUTDATED_PROTOCOL_VERSION_DIALOG_IGNORE,
            OUTDATED_PROTOCOL_VERSION_DIALOG_CANCEL), choices)
    }
}
