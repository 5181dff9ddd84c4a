// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// the texture helper a capturer is initialized with; it only holds its thread name.
package org.webrtc;

public class SurfaceTextureHelper {
    private final String threadName;

    private SurfaceTextureHelper(String threadName) {
        this.threadName = threadName;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }
}
