// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// key/value constraints passed to sources and to offer/answer creation.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        String getKey() {
            return key;
        }

        String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    /** True when either list holds key with the value "true". */
    boolean isTrue(String key) {
        for (List<KeyValuePair> list : List.of(mandatory, optional))
            for (KeyValuePair pair : list)
                if (pair.getKey().equals(key) && "true".equals(pair.getValue())) return true;
        return false;
    }
}
