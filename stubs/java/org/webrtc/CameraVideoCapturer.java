// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// a camera capturer that holds its camera, its observer and whether it captures; a camera
// switch completes at once and reports success to its handler.
package org.webrtc;

import android.content.Context;
import java.util.Arrays;
import java.util.List;

/**
 * A class here, where the library declares CameraVideoCapturer as an interface; startCapture only
 * records size and rate, so no frame ever reaches the observer, and a camera switch reports its
 * result at once on the caller's thread instead of asynchronously.
 */
public class CameraVideoCapturer {
    public interface CameraEventsHandler {
    }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    private final CameraEnumerator enumerator;
    private String deviceName;
    private CapturerObserver capturerObserver;
    private boolean capturing;
    private int width;
    private int height;
    private int framerate;

    CameraVideoCapturer(CameraEnumerator enumerator, String deviceName) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
    }

    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    public void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        capturing = true;
    }

    public void stopCapture() throws InterruptedException {
        capturing = false;
    }

    public void dispose() {
        capturing = false;
    }

    public boolean isScreencast() {
        return false;
    }

    /** Switches to the next camera the enumerator lists. */
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        List<String> names = Arrays.asList(enumerator.getDeviceNames());
        if (names.size() < 2) {
            switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        switchCamera(switchEventsHandler, names.get((names.indexOf(deviceName) + 1) % names.size()));
    }

    public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
        if (!Arrays.asList(enumerator.getDeviceNames()).contains(cameraName)) {
            switchEventsHandler.onCameraSwitchError("Camera " + cameraName + " does not exist.");
            return;
        }
        deviceName = cameraName;
        switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
    }
}
