/*
 * Defines the string tags placed in the type field of signalling messages. Several request classes
 * in this package fix their type to one of these, for example StartRecordingMessage to
 * SIG_START_RECORDING and ToggleMutedMessage to SIG_SET_MUTE_STATE.
 */
package com.galrinex.sdk.model.request

const val SIG_LOGIN = "login"
const val SIG_API_AUTH_REQUEST = "api_auth_request"
const val SIG_API_AUTH = "api_auth"
const val SIG_LOGOUT = "logout"
const val SIG_JOIN = "join"
const val SIG_DECLINE = "decline"
const val SIG_HANGUP = "hangup"
const val SIG_PING = "ping"
const val SIG_NEW_DESCRIPTION = "new_description"
const val SIG_NEW_ICE_CANDIDATE = "new_ice_candidate"
const val SIG_RESTART = "restart"
const val SIG_RESTART_READY = "restart_ready"
const val SIG_SET_MUTE_STATE = "set_mute_state"
/**
 * This value uses hyphens, not underscores, so it must be matched exactly as written.
 */
const val SIG_SET_VIDEO_FITTING_MODE = "set-video-fitting-mode"
const val SIG_LOCK_ROOM = "lock_room"
const val SIG_UNLOCK_ROOM = "unlock_room"
const val SIG_FOCUS = "focus"
const val SIG_RECONNECT = "reconnect"
const val SIG_GET_STATUS = "get_status"
const val SIG_START_RECORDING = "start_recording"
const val SIG_STOP_RECORDING = "stop_recording"
const val SIG_REPORT_CALL = "report_call"
const val JOIN_FIRST_FROM_QUEUE = "join_first_from_queue"
const val SIG_MESSAGE = "message"
