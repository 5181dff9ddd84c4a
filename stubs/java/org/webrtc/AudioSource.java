// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// a microphone source that only remembers whether it was disposed.
package org.webrtc;

public class AudioSource {
    private boolean disposed;

    AudioSource() {
    }

    public void dispose() {
        disposed = true;
    }
}
