/*
 * Streams a view exposes for detach, gone and visible events.
 */
package com.galrinex.sdk.ui

import rx.Observable

interface RxView {
    val detached: Observable<Unit>
    val gone: Observable<Unit>
    val visible: Observable<Unit>
}
