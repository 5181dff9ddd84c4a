package app.random

import kotlin.random.Random

/**
 * Random strings over ASCII letters and digits, such as Hawk nonces.
 */
object RandomStrings {
    private const val CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"

    @JvmStatic
    fun randomString(length: Int): String =
        String(CharArray(length) { CHARS[Random.nextInt(0, CHARS.length)] })
}
