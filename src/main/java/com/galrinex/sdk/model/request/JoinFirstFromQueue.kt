/*
 * Asks to join the first entry in the queue for call_id.
 */
package com.galrinex.sdk.model.request

//{"type":"join_first_from_queue","call_id":23178766}
class JoinFirstFromQueue(val call_id: Int) {
    val type = "join_first_from_queue"
}
