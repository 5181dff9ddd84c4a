/*
 * Records media direction flags and video codec names; the three flags stay mutable after
 * construction.
 */
package com.galrinex.sdk.model.connection

import java.util.ArrayList

data class ParsedSessionDescription(
    var video: Boolean,
    var send: Boolean,
    var receive: Boolean,
    val videoCodecs: ArrayList<String>
)
