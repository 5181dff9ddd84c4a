// Stand-in for the native WebRTC Android library (org.webrtc), not served here:
// a peer connection without network or media. Offer and answer are plain SDP texts built from
// the transceivers (audio and video sections with opus/PCMU and VP8/VP9/H264 rtpmap lines);
// setting a local description gathers a few host candidates; a remote description with media
// reports the remote tracks; once both descriptions are set and a remote candidate was added,
// ICE reports CONNECTED; dispose reports CLOSED. Every callback runs on one signalling thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Unlike the library, nothing here touches the network or a codec, and no method fires
 * onRenegotiationNeeded, onStandardizedIceConnectionChange, onIceConnectionReceivingChange,
 * onIceCandidatesRemoved or onDataChannel; one static signalling thread serves every connection.
 */
public class PeerConnection {
    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.urls = Collections.singletonList(uri);
            this.username = username;
            this.password = password;
        }
    }

    public enum TcpCandidatePolicy { ENABLED }

    public enum BundlePolicy { BALANCED }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum KeyType { ECDSA }

    public enum SdpSemantics { UNIFIED_PLAN }

    /**
     * Lacks the library's HAVE_LOCAL_PRANSWER and HAVE_REMOTE_PRANSWER states, so no provisional
     * answer is modelled.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    /**
     * Only two of the library's connection states; NEW, CONNECTING, DISCONNECTED and FAILED are
     * never reported here.
     */
    public enum PeerConnectionState { CONNECTED, CLOSED }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public KeyType keyType;
        public SdpSemantics sdpSemantics;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onStandardizedIceConnectionChange(IceConnectionState newState) {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        default void onIceCandidateError(IceCandidateErrorEvent event) {
        }

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        }

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        default void onTrack(RtpTransceiver transceiver) {
        }

        default void onRemoveTrack(RtpReceiver receiver) {
        }
    }

    private static final String[] AUDIO_CODECS = {
        "m=audio 9 UDP/TLS/RTP/SAVPF 111 0",
        "a=rtpmap:111 opus/48000/2",
        "a=fmtp:111 minptime=10;useinbandfec=1",
        "a=rtpmap:0 PCMU/8000"
    };
    private static final String[] VIDEO_CODECS = {
        "m=video 9 UDP/TLS/RTP/SAVPF 96 98 102",
        "a=rtpmap:96 VP8/90000",
        "a=rtcp-fb:96 nack",
        "a=rtpmap:98 VP9/90000",
        "a=rtcp-fb:98 nack",
        "a=rtpmap:102 H264/90000",
        "a=rtcp-fb:102 nack",
        "a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f"
    };

    private static volatile Thread signalingThread;
    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "signaling_thread");
        thread.setDaemon(true);
        signalingThread = thread;
        return thread;
    });

    /**
     * Kept but never read, so its ICE servers and policies change nothing, whereas the library
     * contacts the configured STUN and TURN servers.
     */
    private final RTCConfiguration rtcConfig;
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private final MediaStream remoteStream = new MediaStream("remote");
    private final long sessionId = ThreadLocalRandom.current().nextLong(Long.MAX_VALUE);
    /**
     * Random hex in colon-separated pairs, not the digest of any certificate as the library's DTLS
     * fingerprint is.
     */
    private final String fingerprint = token(64).toUpperCase().replaceAll("(..)(?!$)", "$1:");
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile boolean closed;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private String localUfrag = token(8);
    private String localPwd = token(24);
    private String gatheredUfrag;
    private String remoteUfrag;
    private int remoteCandidates;
    private int nextMid;
    private int sdpVersion;
    private boolean streamAdded;

    PeerConnection(RTCConfiguration rtcConfig, Observer observer) {
        this.rtcConfig = rtcConfig;
        this.observer = observer;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) senders.add(transceiver.sender);
        return senders;
    }

    public List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    /** Reuses a transceiver of the track's kind that sends nothing, else adds one. */
    public RtpSender addTrack(MediaStreamTrack track) {
        MediaStreamTrack.MediaType type = track instanceof AudioTrack
                ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
        RtpTransceiver found = null;
        for (RtpTransceiver transceiver : transceivers)
            if (found == null && transceiver.mediaType == type && transceiver.sender.track == null) found = transceiver;
        if (found == null) {
            found = new RtpTransceiver(type, RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
            transceivers.add(found);
        }
        found.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
        found.sender.track = track;
        return found.sender;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(mediaType, init.direction);
        transceivers.add(transceiver);
        return transceiver;
    }

    public boolean removeTrack(RtpSender sender) {
        // Only clears the track and leaves the direction as it was, whereas the library turns a
        // sending direction into a receive-only or inactive one.
        sender.track = null;
        return true;
    }

    /** An IceRestart constraint gives the offer new ICE credentials, so gathering runs again. */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (constraints != null && constraints.isTrue("IceRestart")) newIceCredentials();
            StringBuilder body = new StringBuilder();
            List<String> mids = new ArrayList<>();
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.mid == null) transceiver.mid = String.valueOf(nextMid++);
                String[] codecs = transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? AUDIO_CODECS : VIDEO_CODECS;
                mids.add(transceiver.mid);
                appendSection(body, List.of(codecs), transceiver, transceiver.direction.sends(), transceiver.direction.receives(), true);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, header(mids) + body));
        });
    }

    /** Answers the remote offer section by section, keeping its codec lines and their order. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            SessionDescription offer = remoteDescription;
            if (offer == null || offer.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
                return;
            }
            StringBuilder body = new StringBuilder();
            List<String> mids = new ArrayList<>();
            for (Section section : sections(offer.description)) {
                RtpTransceiver transceiver = transceiverFor(section);
                if (transceiver == null) continue;
                // Copies the offer's codec lines unchanged, with no check against supported
                // codecs, where the library answers only with codecs both sides share.
                List<String> codecs = new ArrayList<>();
                for (String line : section.lines)
                    if (line.startsWith("m=") || line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:") || line.startsWith("a=rtcp-fb:")) codecs.add(line);
                mids.add(section.mid);
                appendSection(body, codecs, transceiver,
                        transceiver.direction.sends() && section.receives(), transceiver.direction.receives() && section.sends(), false);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, header(mids) + body));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            // Any description is accepted in any signalling state and onSetFailure is never
            // called, whereas the library rejects, for example, an answer while in STABLE.
            localDescription = sdp;
            setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            if (!localUfrag.equals(gatheredUfrag)) gather(sdp);
            checkConnected();
        });
    }

    /**
     * Sections the peer sends on report their remote track (onTrack, onAddTrack, then onAddStream
     * the first time), sections it stopped sending on report onRemoveTrack, before onSetSuccess.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            String ufrag = ufrag(sdp.description);
            // The peer restarted ICE, so the answer gets new credentials too.
            if (sdp.type == SessionDescription.Type.OFFER && remoteUfrag != null && !remoteUfrag.equals(ufrag)) newIceCredentials();
            remoteUfrag = ufrag;
            remoteDescription = sdp;
            setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            List<RtpTransceiver> added = new ArrayList<>();
            for (Section section : sections(sdp.description)) {
                RtpTransceiver transceiver = transceiverFor(section);
                if (transceiver == null) continue;
                boolean receiving = transceiver.direction.receives() && section.sends();
                MediaStreamTrack track = transceiver.receiver.track();
                if (receiving && !transceiver.receiving) {
                    if (track instanceof AudioTrack) remoteStream.addTrack((AudioTrack) track); else remoteStream.addTrack((VideoTrack) track);
                    added.add(transceiver);
                } else if (!receiving && transceiver.receiving) {
                    if (track instanceof AudioTrack) remoteStream.removeTrack((AudioTrack) track); else remoteStream.removeTrack((VideoTrack) track);
                    observer.onRemoveTrack(transceiver.receiver);
                }
                transceiver.receiving = receiving;
            }
            for (RtpTransceiver transceiver : added) {
                observer.onTrack(transceiver);
                observer.onAddTrack(transceiver.receiver, new MediaStream[] {remoteStream});
            }
            if (!added.isEmpty() && !streamAdded) {
                streamAdded = true;
                observer.onAddStream(remoteStream);
            }
            sdpObserver.onSetSuccess();
            checkConnected();
        });
    }

    /** Taken in order after the descriptions set before it; a candidate without text is ignored. */
    public boolean addIceCandidate(IceCandidate candidate) {
        post(() -> {
            // Before any remote description the candidate is dropped silently, although
            // addIceCandidate already returned true; the library returns false in that case.
            if (remoteDescription == null || candidate.sdp == null) return;
            remoteCandidates++;
            checkConnected();
        });
        return true;
    }

    /** Closes (signalling and ICE CLOSED, reported before this returns) and disposes the remote tracks. */
    public void dispose() {
        Runnable close = () -> {
            if (closed) return;
            closed = true;
            setSignalingState(SignalingState.CLOSED);
            setIceConnectionState(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        };
        if (Thread.currentThread() == signalingThread) {
            close.run();
        } else {
            try {
                SIGNALING.submit(close).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
        for (RtpTransceiver transceiver : transceivers) transceiver.receiver.track().dispose();
    }

    /**
     * After dispose queued work is dropped, so an SdpObserver hears neither success nor failure,
     * while the library reports calls on a closed connection as failures.
     */
    private void post(Runnable task) {
        SIGNALING.execute(() -> {
            if (!closed) task.run();
        });
    }

    private void setSignalingState(SignalingState state) {
        if (signalingState == state) return;
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void setIceConnectionState(IceConnectionState state) {
        if (iceConnectionState == state) return;
        iceConnectionState = state;
        observer.onIceConnectionChange(state);
    }

    private void checkConnected() {
        // With no connectivity check, CHECKING and CONNECTED follow each other at once, and
        // COMPLETED, FAILED and DISCONNECTED never occur.
        if (iceConnectionState != IceConnectionState.NEW || localDescription == null || remoteDescription == null || remoteCandidates == 0) return;
        setIceConnectionState(IceConnectionState.CHECKING);
        setIceConnectionState(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    private void newIceCredentials() {
        localUfrag = token(8);
        localPwd = token(24);
    }

    /** One UDP and one TCP host candidate on the loopback address for each media section. */
    private void gather(SessionDescription sdp) {
        gatheredUfrag = localUfrag;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        List<Section> sections = sections(sdp.description);
        for (int i = 0; i < sections.size(); i++) {
            // Addresses and ports are made up and nothing is bound to them; no server-reflexive or
            // relay candidate is ever produced.
            int port = ThreadLocalRandom.current().nextInt(40000, 60000);
            observer.onIceCandidate(new IceCandidate(sections.get(i).mid, i, "candidate:" + (2 * i + 1)
                    + " 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + localUfrag + " network-id 1"));
            observer.onIceCandidate(new IceCandidate(sections.get(i).mid, i, "candidate:" + (2 * i + 2)
                    + " 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active generation 0 ufrag " + localUfrag + " network-id 1"));
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /**
     * The transceiver of a remote audio or video section: the one with its mid, else one of its
     * kind not yet in any description, else a new receive-only one. Null for other sections.
     */
    private RtpTransceiver transceiverFor(Section section) {
        MediaStreamTrack.MediaType type = "audio".equals(section.kind) ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                : "video".equals(section.kind) ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : null;
        if (type == null) return null;
        for (RtpTransceiver transceiver : transceivers)
            if (section.mid != null && section.mid.equals(transceiver.mid)) return transceiver;
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.mid == null && transceiver.mediaType == type) {
                transceiver.mid = section.mid;
                return transceiver;
            }
        }
        RtpTransceiver transceiver = new RtpTransceiver(type, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
        transceiver.mid = section.mid;
        transceivers.add(transceiver);
        return transceiver;
    }

    private String header(List<String> mids) {
        return "v=0\r\no=- " + sessionId + " " + (++sdpVersion) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "a=group:BUNDLE " + String.join(" ", mids) + "\r\na=msid-semantic: WMS\r\n";
    }

    /** codecs starts with the m= line; send only counts while the sender has a track. */
    private void appendSection(StringBuilder sdp, List<String> codecs, RtpTransceiver transceiver, boolean send, boolean recv, boolean offer) {
        MediaStreamTrack track = transceiver.sender.track;
        send = send && track != null;
        sdp.append(codecs.get(0)).append("\r\nc=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(localUfrag).append("\r\n")
                .append("a=ice-pwd:").append(localPwd).append("\r\n")
                .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                .append("a=setup:").append(offer ? "actpass" : "active").append("\r\n")
                .append("a=mid:").append(transceiver.mid).append("\r\n")
                .append(send ? (recv ? "a=sendrecv" : "a=sendonly") : (recv ? "a=recvonly" : "a=inactive")).append("\r\n");
        if (send) sdp.append("a=msid:- ").append(track.id).append("\r\n");
        sdp.append("a=rtcp-mux\r\n");
        for (String line : codecs.subList(1, codecs.size())) sdp.append(line).append("\r\n");
    }

    /** One m= section of an SDP text. */
    private static final class Section {
        final List<String> lines = new ArrayList<>();
        String kind;
        String mid;
        String direction = "sendrecv";

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean receives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }
    }

    private static List<Section> sections(String sdp) {
        List<Section> sections = new ArrayList<>();
        Section section = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                section = new Section();
                section.kind = line.substring(2).split(" ")[0];
                sections.add(section);
            }
            if (section == null) continue;
            section.lines.add(line);
            if (line.startsWith("a=mid:")) section.mid = line.substring(6);
            else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) section.direction = line.substring(2);
        }
        return sections;
    }

    private static String ufrag(String sdp) {
        for (String line : sdp.split("\r?\n"))
            if (line.startsWith("a=ice-ufrag:")) return line.substring(12);
        return null;
    }

    private static String token(int length) {
        return (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "").substring(0, length);
    }
}
