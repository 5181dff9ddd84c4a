// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// a video track that keeps the sinks added to it; no frames are delivered.
package org.webrtc;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class VideoTrack extends MediaStreamTrack {
    final Set<VideoSink> sinks = ConcurrentHashMap.newKeySet();

    VideoTrack(String id) {
        super(id);
    }

    /** Throws IllegalStateException on a disposed track, as the callers expect. */
    public void addSink(VideoSink sink) {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        if (sink != null) sinks.remove(sink);
    }

    @Override
    public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
