/*
 * Shows a rationale screen before the notification permission prompt and reports back to its
 * caller through the activity result. Allow starts the system request, and its answer, granted or
 * denied, closes the screen with RESULT_OK. Cancel closes it with RESULT_CANCELED.
 */
package com.galrinex.galrinex_android.ui.screens.permission

import android.Manifest.permission.POST_NOTIFICATIONS
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.deeplink.editPreferences
import com.galrinex.galrinex_android.R
import com.galrinex.galrinex_android.R.id as ResourceIds

/**
 * Post notifications permission request
 */

class PostNotificationsRationaleActivity : AppCompatActivity() {

    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_notifications_rationale)

        // Cleared as soon as the screen opens, before any button is pressed, so it ends up false
        // whether the user allows, cancels or just leaves.
        editPreferences("galrinex.prefs.ask_post_notifications_permission" to false)

        // Registered in onCreate because AndroidX result launchers must be registered before the
        // activity reaches STARTED; registering later throws.
        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->

            onPermissionResult(isGranted)
        }

        findViewById<Button>(ResourceIds.allowButton).setOnClickListener { view ->

            onAllowClick(view)
        }
        findViewById<Button>(ResourceIds.cancelButton).setOnClickListener { view ->

            onCancelClick(view)
        }
    }

    private fun onPermissionResult(isGranted: Boolean) {

        // set result RESULT_OK
        // Both granted and denied are treat as positive result.
        setResult(RESULT_OK)

        // close activity
        finish()
    }

    private fun onAllowClick(v: View) {

        // Below API 33 nothing is launched, no result is set and the screen stays open, because
        // POST_NOTIFICATIONS is a runtime permission only from TIRAMISU.
        if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            requestPermissionLauncher.launch(POST_NOTIFICATIONS)
        }
    }

    private fun onCancelClick(v: View) {

        // result RESULT_CANCELED
        setResult(RESULT_CANCELED)

        // close activity
        finish()
    }
}
