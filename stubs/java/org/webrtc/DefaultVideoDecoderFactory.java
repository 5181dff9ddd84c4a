// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// the decoder factory the peer connection factory is built with.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
