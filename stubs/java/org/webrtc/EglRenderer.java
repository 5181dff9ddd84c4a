// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// holds the frame-listener callback type the renderers take.
package org.webrtc;

import android.graphics.Bitmap;

public class EglRenderer {
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    private EglRenderer() {
    }
}
