package app.hawk.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class HawkAuthorizationTest {

    private val credentials = Credentials.Builder()
        .keyId("dh37fgj492je")
        .key("werxhqb98rpaxn39848xrunpaw3489ruxnpa98w4rxn")
        .algorithm(Credentials.Algorithm.SHA256)
        .build()

    @Test
    fun macMatchesTheHawkSpecificationExample() {
        val mac = HawkSigner.sign(credentials, HawkSigner.HawkMacType.HEADER, 1353832234,
            URI("http://example.com:8000/resource/1?b=1&a=2"), "j4h3g2", "GET", null,
            "some-app-ext-data", null, null)

        assertEquals("6R4rV5iE+NPoym+WwjeHzjAGXUtLNIxmo1vpMofpLAE=", mac)
    }

    @Test
    fun headerCarriesTheSignedServerTimeAndNonce() {
        val hawk = HawkAuthorization.Builder().setCredentials(credentials).build()
        val serverMs = System.currentTimeMillis() - 3_600_000
        hawk.setTimeOffset(serverMs)
        val uri = URI("https://api.example/api/security/signup")

        val header = hawk.createAuthorization(uri, "POST", null, null, null, null)

        val fields = Regex("""(\w+)="([^"]*)"""").findAll(header).associate { it.groupValues[1] to it.groupValues[2] }
        assertTrue(header.startsWith("Hawk id=\"dh37fgj492je\", ts=\""))
        assertEquals(setOf("id", "ts", "nonce", "mac"), fields.keys)
        val ts = fields.getValue("ts").toLong()
        assertTrue(Math.abs(ts - serverMs / 1000) <= 1)
        assertTrue(fields.getValue("nonce").matches(Regex("[A-Za-z0-9]{6}")))
        assertEquals(HawkSigner.sign(credentials, HawkSigner.HawkMacType.HEADER, ts, uri,
            fields.getValue("nonce"), "POST", null, null, null, null), fields.getValue("mac"))
    }
}
