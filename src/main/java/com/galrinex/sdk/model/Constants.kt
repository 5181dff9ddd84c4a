/*
 * Holds call-wide constants and builds server addresses: HTTP endpoints derive from securityUrl
 * and callUrl, each extended by one addPath segment, and serverUrl puts CURRENT_PROTOCOL_VERSION
 * into the socket path. originUrl gives a bare host with no path.
 */
package com.galrinex.sdk.model

import com.galrinex.sdk.Internals
import com.galrinex.sdk.extensions.toUrl
import com.galrinex.sdk.ui.CallContainerFragment

import okhttp3.HttpUrl

const val CAPTURE_TO_TEXTURE = false
const val USE_CAMERA_2 = false

/**
 * Intent extra keys, each prefixed with "galrinex.".
 */
const val GRV_EXTRA_IS_GALRINEX_APP = "galrinex.IS_GALRINEX_APP"
const val GRV_EXTRA_APP_VERSION = "galrinex.APP_VERSION"
const val GRV_EXTRA_CLIENT_ID = "galrinex.CLIENT_ID"
const val GRV_EXTRA_VIDEO_CALL = "galrinex.VIDEO_CALL"
const val GRV_IS_SECURE_CALL_SCREEN = "galrinex.SECURE_CALL_SCREEN"
const val GRV_FULL_SCREEN = "galrinex.FULL_SCREEN"

/**
 * Mode strings: FOCUSING and TILED are what the call screen passes as the recording origin, and
 * SENDER has the same text as the "sender" key it uses for the local stream.
 */
const val FOLLOW = "follow"
const val TILED = "tiled"
const val FOCUSING = "focusing"
const val SENDER = "sender"

/**
 * Appended to the socket path by serverUrl.
 */
const val CURRENT_PROTOCOL_VERSION = "1.10"

const val AUDIO = 1
const val CAMERA = 2

/**
 * The debug build flag switches every host between the dev and production servers. The system
 * properties galrinex.server.http and galrinex.server.ws, when set, name the server instead.
 */
fun securityUrl(): String {
  // A set property returns its value followed by /api/security, and the debug flag is not
  // consulted.
  System.getProperty("galrinex.server.http")?.let { return "$it/api/security" }
  return if (Internals.isDebug) {
    "https://api-dev.callservice.example/api/security"
  } else {
    "https://api.callservice.example/api/security"
  }
}

fun callUrl(): String {
  System.getProperty("galrinex.server.http")?.let { return "$it/api/call" }
  return if (Internals.isDebug) {
    "https://api-dev.callservice.example/api/call"
  } else {
    "https://api.callservice.example/api/call"
  }
}

fun originUrl(): String {
  // Unlike the others, the property value is returned with no path added.
  System.getProperty("galrinex.server.http")?.let { return it }
  return if (Internals.isDebug) {
    "https://local.callservice.example"
  } else {
    "https://sig.callservice.example"
  }
}

fun leaveAMessageUrl(): HttpUrl {
  // callUrl plus the single segment unavailabilityMessenger.
  return addPath(callUrl().toUrl(), "unavailabilityMessenger")
}

fun accountUrl(): HttpUrl {
  return addPath(securityUrl().toUrl(), "accounts")
}

fun userUrl(): HttpUrl {
  return addPath(securityUrl().toUrl(), "users")
}

fun usersMeUrl(): HttpUrl {
  // userUrl plus the literal segment "_me_".
  return addPath(userUrl(), "_me_")
}

fun serverUrl(): String {
  // The property value followed by /callservice/ and the protocol version.
  System.getProperty("galrinex.server.ws")?.let { return "$it/callservice/$CURRENT_PROTOCOL_VERSION" }
  return if (Internals.isDebug) {
    "wss://sig-dev.callservice.example/callservice/$CURRENT_PROTOCOL_VERSION"
  } else {
    "wss://sig.callservice.example/callservice/$CURRENT_PROTOCOL_VERSION"
  }
}

fun defaultBackroundUrl(): String {
  // Disable default background for plain SDK.
  if (!CallContainerFragment.isGalrinexApp) {
    // setupCalleeBackground skips an empty URL, so no default background loads.
    return ""
  }
  System.getProperty("galrinex.server.http")?.let { return "$it/api/default-background" }

  return if (Internals.isDebug) {
    "https://api-dev.callservice.example/api/default-background"
  } else {
    "https://api.callservice.example/api/default-background"
  }
}

/**
 * addPathSegment percent-encodes the segment, so a slash inside it does not add another level;
 * each call adds exactly one segment.
 */
fun addPath(base: HttpUrl, segment: String): HttpUrl {
  return base
      .newBuilder()
      .addPathSegment(segment)
      .build()
}
