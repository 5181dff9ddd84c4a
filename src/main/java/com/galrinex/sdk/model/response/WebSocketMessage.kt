/*
 * A plain holder for the fields of one WebSocket message, with no methods of its own. Only
 * channel, from, time and partyOrder are var, so they are the only fields that can change after
 * construction.
 */
package com.galrinex.sdk.model.response

import com.galrinex.sdk.model.request.IceCandidate
import com.galrinex.sdk.model.request.SessionDescriptionRequest

/**
 * This is not a data class, so equals compares identity and toString prints no fields. Properties
 * such as candidate, sdp, message and partyOrder have non-null types, so Kotlin callers must
 * supply a value for each of them.
 */
class WebSocketMessage(
    val type: String,
    val ice_servers: List<IceServerResponse>,
    val candidate: IceCandidate,
    val sdp: SessionDescriptionRequest,
    val message: String,
    val code: String,
    val location: String?,
    val referrer: String?,
    val platform: String?,
    val mode: String,
    val unavailabilityMessagingToken: String?,
    val separated: Boolean?,
    var channel: String?,
    val id: String?,
    val recordingIds: Array<String>?,
    val call_id: Int?,
    val error: ErrorResponse?,
    val pro: Boolean?,
    val protocolVersion: String?,
    val state: String?,
    val result: Any?,
    val directCode: String?,
    val muted: Boolean?,
    var from: String?,
    var time: Int?,
    var partyOrder: Int,
    val reason: String,
    val clientId: String?,
    val signature: String?,
    val receiving: Boolean?,
    val ownHandle: String?,
    val order: Int?,
    val length: Int?,
    val accountIdForBranding: String?
)
