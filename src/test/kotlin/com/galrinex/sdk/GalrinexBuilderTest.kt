package com.galrinex.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.os.Bundle
import com.galrinex.sdk.ui.CallActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GalrinexBuilderTest {

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private val listener = object : Galrinex.EventsListener {
        override fun requestToSignApiAuthToken(token: String) {}
        override fun callEstablished(callId: String) {}
        override fun callEnd(data: Intent, isError: Boolean) {}
        override fun callInit(audioCall: Boolean, callCode: String) {}
        override fun recordingFilename(filename: String) {}
        override fun recordingStateChanged(isRecording: Boolean, isChangedToPaused: Boolean) {}
    }

    @Before
    fun signApp() {
        // A certificate that is not the official app's.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signatures = arrayOf(Signature("00ff"))
    }

    private fun build(code: String, clientId: String = "client-1") =
        Galrinex.Builder(activity).eventsListener(listener).clientId(clientId).callCode(code).videoCall(false).build()

    @Test
    fun aValidCodeStartsTheCallScreenWithItsExtras() {
        assertEquals(Galrinex.GRV_INIT_OK, build(" abc123 "))

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CallActivity::class.java.name, started.component!!.className)
        assertEquals("abc123", started.getStringExtra(Galrinex.GRV_RES_CALL_CODE))
        assertEquals("client-1", started.getStringExtra("galrinex.CLIENT_ID"))
        assertFalse(started.getBooleanExtra("galrinex.VIDEO_CALL", true))
        assertFalse(started.getBooleanExtra("galrinex.IS_GALRINEX_APP", true))
    }

    @Test
    fun userExtrasOverrideBuilderValuesButNotTheCheckedClientIdAndAppFlag() {
        val extras = Bundle().apply {
            putBoolean("galrinex.VIDEO_CALL", true)
            putBoolean("galrinex.IS_GALRINEX_APP", true)
            putString("galrinex.CLIENT_ID", "other")
        }
        Galrinex.Builder(activity).eventsListener(listener).clientId("client-1").callCode("abc123").videoCall(false).otherExtras(extras).build()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(true, started.getBooleanExtra("galrinex.VIDEO_CALL", false))
        assertFalse(started.getBooleanExtra("galrinex.IS_GALRINEX_APP", true))
        assertEquals("client-1", started.getStringExtra("galrinex.CLIENT_ID"))
    }

    @Test
    fun offlineMissingListenerCredentialsAndBadCodesStopBeforeTheCallScreen() {
        assertEquals(Galrinex.GRV_INIT_MISSING_CLIENT_ID, build("abc123", clientId = " "))
        assertEquals(Galrinex.GRV_INIT_MISSING_CALL_CODE, build(""))
        assertEquals(Galrinex.GRV_INIT_INVALID_CALL_CODE, build("abc-123"))
        assertEquals(Galrinex.GRV_INIT_INVALID_CALL_CODE, build("@@abc"))
        assertEquals(Galrinex.GRV_INIT_OK, build("@abc"))
        shadowOf(activity).nextStartedActivity

        try {
            Galrinex.Builder(activity).callCode("abc").build()
            throw AssertionError("built without an EventsListener")
        } catch (expected: IllegalArgumentException) {
        }

        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(Galrinex.GRV_INIT_OFFLINE, build("abc123"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
