/*
 * Handles WebRTC create and set callbacks for one peer connection. Locally created SDP has H264
 * either preferred or removed, then it is applied as the local description, and the final
 * description is reported to PeerConnectionEvents. From createPeerConnectionInternal on, remote
 * ICE candidates are queued until a later description succeeds, then drained into the connection.
 * Completion work runs on the supplied executor, and the public flags isInitiator, hasChanged,
 * lclChanged and streamChanged choose which onSetSuccess branch runs. isError, once set by any
 * failure, blocks further descriptions and candidates, and clear() does not reset it.
 */
package com.galrinex.sdk.api.peerConnection

import android.content.Context
import com.galrinex.sdk.extensions.logDebug
import com.galrinex.sdk.extensions.logError
import com.galrinex.sdk.helpers.MySharedPrefs
import com.galrinex.sdk.interfaces.PeerConnectionEvents
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.utils.SessionDescriptionParser
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import java.util.LinkedList
import java.util.concurrent.ExecutorService

class SDPObserver(
  private val context: Context,
  private val executor: ExecutorService,
  private var peerConnection: PeerConnection?,
  private val channel: String
) : SdpObserver {

  private var events: PeerConnectionEvents? = null
  private var localSdp: SessionDescription? = null
  var videoCallEnabled = false
  var isInitiator = false
  var hasChanged = false
  var isError = false
  var lclChanged = false
  var streamChanged = false

  /**
   * Null means candidates go straight to the connection, and a list means they are held until
   * drainCandidates.
   */
  private var queuedRemoteCandidates: LinkedList<IceCandidate>? = null

  private fun clear() {
    queuedRemoteCandidates = null
    peerConnection = null
    localSdp = null
    isInitiator = false
    hasChanged = false
    lclChanged = false
    streamChanged = false
  }

  private fun drainCandidates() {
    if (queuedRemoteCandidates != null) {
      logDebug("Adding " + queuedRemoteCandidates!!.size + " remote candidates")
      for (candidate in queuedRemoteCandidates!!) {
        peerConnection!!.addIceCandidate(candidate)
      }
      // Nulling the queue after the drain makes later addRemoteIceCandidate calls add candidates
      // directly.
      queuedRemoteCandidates = null
    }
  }

  private fun reportError(message: String) {
    logError("SDPObserver reportError: $message")
    isError = true
  }

  /**
   * Candidates are dropped without notice when there is no connection or after an error.
   */
  fun addRemoteIceCandidate(candidate: IceCandidate) {
    if (peerConnection != null && !isError) {
      if (queuedRemoteCandidates != null) {
        queuedRemoteCandidates!!.add(candidate)
      } else {
        peerConnection!!.addIceCandidate(candidate)
      }
    }
  }

  fun createPeerConnectionInternal(
    peerConnection: PeerConnection
  ) {
    this.peerConnection = peerConnection
    isInitiator = false
    // A fresh queue makes candidates that arrive before the descriptions settle wait instead of
    // being added early.
    queuedRemoteCandidates = LinkedList()
  }

  fun createdPeerConnectionFactory(videoCallEnabled: Boolean) {
    this.videoCallEnabled = videoCallEnabled
  }

  /**
   * Initialize class to work with
   * @param events [PeerConnectionEvents]
   * @param videoCallEnabled sending or receiving video
   */
  fun init(events: PeerConnectionEvents?, videoCallEnabled: Boolean) {
    this.events = events
    this.videoCallEnabled = videoCallEnabled
    // clear runs after the assignments, so events and videoCallEnabled survive while the
    // connection and flags are reset.
    clear()
  }

  //region SdpObserver

  override fun onCreateFailure(error: String) {
    reportError("createSDP error: $error")
  }

  override fun onCreateSuccess(origSdp: SessionDescription) {
    if (PeerConnectionClient.isClosing) return
    var sdpDescription = origSdp.description
    // The stored h264Support preference picks between preferring and stripping H264 in the SDP
    // text, and both calls get the same false argument.
    sdpDescription = if (MySharedPrefs(context).h264Support) {
      SessionDescriptionParser.preferCodec(sdpDescription, "H264", false)
    } else {
      SessionDescriptionParser.removeCodec(sdpDescription, "H264", false)
    }
    val sdp = SessionDescription(origSdp.type, sdpDescription)
    // Kept so onSetSuccess reports the rewritten SDP rather than origSdp.
    localSdp = sdp
    // Passing this observer to setLocalDescription routes the result back into onSetSuccess or
    // onSetFailure.
    executor.execute {
      if (peerConnection != null && !isError) {
        logDebug("Set local SDP from " + sdp.type)
        peerConnection!!.setLocalDescription(
          this@SDPObserver, sdp
        )
      }
    }
  }

  override fun onSetFailure(error: String) {
    reportError("setSDP error: $error")
  }

  override fun onSetSuccess() {
    executor.execute {
      if (peerConnection != null && !isError && CallContainerFragment.isActivityRunning) {
        // For the initiator, the first success (hasChanged still false) is the local offer and is
        // reported. Every later success is taken as the remote answer and drains the candidates.
        if (isInitiator) {
          if (!hasChanged) {
            hasChanged = true
            logDebug("Offer local SDP set" + " succesfully")
            events!!.onLocalDescription(localSdp!!, streamChanged, channel)
          } else {
            logDebug("Offer remote SDP set succesfully")
            drainCandidates()
          }
        } else {
          // On the answer side, lclChanged marks a freshly set local answer. It is cleared so a
          // repeated success is not reported twice, and streamChanged is reset after being passed
          // along.
          if (peerConnection!!.localDescription != null && lclChanged) {
            lclChanged = false
            logDebug("Answer local SDP set succesfully")
            events!!.onLocalDescription(localSdp!!, streamChanged, channel)
            streamChanged = false
            drainCandidates()
          } else {
            logDebug("Answer remote SDP set succesfully")
          }
        }
      }
    }
  }

  //endregion
}
