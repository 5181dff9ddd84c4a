package com.galrinex.sdk.utils

/**
 * Rewrites the codec lists of the audio or video sections of SDP text.
 */
object SessionDescriptionParser {

    /**
     * Moves the payload types of codec to the front of each m=video (or m=audio) line.
     */
    fun preferCodec(sdp: String, codec: String, isAudio: Boolean): String {
        val eol = if (sdp.contains("\r\n")) "\r\n" else "\n"
        val lines = sdp.split(eol).toMutableList()
        for (section in mediaSections(lines, isAudio)) {
            val types = payloadTypes(lines, section, codec)
            // m=<media> <port> <proto> <fmt> ...
            val parts = lines[section.first].split(" ")
            val formats = parts.drop(3)
            lines[section.first] = (parts.take(3) + formats.filter { it in types } + formats.filter { it !in types }).joinToString(" ")
        }
        return lines.joinToString(eol)
    }

    /**
     * Drops the payload types of codec, the rtx types that repair them, and their rtpmap, fmtp and
     * rtcp-fb lines.
     */
    fun removeCodec(sdp: String, codec: String, isAudio: Boolean): String {
        val eol = if (sdp.contains("\r\n")) "\r\n" else "\n"
        val lines = sdp.split(eol).toMutableList()
        val dropped = HashSet<Int>()
        for (section in mediaSections(lines, isAudio)) {
            val types = payloadTypes(lines, section, codec)
            val apt = Regex("^a=fmtp:(\\d+) .*\\bapt=(\\d+)")
            val removed = types + section.mapNotNull { apt.find(lines[it]) }
                .filter { it.groupValues[2] in types }.map { it.groupValues[1] }
            val parts = lines[section.first].split(" ")
            lines[section.first] = (parts.take(3) + parts.drop(3).filter { it !in removed }).joinToString(" ")
            val attribute = Regex("^a=(rtpmap|fmtp|rtcp-fb):(\\d+)( |$)")
            dropped += section.filter { attribute.find(lines[it])?.groupValues?.get(2) in removed }
        }
        return lines.filterIndexed { i, _ -> i !in dropped }.joinToString(eol)
    }

    /**
     * Line ranges of the m=audio or m=video sections, each starting at its m= line.
     */
    private fun mediaSections(lines: List<String>, isAudio: Boolean): List<IntRange> {
        val media = if (isAudio) "m=audio " else "m=video "
        return lines.indices.filter { lines[it].startsWith(media) }.map { start ->
            start until ((start + 1 until lines.size).firstOrNull { lines[it].startsWith("m=") } ?: lines.size)
        }
    }

    private fun payloadTypes(lines: List<String>, section: IntRange, codec: String): List<String> {
        val rtpmap = Regex("^a=rtpmap:(\\d+) ${Regex.escape(codec)}/", RegexOption.IGNORE_CASE)
        return section.mapNotNull { rtpmap.find(lines[it])?.groupValues?.get(1) }
    }
}
