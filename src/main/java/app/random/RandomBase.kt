package app.random

import app.platform.RandomFactory
import java.io.Serializable

internal abstract class RandomBase {

    open fun nextIntRange(from: Int, until: Int): Int {
        checkRange(from, until)
        val n = until - from
        // A span of exactly 2^31 overflows to Int.MIN_VALUE and is still handled here.
        if (n > 0 || n == Int.MIN_VALUE) {
            if ((-n and n) == n) {
                return nextBits(log2(n)) + from
            }
            while (true) {
                // Shifting right by one gives a non-negative 31-bit value. The check below rejects
                // draws from the last, partial block of n, so every remainder is equally likely.
                val bits = nextInt() ushr 1
                val v = bits % n
                if (bits - v + (n - 1) >= 0) {
                    return v + from
                }
            }
        }

        // range size overflowed: draw until a value falls inside the range
        while (true) {
            val random = nextInt()
            if (random in from..(until - 1)) {
                return random
            }
        }
    }

    abstract fun nextBits(bitCount: Int): Int

    abstract fun nextInt(): Int

    /**
     * Every call is passed on to the instance made once by RandomFactory.
     */
    companion object Default : RandomBase(), Serializable {

        private val defaultImpl: RandomBase = RandomFactory.createDefault()

        override fun nextBits(bitCount: Int) =
            defaultImpl.nextBits(bitCount)

        override fun nextInt() = defaultImpl.nextInt()

        override fun nextIntRange(from: Int, until: Int) =
            defaultImpl.nextIntRange(from, until)
    }
}
