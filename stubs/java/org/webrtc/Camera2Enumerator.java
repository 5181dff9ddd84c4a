// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// the Camera2 enumerator, with the same front and back camera as Camera1Enumerator.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {
    private final Context context;

    public Camera2Enumerator(Context context) {
        super(true);
        this.context = context;
    }
}
