package com.ralroria.guardian

/**
 * Pure priority-queue logic, free of UI and timing.
 */
class CommsQueue {
    private val items = mutableListOf<CommsItem>()
    private val handled = mutableSetOf<Pair<CommsItem.Kind, Long>>()

    /** Hazard external id -> when its card was last handled. */
    private val hazardAcked = mutableMapOf<Long, Long>()

    fun all(): List<CommsItem> = items.toList()
    fun find(kind: CommsItem.Kind, id: Long): CommsItem? = items.firstOrNull { it.sameAs(kind, id) }
    val shown: CommsItem? get() = items.firstOrNull()
    val size: Int get() = items.size
    /**
     * Counts everything behind the item on screen. An empty queue gives zero, not -1.
     */
    val waiting: Int get() = (items.size - 1).coerceAtLeast(0)

    fun isHandled(kind: CommsItem.Kind, id: Long) = (kind to id) in handled

    fun markHandled(kind: CommsItem.Kind, id: Long, atMs: Long = System.currentTimeMillis()): Boolean {
        if (kind == CommsItem.Kind.HAZARD) hazardAcked[id] = atMs
        else handled += (kind to id)
        // Hazards are never added to the handled set, so a hazard can come back once
        // HAZARD_REACK_MS has passed since it was acked.
        return drop(kind, id)
    }

    fun drop(kind: CommsItem.Kind, id: Long): Boolean {
        // The return value only tells whether the front item changed, so dropping an item that
        // sits further back in the queue returns false.
        val was = shown; items.removeAll { it.sameAs(kind, id) }; return was != shown
    }

    /** Drops anything the server's clock says has lapsed. True when the shown item changed. */
    fun dropExpired(serverNow: Long): Boolean {
        val was = shown
        items.removeAll { it.expired(serverNow) }
        return was != shown
    }

    /**
     * Queues [item] unless it is expired, already handled or already queued. True when it
     * became the item on screen.
     */
    fun offer(item: CommsItem, serverNow: Long): Boolean {
        if (item.expired(serverNow)) return false
        if ((item.kind to item.id) in handled) return false
        if (item.kind == CommsItem.Kind.HAZARD) {
            // A hazard acked within the last two minutes (120000 ms) is ignored, measured against
            // the server clock.
            hazardAcked[item.id]?.let { if (serverNow - it < HAZARD_REACK_MS) return false }
            // One hazard card at a time: the newest replaces any other hazard.
            items.removeAll { it.kind == CommsItem.Kind.HAZARD && it.id != item.id }
        }
        // A duplicate is dropped, not merged: the copy already queued keeps its fields. Use
        // replace() to update it.
        if (items.any { it.sameAs(item.kind, item.id) }) return false
        items += item
        // sortedBy is stable, so items of equal order stay in arrival order and the first one
        // queued stays on screen.
        val worst = items.sortedBy { it.order }
        items.clear(); items += worst
        return shown == item
    }

    /**
     * Clears the handled mark for [item]'s kind+id, then swaps it in for an item already
     * queued under the same kind+id and re-sorts; otherwise offers it as new.
     */
    fun replace(item: CommsItem, serverNow: Long): Boolean {
        // Replacing an item clears its handled mark, so an item that was already handled can come
        // back. For a hazard, the ack timestamp still applies in offer().
        handled -= (item.kind to item.id)
        val i = items.indexOfFirst { it.sameAs(item.kind, item.id) }
        if (i >= 0) { items[i] = item; val worst = items.sortedBy { it.order }
            items.clear(); items += worst; return shown == item }
        return offer(item, serverNow)
    }

    /** Updates a queued call's peer position. False when there is no such call or it has no peer. */
    fun movePeer(peerId: Long, lat: Double, lng: Double): Boolean {
        val i = items.indexOfFirst { it.sameAs(CommsItem.Kind.PEER, peerId) }
        val peer = items.getOrNull(i)?.peer ?: return false
        items[i] = items[i].copy(peer = peer.copy(lat = lat, lon = lng))
        return true
    }

    companion object {
        /** How long a handled hazard stays suppressed when it is offered again. */
        const val HAZARD_REACK_MS = 2L * 60L * 1000L
    }
}
