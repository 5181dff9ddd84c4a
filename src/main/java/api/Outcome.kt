/*
 * Describes UI states: three singletons and a Failure carrying data and error, where only error is
 * readable from outside.
 */
package api

sealed class Outcome<out T, out E> {
    object Idle : Outcome<Nothing, Nothing>()
    object Loading : Outcome<Nothing, Nothing>()
    object Empty : Outcome<Nothing, Nothing>()
    class Failure<out T, out E>(private val data: T, val error: E) : Outcome<T, E>()
}
