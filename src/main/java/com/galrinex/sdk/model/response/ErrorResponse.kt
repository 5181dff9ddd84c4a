/*
 * Wraps an error code string and exposes one Boolean getter per known code. Each getter compares
 * code with exact, case-sensitive equality against one private constant declared below. Because
 * all eight constants differ, at most one getter is true: "not_pro" sets only isNotPro, while
 * "Not_Pro" or any unknown code leaves every getter false.
 */
package com.galrinex.sdk.model.response

data class ErrorResponse(val code: String) {
    val isOverQuota
        get() = code == CODE_OVER_QUOTA

    val isInvalidCredentials
        get() = code == CODE_INVALID_CREDENTIALS

    val isInternalError
        get() = code == CODE_INTERNAL_ERROR

    val isNotPro
        get() = code == CODE_NOT_PRO

    val isAlreadyRecording
        get() = code == CODE_ALREADY_RECORDING

    val isNotRecording
        get() = code == CODE_NOT_RECORDING

    val isNotInCall
        get() = code == CODE_NOT_IN_CALL

    val isRepeatJoinAttempted
        get() = code == CODE_REPEAT_JOIN_ATTEMPTED

}

/**
 * These constants are private to this file, so callers test codes through the getters above
 * instead of comparing strings themselves.
 */
private const val CODE_OVER_QUOTA = "over_quota"
private const val CODE_INTERNAL_ERROR = "internal_error"
private const val CODE_NOT_PRO = "not_pro"
private const val CODE_INVALID_CREDENTIALS = "invalid_credentials"
private const val CODE_ALREADY_RECORDING = "already_recording"
private const val CODE_NOT_RECORDING = "not_recording"
private const val CODE_NOT_IN_CALL = "not_in_call"
private const val CODE_REPEAT_JOIN_ATTEMPTED = "repeat_join_attempted"
