// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// a real SurfaceView, usable in layouts, that holds its renderer settings and frame
// listeners; nothing is drawn and no frame or renderer event is delivered.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private EglBase.Context sharedContext;
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.GlDrawer drawer;
    private RendererCommon.ScalingType scalingType;
    private boolean mirror;
    private final List<EglRenderer.FrameListener> frameListeners = new CopyOnWriteArrayList<>();

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        // WebRTC passes a new GlRectDrawer here; this stub passes null, so release then has no
        // drawer to release.
        init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, null);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents, int[] configAttributes, RendererCommon.GlDrawer drawer) {
        this.sharedContext = sharedContext;
        this.rendererEvents = rendererEvents;
        this.drawer = drawer;
    }

    public void release() {
        if (drawer != null) drawer.release();
        drawer = null;
        rendererEvents = null;
        sharedContext = null;
        frameListeners.clear();
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /**
     * The scale is ignored; WebRTC scales the bitmap it hands the listener by it.
     */
    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        frameListeners.add(listener);
    }

    public void removeFrameListener(EglRenderer.FrameListener listener) {
        frameListeners.remove(listener);
    }
}
