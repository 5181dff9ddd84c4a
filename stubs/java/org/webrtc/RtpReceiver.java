// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// the receiving half of a transceiver with its remote track.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
