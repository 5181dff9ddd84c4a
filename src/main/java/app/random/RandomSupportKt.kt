package app.random

/**
 * Throws IllegalArgumentException unless from < until.
 */
internal fun checkRange(from: Int, until: Int) =
    require(until > from) { "Random range is empty: [$from, $until)." }

/**
 * Index of the highest set bit, so log2(8) = 3.
 */
internal fun log2(value: Int): Int = 31 - Integer.numberOfLeadingZeros(value)

/**
 * Keeps the top bitCount bits of value as a non-negative number, and 0 for a bitCount of 0.
 */
internal fun takeUpperBits(value: Int, bitCount: Int): Int = value.ushr(32 - bitCount) and (-bitCount).shr(31)

/**
 * One java.util.Random per thread.
 */
internal class RandomThreadLocal : ThreadLocal<java.util.Random>() {
    override fun initialValue() = java.util.Random()
}
