/*
 * Reports whether the app holds the microphone, camera or notification-posting runtime permission,
 * each by comparing ContextCompat.checkSelfPermission with PERMISSION_GRANTED.
 */
package app.deeplink

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

fun Context.hasRecordAudioPermission() = ContextCompat.checkSelfPermission(
    this,
    Manifest.permission.RECORD_AUDIO
) == PackageManager.PERMISSION_GRANTED

fun Context.hasCameraPermission() =
    ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED

/**
 * Nothing here requests a permission; on false, asking the user is left to the caller.
 */
fun Context.hasNotificationPermission(): Boolean
        = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
