/*
 * Carries a recording focus request; type defaults to FOCUSING but may be overridden.
 */
package com.galrinex.sdk.model.request

import com.galrinex.sdk.model.FOCUSING

data class RecordingFocusMessage(
    val id: String,
    val call_id: Int,
    val type: String = FOCUSING
)
