package logging

import timber.log.Timber

/**
 * Log lines of the call SDK go to the Timber trees the app has planted.
 */
object Logger {
    fun log(message: String) = Timber.d(message)
}

object LogReporter {
    fun debug(message: String) = Timber.d(message)

    fun error(message: String) = Timber.e(message)
}

fun logException(e: Throwable) = Timber.e(e)
