/*
 * Holds either a failure (Left) or a result (Right). Because the class is sealed, a when over it
 * needs no else branch. Equality takes both the concrete class and the wrapped value into account.
 */
package api

/**
 * used to represent a value of two possible types.
 *
 * an instance of [Either]
 * is either an instance of [Left] or [Right].
 */
sealed class Either<out L, out R> {
    class Left<out L>(val value: L) : Either<L, Nothing>() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // The class check means Left(1) never equals Right(1), even though both wrap the same
            // value.
            if (javaClass != other?.javaClass) return false

            other as Left<*>

            if (value != other.value) return false

            return true
        }

        override fun hashCode(): Int {
            // A null value hashes to 0.
            return value?.hashCode() ?: 0
        }

        override fun toString(): String = "left: $value"
    }

    class Right<out R>(val value: R) : Either<Nothing, R>() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Right<*>

            if (value != other.value) return false

            return true
        }

        override fun hashCode(): Int {
            return value?.hashCode() ?: 0
        }

        override fun toString(): String =  "right: $value"
    }
}
