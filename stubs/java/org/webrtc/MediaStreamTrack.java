// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// a track that only holds its id, its enabled flag and whether it was disposed.
package org.webrtc;

public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    final String id;
    boolean enabled = true;
    boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
        disposed = true;
    }
}
