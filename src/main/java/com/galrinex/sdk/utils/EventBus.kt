/*
 * Process-wide event hub where listeners receive only published events of their requested type.
 */
package com.galrinex.sdk.utils

import rx.subjects.PublishSubject
import rx.Observable

object EventBus {
    /**
     * A PublishSubject replays nothing, so listeners miss events published before they subscribe.
     */
    private val publisher = PublishSubject.create<Any>()

    fun publish(event: Any) {
        publisher.onNext(event)
    }

    fun <T> listen(eventType: Class<T>): Observable<T> =
            publisher.ofType(eventType)
}
