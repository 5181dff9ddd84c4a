/*
 * Records exception as a suppressed throwable on cause through the JDK's addSuppressed.
 */
package exceptions

import app.platform.SuppressionHelper

open class ThrowableSuppressor: SuppressionHelper() {

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
