package com.galrinex.sdk.api.peerConnection

/**
 * The channel name that PeerConnectionController treats specially: it skips onAddTrack and
 * triggers removeTrackCallback.
 */
const val TEST: String = "test"
