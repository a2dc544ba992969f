package com.ralroria.guardian

import java.net.URLEncoder
import java.util.Locale

// The pure logic of the post-resolution debrief, with no Android or network
// dependencies.
object DebriefRequests {

    // Longest debrief recording, in milliseconds.
    const val MAX_RECORD_MS = 5 * 60 * 1000

    // Age after which a pending recording is dropped rather than retried.
    const val WINDOW_MS = 72L * 60 * 60 * 1000

    /**
     * Longest typed debrief kept, in characters; cleanText cuts anything beyond it.
     */
    const val TEXT_MAX = 5000

    // Extension given to new recordings.
    const val AUDIO_EXT = "m4a"

    private val CONTENT_TYPES = mapOf(
        "m4a" to "audio/mp4",
        "mp4" to "audio/mp4",
        "aac" to "audio/mp4",
        "ogg" to "audio/ogg",
        "opus" to "audio/ogg",
        "webm" to "audio/webm",
        "wav" to "audio/wav"
    )

    /**
     * Matching ignores case, so "clip.OGG" gives audio/ogg; a name with no dot or an unknown
     * extension falls back to audio/mp4.
     */
    fun contentTypeFor(fileName: String): String =
        CONTENT_TYPES[fileName.substringAfterLast('.', "").lowercase()] ?: "audio/mp4"

    // Trim first, then bound to TEXT_MAX.
    fun cleanText(raw: String?): String =
        (raw ?: "").trim().take(TEXT_MAX)

    /**
     * Strictly greater, so a recording exactly WINDOW_MS old is still retried.
     */
    fun expired(createdAt: Long, now: Long): Boolean =
        now - createdAt > WINDOW_MS

    // Pending files carry their alert id and recording time in the name.
    fun pendingName(alertId: Long, recordedAt: Long): String =
        "debrief-$alertId-$recordedAt.$AUDIO_EXT"

    // Returns (alert id, recording time) for a pending file name, or null.
    fun parsePending(name: String): Pair<Long, Long>? =
        Regex("""^debrief-(\d+)-(\d+)\.[a-z0-9]+$""").matchEntire(name)?.let {
            // Digit runs too long for a Long make toLong throw rather than return null.
            Pair(it.groupValues[1].toLong(), it.groupValues[2].toLong())
        }

    // deviceId is percent-encoded rather than concatenated raw.
    private fun q(deviceId: String): String =
        "?deviceId=" + URLEncoder.encode(deviceId, "UTF-8")

    // Turns the ws:// or wss:// server URL into its http(s) base; null if empty.
    fun httpBase(serverUrl: String): String? {
        // Only the first occurrence of each scheme is replaced, and an http(s) URL passes through
        // unchanged.
        val base = serverUrl.trim().removeSuffix("/")
            .replaceFirst("ws://", "http://")
            .replaceFirst("wss://", "https://")
        // A blank or "/"-only server URL yields null, which callers treat as not configured.
        return base.ifEmpty { null }
    }

    fun debriefUrl(base: String, alertId: Long, deviceId: String): String =
        "$base/api/device/alerts/$alertId/debrief${q(deviceId)}"

    fun skipUrl(base: String, alertId: Long, deviceId: String): String =
        "$base/api/device/alerts/$alertId/debrief-skip${q(deviceId)}"

    fun recentUrl(base: String, deviceId: String): String =
        "$base/api/device/recent-alerts${q(deviceId)}"
}
