/*
 * Turns the abstract draws of RandomBase into calls on whatever java.util.Random a subclass
 * supplies.
 */
package app.random

internal abstract class JavaRandomBase : RandomBase() {

    override fun nextIntUntil(until: Int): Int = mod(javaRandom().nextInt(), until)

    override fun nextInt2() = javaRandom().nextInt()

    abstract fun javaRandom(): java.util.Random
}
