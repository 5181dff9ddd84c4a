// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// the event of a changed selected candidate pair; the stand-in never reports one.
package org.webrtc;

public final class CandidatePairChangeEvent {
    private CandidatePairChangeEvent() {
    }
}
