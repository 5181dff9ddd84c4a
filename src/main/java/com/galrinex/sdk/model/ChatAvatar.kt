/*
 * Pairs a chat avatar drawable with a flag telling whether it is an image.
 */
package com.galrinex.sdk.model

import android.graphics.drawable.Drawable

data class ChatAvatar(val drawable: Drawable, val isImage: Boolean)
