package com.galrinex.sdk.utils

import j8.b_2
import v7.e_2

object EventBus {
    /**
     * One process-wide publisher carries events of every type.
     */
    private val publisher = b_2.N<Any>()

    fun publish(event: Any) {
        publisher.onNext(event)
    }

    fun <T> listen(eventType: Class<T>): e_2<T> =
            publisher.u(eventType)
}
