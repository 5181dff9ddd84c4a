/*
 * These return the subtype widened to Either, with Nothing on the unused side.
 */
package api

fun <T> left(value: T): Either<T, Nothing> = Either.Left(value)
fun <T> right(value: T): Either<Nothing, T> = Either.Right(value)
