// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// a video source fed by a capturer; it holds its observer and whether it was disposed.
package org.webrtc;

public class VideoSource {
    private final boolean isScreencast;
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };
    private boolean disposed;

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
        disposed = true;
    }
}
