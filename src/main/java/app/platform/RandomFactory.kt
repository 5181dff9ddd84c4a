package app.platform

import app.random.RandomBase
import exceptions.ThrowableSuppressor

internal object RandomFactory {
    /**
     * The generator RandomBase.Default hands every call to.
     */
    fun createDefault(): RandomBase = ThrowableSuppressor().createStrategy()
}
