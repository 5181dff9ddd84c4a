// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// the shared EGL context the renderers are initialized with; no EGL is used.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    public static final int[] CONFIG_PLAIN = {};

    private final Context eglBaseContext = new Context() {
    };

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return eglBaseContext;
    }
}
