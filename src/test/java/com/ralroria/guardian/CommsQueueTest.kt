package com.ralroria.guardian

import com.ralroria.guardian.CommsItem.Kind.BROADCAST
import com.ralroria.guardian.CommsItem.Kind.HAZARD
import com.ralroria.guardian.CommsItem.Kind.PEER
import com.ralroria.guardian.CommsItem.Kind.ROLLCALL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CommsQueueTest {
    private val q = CommsQueue()
    /**
     * expiresAt = 0 means the item never expires.
     */
    private fun item(kind: CommsItem.Kind, id: Long, priority: String = "normal", title: String = "", expiresAt: Long = 0, peer: PeerInfo? = null) =
        CommsItem(kind, id, priority, title, expiresAt = expiresAt, peer = peer)
    private fun shown() = q.shown?.let { "${it.kind}${it.id}" }
    private fun order() = q.all().map { "${it.kind}${it.id}" }

    @Test fun worstFirstWithCallsAheadOfEqualRankAndArrivalOrderKept() {
        assertEquals(0, q.waiting)
        // offer returns true only when the item becomes the one shown; a later normal broadcast
        // waits behind the first.
        assertTrue(q.offer(item(BROADCAST, 1), 0))
        assertFalse(q.offer(item(BROADCAST, 2), 0))
        assertTrue(q.offer(item(ROLLCALL, 3), 0))
        assertTrue(q.offer(item(PEER, 4), 0))
        assertFalse(q.offer(item(BROADCAST, 6, "urgent"), 0))
        assertTrue(q.offer(item(BROADCAST, 7, "emergency"), 0))
        assertFalse(q.offer(item(HAZARD, 8, "high"), 0))
        // Emergency broadcast, then peer call, rollcall, high hazard, urgent broadcast; equal
        // items keep arrival order.
        assertEquals(listOf("BROADCAST7", "PEER4", "ROLLCALL3", "HAZARD8", "BROADCAST6", "BROADCAST1", "BROADCAST2"), order())
        // Seven items, one shown, six waiting.
        assertEquals(6, q.waiting)
        // Dropping an item that is not shown returns false; dropping the shown one returns true
        // and the next moves up.
        assertFalse(q.drop(BROADCAST, 2))
        assertTrue(q.drop(BROADCAST, 7))
        assertEquals("PEER4", shown())
    }

    @Test fun expiredBroadcastsAreRefusedAndDroppedByServerClock() {
        // An item counts as expired once expiresAt <= now: 99 and 100 are refused at 100, and 150
        // survives until 151.
        assertFalse(q.offer(item(BROADCAST, 1, expiresAt = 99), 100))
        assertTrue(q.offer(item(BROADCAST, 2, "urgent", expiresAt = 150), 100))
        assertFalse(q.offer(item(BROADCAST, 3, expiresAt = 100), 100))
        assertFalse(q.dropExpired(150))
        assertEquals(listOf("BROADCAST2"), order())
        assertTrue(q.dropExpired(151))
        assertNull(q.shown)
        // Expiry applies only to broadcasts: a rollcall with a past expiresAt is accepted and
        // survives dropExpired.
        assertTrue(q.offer(item(ROLLCALL, 4, expiresAt = 1), 200))
        assertFalse(q.offer(item(BROADCAST, 5), 200))
        assertFalse(q.dropExpired(1_000_000))
        assertEquals(listOf("ROLLCALL4", "BROADCAST5"), order())
    }

    @Test fun handledItemsStayOutUntilReplaced() {
        q.offer(item(BROADCAST, 1, title = "a"), 0)
        // A second offer with the same kind and id leaves the first in place; only replace
        // overwrites it.
        assertFalse(q.offer(item(BROADCAST, 1, title = "b"), 0))
        assertEquals("a", q.find(BROADCAST, 1)!!.title)
        assertTrue(q.replace(item(BROADCAST, 1, "emergency", "c"), 0))
        assertEquals("c", q.shown!!.title)
        assertTrue(q.markHandled(BROADCAST, 1))
        assertTrue(q.isHandled(BROADCAST, 1))
        assertNull(q.shown)
        // A handled id is refused by offer; replace brings it back and clears the handled mark.
        assertFalse(q.offer(item(BROADCAST, 1), 0))
        assertTrue(q.replace(item(BROADCAST, 1, title = "d"), 0))
        assertFalse(q.isHandled(BROADCAST, 1))
        // Offers, replaces and handling all keep one entry per kind and id.
        assertEquals(1, q.size)
    }

    @Test fun hazardOneCardAtATimeAndReackWindowOnServerClock() {
        q.offer(item(HAZARD, 1), 0)
        q.offer(item(HAZARD, 2), 0)
        // Only one hazard is held: the newer one displaces the older.
        assertEquals(listOf("HAZARD2"), order())
        q.markHandled(HAZARD, 2, atMs = 1_000)
        // A hazard handled at a time is not marked handled for good; offer and replace are refused
        // until atMs + HAZARD_REACK_MS, and that exact moment is accepted.
        assertFalse(q.isHandled(HAZARD, 2))
        assertFalse(q.offer(item(HAZARD, 2), 1_000 + CommsQueue.HAZARD_REACK_MS - 1))
        assertFalse(q.replace(item(HAZARD, 2), 1_000 + CommsQueue.HAZARD_REACK_MS - 1))
        assertTrue(q.offer(item(HAZARD, 2), 1_000 + CommsQueue.HAZARD_REACK_MS))
    }

    @Test fun movePeerUpdatesOnlyAQueuedCallWithAPeer() {
        q.offer(item(PEER, 7, peer = PeerInfo(alertId = 70, type = "sos", lat = 1.0, lon = 2.0)), 0)
        q.offer(item(PEER, 8), 0)
        assertTrue(q.movePeer(7, 3.0, 4.0))
        assertEquals(PeerInfo(alertId = 70, type = "sos", lat = 3.0, lon = 4.0), q.find(PEER, 7)!!.peer)
        // False for a queued call without peer info and for an unknown id.
        assertFalse(q.movePeer(8, 3.0, 4.0))
        assertFalse(q.movePeer(9, 3.0, 4.0))
    }
}
