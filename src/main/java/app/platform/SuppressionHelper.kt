package app.platform

import app.random.RandomBase
import app.random.ThreadLocalJavaRandom
import java.lang.reflect.Method

/**
 * Platform helper that reaches the suppressed-exception methods of [Throwable]
 * through reflection, so they are used only where the runtime provides them.
 */
open class SuppressionHelper {
    /** [Throwable.addSuppressed], or nothing when the runtime lacks it. */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // Without a matching method the invoke is skipped and exception is not attached to cause.
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * Initialized on first access, so the reflective lookup runs once.
     */
    private object SuppressedMethods {
        @JvmField
        val addSuppressedMethod: Method?

        @JvmField
        val getSuppressedMethod: Method?

        init {
            val throwableMethods = Throwable::class.java.methods
            addSuppressedMethod = throwableMethods
                .find { it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java }
            getSuppressedMethod = throwableMethods
                .find { it.name == "getSuppressed" }
        }
    }

    /** Returns the default [RandomBase] implementation. */
    internal open fun createStrategy(): RandomBase = ThreadLocalJavaRandom()
}
