// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// something a video track renders into (the renderers); no frames are passed here.
package org.webrtc;

public interface VideoSink {
}
