/*
 * Draws random ints in a half-open range [from, until) using two primitives that subclasses
 * supply. Power-of-two range sizes take a shortcut through nextIntUntil. Other positive sizes use
 * rejection sampling on nextInt2, and sizes that overflow fall back to redrawing. The companion
 * object passes every call to one instance made by RandomFactory.
 */
package app.random

import app.platform.RandomFactory
import java.io.Serializable

internal abstract class RandomBase {

    open fun nextIntRange(from: Int, until: Int): Int {
        checkRange(from, until)
        val n = until - from
        if (n > 0 || n == Int.MIN_VALUE) {
            // (-n and n) == n holds only when n has a single bit set, for example n = 8.
            if ((-n and n) == n) {
                return nextIntUntil(until = log2(n)) + from
            }
            while (true) {
                val bits = nextInt2() ushr 1
                val v = bits % n
                // This rejects the last, partial block of values so each result is equally likely.
                // For example, with n = 3 and bits = 2147483647, v = 1, and bits - 1 + 2 overflows
                // to a negative number, so that draw is retried.
                if (bits - v + (n - 1) >= 0) {
                    return v + from
                }
            }
        }

        // range size overflowed: draw until a value falls inside the range
        while (true) {
            val random = nextInt2()
            if (random in from..(until - 1)) {
                return random
            }
        }
    }

    abstract fun nextIntUntil(until: Int): Int

    abstract fun nextInt2(): Int

    companion object Default : RandomBase(), Serializable {

        private val defaultImpl: RandomBase = RandomFactory.createDefault()

        override fun nextIntUntil(until: Int) =
            defaultImpl.nextIntUntil(until)

        override fun nextInt2() = defaultImpl.nextInt2()

        override fun nextIntRange(from: Int, until: Int) =
            defaultImpl.nextIntRange(from, until)
    }
}
