// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// a data channel; the stand-in never opens one.
package org.webrtc;

public class DataChannel {
    private final String label;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
