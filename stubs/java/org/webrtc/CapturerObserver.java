// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// what a capturer hands its frames to; no frames are captured here.
package org.webrtc;

public interface CapturerObserver {
}
