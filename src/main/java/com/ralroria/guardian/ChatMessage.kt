package com.ralroria.guardian

import org.json.JSONObject

/**
 * One chat message; "out" messages come from the control room and are
 * unread until [readAt] is set.
 */
data class ChatMessage(
    val id: Long,
    val ts: Long,
    val dir: String,       // "in" | "out"
    val sender: String,
    val text: String,
    val readAt: Long?      // null until read
) {
    val fromControlRoom: Boolean get() = dir == "out"
    /**
     * Messages the user sent ("in") never count as unread, whatever readAt holds.
     */
    val unread: Boolean get() = fromControlRoom && readAt == null

    companion object {
        /** One message as the server sends it; a missing or null readAt is unread. */
        fun fromJson(o: JSONObject) = ChatMessage(
            id = o.optLong("id"),
            ts = o.optLong("ts"),
            dir = o.optString("dir", "out"),
            sender = o.optString("sender"),
            text = o.optString("text"),
            readAt = if (o.isNull("readAt")) null else o.optLong("readAt"),
        )
    }
}
