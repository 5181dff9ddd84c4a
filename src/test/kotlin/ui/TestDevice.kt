package ui

import android.content.pm.Signature
import com.galrinex.sdk.api.signaling.GalrinexClientImpl
import com.galrinex.sdk.api.signaling.RecordingSignalingEvents
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * What a phone gives the installed app and the screen tests need too: a signing certificate on
 * the package (a test one, not the official one) and a server, the stand-in on 127.0.0.1, named to
 * the app through the system properties it reads.
 */
object TestDevice {
    private val server by lazy { StubServer.start(0, 0) }

    fun prepare() {
        System.setProperty("galrinex.server.http", "http://127.0.0.1:${server.httpPort()}")
        System.setProperty("galrinex.server.ws", "ws://127.0.0.1:${server.wsPort()}")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature("00ff"))
    }

    /** The app's socket client is process-wide: log it out, so the next test starts without it. */
    fun leave() {
        GalrinexClientImpl.persistentClient(RecordingSignalingEvents(), RuntimeEnvironment.getApplication()).sendSocketLogout("")
    }
}
