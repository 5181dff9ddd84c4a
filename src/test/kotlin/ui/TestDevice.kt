package ui

import android.content.pm.Signature
import com.galrinex.sdk.api.signaling.GalrinexClientImpl
import com.galrinex.sdk.api.signaling.RecordingSignalingEvents
import com.google.gson.JsonParser
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.net.HttpURLConnection
import java.net.URL

/**
 * What a phone gives the installed app and the screen tests need too: a signing certificate on
 * the package (a test one, not the official one) and a server, the stand-in on 127.0.0.1, named to
 * the app through the system properties it reads.
 */
object TestDevice {
    val server by lazy { StubServer.start(0, 0) }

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

    /** A signed-up account's login token. */
    fun signup(name: String): String {
        val c = URL("http://127.0.0.1:${server.httpPort()}/api/security/signup").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Authorization", "Hawk id=\"test\", ts=\"1\", nonce=\"n\", mac=\"m\"")
        c.outputStream.write("""{"username":"$name","email":"$name@example.com","password":"secret1","autologin":true}""".toByteArray())
        return JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject["token"].asString
    }
}
