// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// the event of a failed candidate gathering; the stand-in never reports one.
package org.webrtc;

public final class IceCandidateErrorEvent {
    private IceCandidateErrorEvent() {
    }
}
