/*
 * Builds a main-thread dispatcher once, from an asynchronous main-looper Handler.
 * createMainHandler uses the public async factory on API 28+ and a hidden constructor on 16–27,
 * and otherwise returns a plain Handler.
 */
package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

internal object MainDispatcherHolder {
    /**
     * Becomes null if anything thrown during creation, including reflection failures from the API
     * 28+ path, reaches this catch.
     */
    val mainDispatcher: HandlerDispatcher? = try {
        HandlerContext(createMainHandler(Looper.getMainLooper(), true))
    } catch (e: Throwable) {
        null
    }

    @Volatile
    private var choreographer: Choreographer? = null

    @Suppress("DEPRECATION")
    fun createMainHandler(looper: Looper, async: Boolean): Handler {
        if (async && Build.VERSION.SDK_INT >= 16) {
            if (Build.VERSION.SDK_INT >= 28) {
                val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                return method.invoke(null, looper) as Handler
            }

            try {
                val constructor = Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
                // A missing constructor falls through to the ordinary synchronous Handler below.
                return constructor.newInstance(looper, null, true)
            } catch (ignored: NoSuchMethodException) {
            }
        }

        return Handler(looper)
    }
}
