/*
 * Asks to lock a room and carries only its fixed type.
 */
package com.galrinex.sdk.model.request

@Deprecated("")
class LockRoomMessage() {
    val type = "lock_room"
}
