package com.ralroria.guardian

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageThreadTest {
    private fun m(id: Long, dir: String = "out", readAt: Long? = null, text: String = "t$id") = ChatMessage(id, id, dir, "s", text, readAt)

    /**
     * The thread is not ready until its first sync, even an empty one. Re-adding an id replaces
     * the text but keeps its readAt. markAllRead returns false when nothing changed.
     */
    @Test fun addDedupesByIdWithoutUnreadingAndSyncNeverRemoves() {
        val th = MessageThread()
        assertFalse(th.ready)
        assertTrue(th.add(m(2)))
        th.add(m(5, "in"))
        assertTrue(th.markAllRead(100))
        assertFalse(th.markAllRead(200))
        assertFalse(th.add(m(2, text = "edited")))
        assertEquals(m(2, readAt = 100, text = "edited"), th.messages()[0])
        th.sync(emptyList())
        assertTrue(th.ready)
        // Sync merges by id and keeps messages held only locally. The list comes out sorted by id.
        th.sync(listOf(m(9), m(1), m(3, readAt = 7)))
        assertEquals(listOf(1L, 2L, 3L, 5L, 9L), th.messages().map { it.id })
        assertEquals(2, th.unreadCount())
    }

    /**
     * With cap 3, adding id 5 returns true, yet 5 is the lowest id and is the one dropped. Adding
     * 40 then drops 10.
     */
    @Test fun overCapDropsLowestIdEvenWhenJustAdded() {
        val th = MessageThread(cap = 3)
        for (id in listOf(10L, 20L, 30L)) th.add(m(id))
        assertTrue(th.add(m(5)))
        th.add(m(40))
        assertEquals(listOf(20L, 30L, 40L), th.messages().map { it.id })
    }
}
