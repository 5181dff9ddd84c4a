/*
 * Actions a user can take during a call: toggles for video, audio, camera, recording and room
 * lock, signing a token, and ending the call.
 */
package com.galrinex.sdk.interfaces

// User actions during a call.
interface CallActions {

    fun tokenSigned(token: String)

    fun toggleVideo(on: Boolean)

    fun toggleAudio(on: Boolean)

    fun switchCamera(on: Boolean)

    fun toggleRecording(accept: Boolean)

    fun toggleRecording(accept: Boolean, mode: Int)

    fun toggleRoomLock(enable: Boolean)

    fun endCall()
}
