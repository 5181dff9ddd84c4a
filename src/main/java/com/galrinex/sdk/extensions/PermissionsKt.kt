/*
 * Reports whether the app holds the record-audio, camera or vibrate permission, each checked
 * through ContextCompat against PERMISSION_GRANTED.
 */
package com.galrinex.sdk.extensions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

fun Context.hasAudioPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

fun Context.hasCameraPermission() =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/**
 * VIBRATE is a normal permission, so this is true whenever the manifest declares it.
 */
fun Context.hasVibratePermission() =
    ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED
