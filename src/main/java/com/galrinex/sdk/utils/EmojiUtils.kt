package com.galrinex.sdk.utils

object EmojiUtils {

    private val emoticons = mapOf(
        ":)" to "\uD83D\uDE42", ":-)" to "\uD83D\uDE42", ":D" to "\uD83D\uDE03", ";)" to "\uD83D\uDE09",
        ":(" to "\uD83D\uDE41", ":-(" to "\uD83D\uDE41", ":P" to "\uD83D\uDE1B", "<3" to "\u2764\uFE0F"
    )

    // Chat text with each typed emoticon (":)", "<3", ...) shown as its emoji.
    fun replaceInText(text: String): CharSequence =
        emoticons.entries.fold(text) { result, (emoticon, emoji) -> result.replace(emoticon, emoji) }
}
