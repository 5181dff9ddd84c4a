/*
 * Has no state beyond its fixed type, so all instances match in content.
 */
package com.galrinex.sdk.model.request

class UnlockRoomMessage {
    val type = SIG_UNLOCK_ROOM
}
