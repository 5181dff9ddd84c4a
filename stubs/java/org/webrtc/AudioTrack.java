// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// an audio track; no sound is captured or played.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
