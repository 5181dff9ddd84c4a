package api

import rx.subjects.BehaviorSubject

/**
 * The receiver is widened to Any? before wrapping, so the result keeps no narrower type.
 */
fun Any?.toBehaviorSubject(): BehaviorSubject<Any?> = wrapTyped(this)

private fun <A> wrapTyped(value: A): BehaviorSubject<A> = BehaviorSubject.create(value)

/**
 * A Left passes through unchanged; a Right's value goes to f.
 */
fun <L, R, T> Either<L, R>.flatMap(f: (R) -> Either<L, T>): Either<L, T> =
    when (this) {
        is Either.Left -> this
        is Either.Right -> f(value)
    }
