package app.deeplink

import android.app.Application
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {

    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun callLinksGiveTheirCodeByFragmentOrPath() {
        assertEquals(Pair(true, "room42"), Uri.parse("https://videocall.example#room42").resolveDeepLink(context))
        assertEquals(Pair(true, "room42"), Uri.parse("https://videocall.example/room42/").resolveDeepLink(context))
        assertEquals(Pair(true, "@anna"), Uri.parse("https://www.shortlink.example/@anna").resolveDeepLink(context))
        assertFalse(Uri.parse("https://videocall.example/embed/room42").resolveDeepLink(context).first)
        assertFalse(Uri.parse("https://videocall.example/no-dash").resolveDeepLink(context).first)
        assertEquals(emptyResult(), Uri.parse("https://videocall.example").resolveDeepLink(context))
    }

    @Test
    fun callLinkHostsMatchWithOrWithoutWww() {
        assertTrue(context.matchesGalrinexLink("https://videocall.example/room42")!!)
        assertTrue(context.matchesGrvLink("http://www.shortlink.example/@anna")!!)
        assertFalse(context.matchesGalrinexLink("https://wwwXvideocall.example/room42")!!)
        assertFalse(context.matchesGrvLink("https://shortlinkXexample/room42")!!)
    }
}
