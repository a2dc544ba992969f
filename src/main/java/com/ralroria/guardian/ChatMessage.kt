package com.ralroria.guardian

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
}
