package app.random

internal abstract class JavaRandomBase : RandomBase() {

    override fun nextBits(bitCount: Int): Int = takeUpperBits(javaRandom().nextInt(), bitCount)

    override fun nextInt() = javaRandom().nextInt()

    /**
     * Called on every draw, so subclasses decide which generator is used each time.
     */
    abstract fun javaRandom(): java.util.Random
}
