// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// the sending half of a transceiver; it holds the local track being sent, or null.
package org.webrtc;

public class RtpSender {
    MediaStreamTrack track;

    RtpSender() {
    }
}
