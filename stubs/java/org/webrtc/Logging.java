// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// the native log settings; nothing is logged.
package org.webrtc;

import java.util.EnumSet;

public class Logging {
    public enum TraceLevel { TRACE_DEFAULT }

    public enum Severity { LS_INFO }

    private Logging() {
    }

    public static void enableTracing(String path, EnumSet<TraceLevel> levels) {
    }

    public static void enableLogToDebugOutput(Severity severity) {
    }
}
