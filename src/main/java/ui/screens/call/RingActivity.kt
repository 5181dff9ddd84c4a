package ui.screens.call

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import app.AppContainer
import app.base.BaseActivity
import app.deeplink.startCall
import com.galrinex.galrinex_android.R
import com.galrinex.sdk.model.AUDIO
import com.galrinex.sdk.model.CAMERA
import com.google.gson.Gson
import model.IncomingRing
import notifications.MyFirebaseMessagingService
import ui.screens.home.HomeActivity

/**
 * The incoming-call screen. It shows who calls (the ring arrives as JSON in galrinex.INCOMING_RING),
 * answers with audio or video, declines, and closes when the ring ends. A notification action can
 * answer or decline straight away through the ANSWER_AUDIO_CALL, ANSWER_VIDEO_CALL and DECLINE
 * extras.
 */
class RingActivity : BaseActivity() {
    private var ring = IncomingRing()
    private var queueSize: Int? = null
    private var answered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ring)
        findViewById<Button>(R.id.ring_answer_audio).setOnClickListener { answer(false) }
        findViewById<Button>(R.id.ring_answer_video).setOnClickListener { answer(true) }
        findViewById<Button>(R.id.ring_decline).setOnClickListener { decline() }
        showRing(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        showRing(intent)
    }

    private fun showRing(intent: Intent) {
        ring = Gson().fromJson(intent.getStringExtra("galrinex.INCOMING_RING"), IncomingRing::class.java) ?: IncomingRing()
        findViewById<TextView>(R.id.ring_label).text = ring.getIncomingCallLabel(resources)
        findViewById<TextView>(R.id.ring_caller).text = ring.getLocationValue(resources)
        when {
            intent.getBooleanExtra("galrinex.ANSWER_AUDIO_CALL", false) -> answer(false)
            intent.getBooleanExtra("galrinex.ANSWER_VIDEO_CALL", false) -> answer(true)
            intent.getBooleanExtra("galrinex.DECLINE", false) -> decline()
        }
    }

    override fun onQueueUpdate(position: Int) {
        queueSize = position
    }

    // The microphone is needed; the camera only decides whether the answer is a video call.
    private fun answer(video: Boolean) {
        requestPermission(AUDIO) { micGranted ->
            if (micGranted && video) requestPermission(CAMERA) { join(it) } else if (micGranted) join(false)
        }
    }

    private fun join(video: Boolean) {
        answered = true
        MyFirebaseMessagingService.cancelRingNotification(this)
        suppressBackground = true
        startCall(ring.code, video, Bundle(), AppContainer.from(this).store.loadUser(), queueSize)
    }

    private fun decline() {
        MyFirebaseMessagingService.cancelRingNotification(this)
        declineIncomingCall()
        finish()
    }

    /**
     * The ring ended (the caller hung up, or it was answered elsewhere); it comes on the socket's
     * thread. An answered ring stays until its call returns. An unanswered one clears its
     * notification, and one that came by push ends as a missed call, as the push service's own
     * ring end makes it.
     */
    fun onCallEnded(id: String) = runOnUiThread {
        if (answered || isFinishing) return@runOnUiThread
        MyFirebaseMessagingService.cancelRingNotification(this)
        if (intent.getBooleanExtra("galrinex.RING_FROM_BACKGROUND", false)) {
            HomeActivity.STATE.setShowRinging(false)
            HomeActivity.STATE.setIncomingRing(null)
            MyFirebaseMessagingService.showMissedCallNotification(this, ring)
        }
        finish()
    }

    /**
     * After the answered call, the home screen takes over with the call's result extras (end
     * reason, message left), and the ring screen closes.
     */
    fun returnToCall(data: Intent) {
        startActivity(Intent(this, HomeActivity::class.java).putExtras(data)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && data != null && !isFinishing) returnToCall(data)
    }
}
