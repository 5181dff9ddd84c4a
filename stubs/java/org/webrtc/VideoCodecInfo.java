// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// a codec an encoder factory supports, by name.
package org.webrtc;

public class VideoCodecInfo {
    public final String name;

    VideoCodecInfo(String name) {
        this.name = name;
    }
}
