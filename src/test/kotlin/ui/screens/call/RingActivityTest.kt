/*
 * Robolectric test of RingActivity, the incoming-call screen. It receives an IncomingRing
 * serialized to JSON in the galrinex.INCOMING_RING extra. TestDevice prepares the device before
 * each test and logs the process-wide socket client out after it. The test checks the label and
 * the caller shown, and that the screen finishes when the call ends or when it is launched with
 * the DECLINE flag.
 */
package ui.screens.call

import android.content.Intent
import android.widget.TextView
import com.galrinex.galrinex_android.R
import com.google.gson.Gson
import model.IncomingRing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ui.TestDevice

@RunWith(RobolectricTestRunner::class)
class RingActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun device() = TestDevice.prepare()

    @After
    fun leave() = TestDevice.leave()

    /**
     * Each extra name passed in is added as a boolean true, so ring("galrinex.DECLINE") builds a
     * declining intent.
     */
    private fun ring(vararg extras: String) = Intent(app, RingActivity::class.java)
        .putExtra("galrinex.INCOMING_RING", Gson().toJson(IncomingRing(code = "room1", directCode = "ann", ownHandle = "me")))
        .apply { extras.forEach { putExtra(it, true) } }

    @Test
    fun showsWhoCallsAndClosesWhenTheRingEndsOrIsDeclined() {
        val screen = Robolectric.buildActivity(RingActivity::class.java, ring()).setup().get()
        // Because directCode is set, the label is expected to be the direct-call string, and the
        // caller is shown as "@" plus directCode, "ann" giving "@ann".
        assertEquals(app.getString(R.string.ring_screen_incoming_call_from_direct), screen.findViewById<TextView>(R.id.ring_label).text.toString())
        assertEquals("@ann", screen.findViewById<TextView>(R.id.ring_caller).text.toString())
        screen.onCallEnded("ended")
        assertTrue(screen.isFinishing)

        val declined = Robolectric.buildActivity(RingActivity::class.java, ring("galrinex.DECLINE")).setup().get()
        assertTrue(declined.isFinishing)
    }
}
