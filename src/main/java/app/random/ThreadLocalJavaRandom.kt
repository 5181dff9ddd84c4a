/*
 * Supplies JavaRandomBase with the java.util.Random held in implStorage, cast on every call.
 */
package app.random

internal class ThreadLocalJavaRandom : JavaRandomBase() {

    private val implStorage = RandomThreadLocal()

    override fun javaRandom() = implStorage.get() as java.util.Random
}
