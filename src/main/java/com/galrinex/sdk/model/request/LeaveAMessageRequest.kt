/*
 * Leaves a message for a contact; from pairs an empty string with that contact.
 */
package com.galrinex.sdk.model.request

import com.galrinex.sdk.model.From

data class LeaveAMessageRequest(val token: String, val contact: String, val message: String) {
    val from = From("", contact)

}
