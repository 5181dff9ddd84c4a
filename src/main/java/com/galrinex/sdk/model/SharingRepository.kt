package com.galrinex.sdk.model

import com.galrinex.sdk.model.connection.CallConnectionParameters
import v7.e_2

/**
 * Call parameters, ICE connection state and screen-sharing visibility, exposed through the observe
 * properties.
 */
interface SharingRepository {

    val observeCallParams: e_2<CallConnectionParameters>
    val observeIceConnected: e_2<Boolean>
    val observeSharingScreenInFront: e_2<Boolean>

    fun initCallParams(params: CallConnectionParameters)
    fun notifyIceConnected(connected: Boolean)
    fun notifySharingInFront(inFront: Boolean)
}
