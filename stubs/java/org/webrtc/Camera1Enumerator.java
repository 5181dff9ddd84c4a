// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// a device with one front and one back camera.
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
    static final String FRONT = "front";
    static final String BACK = "back";

    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        return new String[] {FRONT, BACK};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return BACK.equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer(this, deviceName);
    }
}
