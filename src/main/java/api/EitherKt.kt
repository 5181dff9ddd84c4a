package api

/**
 * The receiver is widened to Any? before wrapping, so the result keeps no narrower type.
 */
fun Any?.toEither(): j8.a_2<Any?> = wrapTyped(this)

private fun <A> wrapTyped(value: A): j8.a_2<A> = j8.a_2.O(value)
