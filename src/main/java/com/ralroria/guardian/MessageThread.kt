package com.ralroria.guardian

/**
 * The chat thread with the control room.
 * Pure (no Android): merges the server sync with live frames, dedupes by id,
 * tracks unread.
 */
class MessageThread(private val cap: Int = 200) {
    private val byId = sortedMapOf<Long, ChatMessage>()   // id asc
    var ready = false; private set                        // got the server sync

    /** Add or replace (same id). Returns true if new. */
    fun add(m: ChatMessage): Boolean {
        val isNew = !byId.containsKey(m.id)
        // A dupe replay must not un-read a message we already marked read.
        val prev = byId[m.id]
        byId[m.id] = if (prev?.readAt != null && m.readAt == null) m.copy(readAt = prev.readAt) else m
        // The lowest ids go first: with cap 200, adding a 201st message drops the smallest id,
        // even if that is the one just added.
        while (byId.size > cap) byId.remove(byId.firstKey())
        return isNew
    }

    /** Apply a server sync. */
    fun sync(messages: List<ChatMessage>) {
        // Set even for an empty sync; sync only adds or replaces and never removes local messages.
        ready = true
        for (m in messages) add(m)
    }

    /** Mark every unread message read (clear local unread). Returns true if changed. */
    fun markAllRead(nowMs: Long): Boolean {
        var changed = false
        // Iterates a copied entry list while writing replacements back into the map.
        for ((id, m) in byId.entries.toList()) {
            if (m.unread) { byId[id] = m.copy(readAt = nowMs); changed = true }
        }
        return changed
    }

    fun unreadCount(): Int = byId.values.count { it.unread }

    fun messages(): List<ChatMessage> = byId.values.toList()
}
