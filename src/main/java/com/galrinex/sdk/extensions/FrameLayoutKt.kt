/*
 * Accepts only rotations of exactly 0 or 180, so 90 or -180 return false.
 */
package com.galrinex.sdk.extensions

import android.widget.FrameLayout

fun FrameLayout.isRotationOK(rotation: Int) = rotation == 0 || rotation == 180
