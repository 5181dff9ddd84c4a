// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// one media section of a connection: its kind, direction, sender, receiver and mid.
package org.webrtc;

import java.util.UUID;

public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE;

        boolean sends() {
            return this == SEND_RECV || this == SEND_ONLY;
        }

        boolean receives() {
            return this == SEND_RECV || this == RECV_ONLY;
        }
    }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    final MediaStreamTrack.MediaType mediaType;
    final RtpSender sender = new RtpSender();
    final RtpReceiver receiver;
    RtpTransceiverDirection direction;
    /** The media section id, set once the transceiver appears in an offer or a remote offer. */
    String mid;
    /** Whether the remote description has the peer sending on this section. */
    boolean receiving;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction) {
        this.mediaType = mediaType;
        this.direction = direction;
        String id = UUID.randomUUID().toString();
        receiver = new RtpReceiver(mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? new AudioTrack(id) : new VideoTrack(id));
    }

    public MediaStreamTrack.MediaType getMediaType() {
        return mediaType;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    public RtpTransceiverDirection getDirection() {
        return direction;
    }
}
