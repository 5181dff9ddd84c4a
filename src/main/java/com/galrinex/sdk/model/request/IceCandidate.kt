/*
 * ICE candidate fields that are all nullable and null by default, so a partial candidate can be
 * built.
 */
package com.galrinex.sdk.model.request

class IceCandidate(val sdpMid: String? = null, val sdpMLineIndex: Int? = null, val candidate: String? = null, val completed: Boolean? = null)
