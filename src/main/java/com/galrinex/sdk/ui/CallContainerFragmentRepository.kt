/*
 * A factory that returns a new CallActivityRepository on each call.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.model.CallActivityRepository

internal object CallContainerFragmentRepository : () -> CallActivityRepository {

    override fun invoke(): CallActivityRepository = CallActivityRepository()

}
