package com.ralroria.guardian

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineQueueTest {
    private fun f(t: String?, n: Int) = JSONObject().put("t", t).put("n", n)
    private fun names(l: List<JSONObject>) = l.map { "${it.optString("t")}${it.getInt("n")}" }

    /**
     * Frames 0 to CAP-1 fill the queue. Frame 50 pushes out the oldest non-alarm frame, the
     * untyped 1. Frame 51 pushes out msg2. The alert at the head is never evicted.
     */
    @Test fun overCapEvictsOldestNonAlarmFrameOnly() {
        val q = OfflineQueue()
        q.add(f("alert", 0))
        q.add(f(null, 1))
        for (i in 2..OfflineQueue.CAP - 1) q.add(f("msg", i))
        q.add(f("alert_cancel", 50))
        q.add(f("msg", 51))
        val out = q.drain()
        assertEquals(OfflineQueue.CAP, out.size)
        assertEquals(listOf("alert0", "msg3"), names(out).take(2))
        assertEquals(listOf("msg49", "alert_cancel50", "msg51"), names(out).takeLast(3))
        assertTrue(q.drain().isEmpty())
    }

    /**
     * When every held frame is an alarm, a new non-alarm frame is dropped. A new alarm is still
     * kept, so the queue grows to CAP + 1.
     */
    @Test fun allAlarmQueueKeepsEveryAlarmAndDropsNewcomer() {
        val q = OfflineQueue()
        for (i in 1..OfflineQueue.CAP) q.add(f(if (i % 2 == 0) "alert" else "alert_cancel", i))
        q.add(f("msg", 0))
        q.add(f("alert", 99))
        val out = q.drain()
        assertEquals(OfflineQueue.CAP + 1, out.size)
        assertEquals("alert99", names(out).last())
    }
}
