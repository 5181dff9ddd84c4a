/*
 * Exposes call parameters, ICE connection state and whether screen sharing is in front as Rx
 * observables, alongside methods to push new values.
 */
package com.galrinex.sdk.model

import com.galrinex.sdk.model.connection.CallConnectionParameters
import rx.Observable

interface SharingRepository {

    val observeCallParams: Observable<CallConnectionParameters>
    val observeIceConnected: Observable<Boolean>
    val observeSharingScreenInFront: Observable<Boolean>

    fun initCallParams(params: CallConnectionParameters)
    fun notifyIceConnected(connected: Boolean)
    fun notifySharingInFront(inFront: Boolean)
}
