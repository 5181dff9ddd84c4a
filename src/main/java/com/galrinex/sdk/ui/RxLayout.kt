/*
 * A FrameLayout base that turns window detach and visibility changes into Unit event streams and
 * offers bind, which runs an action on the main thread for each item of a stream until the view
 * detaches. Subclasses call bind from their setup code, and the invoke operators below let these
 * subjects be fired like functions.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.logError
import rx.Observable
import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject

open class RxLayout
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet
    ) : FrameLayout(context, attrs), RxView {

    override val detached = PublishSubject.create<Unit>()
    override val gone = PublishSubject.create<Unit>()
    override val visible = PublishSubject.create<Unit>()

    // Subscribes on the io scheduler and delivers on the main thread; errors are logged rather
    // than thrown, and the stream completes on detach.
    fun <T> RxView.bind(source: Observable<T>, action: (T) -> Unit): Subscription {
        return source.takeUntil(detached)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                action(it)
            }, {
                logError("Rx bind error $it")
                logCs(it)
            })
    }

    // Infix form of bind for the view's own streams: source bind { ... }
    infix fun <T> Observable<T>.bind(action: (T) -> Unit) = this@RxLayout.bind(this, action)

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        detached.invoke()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        // INVISIBLE and any other value also count as gone.
        when (visibility) {
            View.GONE -> gone.invoke()
            View.VISIBLE -> visible.invoke()
            else -> gone.invoke()
        }
    }


}

fun <T> event(): PublishSubject<T> = PublishSubject.create()

// Lets an observer be fed like a function call: subject(value) / subject()
operator fun <T> Observer<T>.invoke(o: T) = onNext(o)

operator fun Observer<Unit>.invoke() = onNext(Unit)
