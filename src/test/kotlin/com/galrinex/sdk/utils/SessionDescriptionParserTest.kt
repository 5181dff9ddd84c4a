/*
 * Runs SessionDescriptionParser's codec reordering and removal on one small SDP that has an audio
 * section and a video section, and compares whole CRLF-joined strings. The boolean argument picks
 * the audio section when true and the video section when false. The codec name matches
 * case-insensitively, so "pcmu" finds PCMU.
 */
package com.galrinex.sdk.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class SessionDescriptionParserTest {

    /**
     * The trailing empty element gives the text a final CRLF, and both results keep it.
     */
    private val sdp = listOf(
        "v=0",
        "m=audio 9 UDP/TLS/RTP/SAVPF 111 0",
        "a=rtpmap:111 opus/48000/2",
        "a=rtpmap:0 PCMU/8000",
        "m=video 9 UDP/TLS/RTP/SAVPF 96 97 102 103",
        "a=rtpmap:96 VP8/90000",
        "a=rtcp-fb:96 nack",
        "a=rtpmap:97 rtx/90000",
        "a=fmtp:97 apt=96",
        "a=rtpmap:102 H264/90000",
        "a=rtcp-fb:102 nack",
        "a=fmtp:102 packetization-mode=1;profile-level-id=42e01f",
        "a=rtpmap:103 rtx/90000",
        "a=fmtp:103 apt=102",
        ""
    ).joinToString("\r\n")

    @Test
    fun preferCodecPutsItsPayloadFirstInTheVideoSectionOnly() {
        val result = SessionDescriptionParser.preferCodec(sdp, "H264", false)

        // H264's payload 102 moves to the front of the video m= line while the rest keep their
        // order, and the audio line is unchanged.
        assertEquals(sdp.replace("SAVPF 96 97 102 103", "SAVPF 102 96 97 103"), result)
    }

    @Test
    fun removeCodecDropsItsPayloadItsRtxAndTheirLines() {
        val result = SessionDescriptionParser.removeCodec(sdp, "H264", false)

        // Payload 102 is dropped together with its rtx payload 103 (fmtp apt=102). All of their a=
        // lines go, and both numbers are removed from the m= line.
        assertEquals(listOf(
            "v=0",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111 0",
            "a=rtpmap:111 opus/48000/2",
            "a=rtpmap:0 PCMU/8000",
            "m=video 9 UDP/TLS/RTP/SAVPF 96 97",
            "a=rtpmap:96 VP8/90000",
            "a=rtcp-fb:96 nack",
            "a=rtpmap:97 rtx/90000",
            "a=fmtp:97 apt=96",
            ""
        ).joinToString("\r\n"), result)
    }

    @Test
    fun audioCodecsAndMissingCodecsAreHandledPerSection() {
        assertEquals(sdp.replace("SAVPF 111 0", "SAVPF 0 111"), SessionDescriptionParser.preferCodec(sdp, "pcmu", true))
        // A codec that is not present leaves the SDP unchanged.
        assertEquals(sdp, SessionDescriptionParser.removeCodec(sdp, "AV1", false))
    }
}
