package com.ralroria.guardian

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlarmOutboxTest {
    private var t = 1_000L
    private var up = true
    private val tries = mutableListOf<JSONObject>()
    private val sent = mutableListOf<JSONObject>()
    private var stored: String? = null
    private var saveFails = false
    private val store = object : AlarmOutbox.Store {
        override fun load() = stored
        override fun save(json: String?) {
            if (saveFails) throw IOException("disk full")
            stored = json
        }
    }

    /**
     * Every try is recorded; it counts as sent only while up, and the result mirrors sendLive.
     */
    private fun box() = AlarmOutbox(store, { JSONObject(it).let { m -> tries += m; if (up) sent += m }; up }, { t })
    private fun ok(b: AlarmOutbox, cid: String?, id: Long?) = b.onAlertOk(JSONObject().put("cid", cid).put("alertId", id))
    private fun wire() = sent.map { it.getString("t") }

    @Test fun alarmIsResentEveryResendMsUntilConfirmed() {
        val b = box()
        up = false
        val cid = b.raise("sos", JSONObject().put("lat", 1.5))
        assertEquals("sos", tries[0].getString("type"))
        assertEquals(1.5, tries[0].getDouble("lat"), 0.0)
        // One millisecond short of RESEND_MS: no retry yet.
        t += AlarmOutbox.RESEND_MS - 1; b.tick()
        assertEquals(1, tries.size)
        up = true
        t += 1; b.tick()
        assertEquals(listOf("alert"), wire())
        assertEquals(cid, sent[0].getString("cid"))
        // A confirmation must carry the alarm's own cid.
        assertFalse(ok(b, null, 4))
        assertFalse(ok(b, "other", 4))
        assertTrue(b.hasPending())
        assertTrue(ok(b, cid, 4))
        assertEquals(4L, b.alertIdFor(cid))
        assertFalse(b.hasPending())
        // The store is cleared once nothing is pending.
        assertNull(stored)
        // A confirmed alarm is never resent.
        t += 10 * AlarmOutbox.RESEND_MS; b.tick()
        assertEquals(1, sent.size)
    }

    @Test fun cancelWaitsBehindUnconfirmedAlarmAndKeepsOrder() {
        val b = box()
        val cid = b.raise("sos", JSONObject())
        b.cancel(JSONObject().put("why", "ok"))
        assertNull(b.shownAlarm())
        assertFalse(b.onHelloOk(JSONObject()))
        assertTrue(b.isWaiting(cid))
        // The cancel may not stop the SMS until it has gone out after the alarm's confirmation.
        assertFalse(b.cancelMayStopSms(cid))
        t += AlarmOutbox.RESEND_MS; b.tick()
        assertEquals(listOf("alert", "alert"), wire())
        up = false
        // The confirmation releases the held cancel, which is tried at once even while down.
        assertTrue(ok(b, cid, 1))
        assertEquals("alert_cancel", tries.last().getString("t"))
        assertTrue(b.hasPending())
        up = true; b.tick()
        assertEquals(listOf("alert", "alert", "alert_cancel"), wire())
        assertEquals(cid, sent.last().getString("cid"))
        assertEquals("ok", sent.last().getString("why"))
        assertTrue(b.cancelMayStopSms(cid))
        assertFalse(b.hasPending())
        up = false
        // With no alarm to refer to, the cancel carries no cid.
        b.cancel(JSONObject(), sameMoment = false)
        assertFalse(tries.last().has("cid"))
        b.raise("assist", JSONObject())
        // Only the new alert is pending; the cid-less cancel was not held.
        assertEquals(listOf(AlarmOutbox.KIND_ALERT), b.pending().map { it.getString("kind") })
    }

    @Test fun acksAndResolvesMatchOnlyTheirAlert() {
        val b = box()
        val cid = b.raise("sos", JSONObject())
        assertFalse(b.ackApplies(5, cid))
        assertTrue(ok(b, cid, 5))
        assertTrue(b.ackedOnConfirm(cid))
        assertTrue(b.ackApplies(5, cid))
        assertFalse(b.ackApplies(6, cid))
        b.noteServerAlert(9)
        assertTrue(b.ackApplies(9, null))
        b.clearServerAlert()
        assertFalse(b.ackApplies(9, null))
        val cid2 = b.raise("sos", JSONObject())
        assertFalse(b.ackedOnConfirm(cid))
        assertEquals(cid2, b.shownAlarm()!!.getString("cid"))
        assertEquals("sos", b.shownAlarm()!!.getString("type"))
        assertFalse(b.onResolve(5, cid))
        assertTrue(b.isResolved(5))
        b.cancel(JSONObject())
        assertTrue(b.onResolve(5, cid))
        assertFalse(b.onResolve(6, cid))
        assertTrue(b.onResolve(6, "unknown"))
        b.noteServerAlert(9)
        assertFalse(b.onResolve(8, null))
        assertTrue(b.onResolve(9, null))
        assertTrue(b.onResolve(null, null))
        // Twenty more alarms, confirmed with ids 1 to 20.
        val cids = (1L..20L).map { id -> b.raise("sos", JSONObject()).also { ok(b, it, id) } }
        ok(b, cids[0], 1)
        ok(b, b.raise("sos", JSONObject()), 21)
        // After 21 more confirmations, cid and cids[1] are forgotten; cids[0], confirmed again,
        // and cids[2] are kept.
        assertEquals(listOf(null, 1L, null, 3L), listOf(cid, cids[0], cids[1], cids[2]).map { b.alertIdFor(it) })
        // 21 ids hushed: the oldest, 100, drops out and 101 to 120 remain.
        for (id in 100L..120L) b.hush(id)
        assertFalse(b.isResolved(100))
        assertTrue(b.isResolved(101))
        // A null id never counts as resolved.
        assertFalse(b.isResolved(null))
    }

    @Test fun failedStoreWriteIsRetriedAndReloadResendsAtOnce() {
        saveFails = true
        val b = box()
        val cid = b.raise("man_down", JSONObject())
        // The failed write leaves the store empty, but the alarm stays pending and the next tick
        // writes again.
        assertNull(stored)
        saveFails = false
        b.tick()
        val held = JSONArray(stored).getJSONObject(0)
        assertEquals(cid, held.getString("cid"))
        // A second outbox reloads the stored alarm; hello_ok reports it, and the next tick sends
        // it at once.
        t += 5_000
        val again = box()
        assertTrue(again.onHelloOk(JSONObject()))
        again.tick()
        assertEquals(listOf("alert", "alert"), wire())
        saveFails = true
        assertTrue(ok(again, cid, 3))
        // The confirmation is kept pending until the store write that removes the alarm succeeds.
        assertTrue(again.hasPending())
        saveFails = false; again.tick()
        assertFalse(again.hasPending())
        assertNull(stored)
    }

    @Test fun reloadDropsBadEntriesAndUnreadableStore() {
        val msg = JSONObject().put("t", "alert").put("cid", "c1")
        fun e(kind: String, cid: String, m: JSONObject?) = JSONObject().put("kind", kind).put("cid", cid).put("msg", m)
        stored = JSONArray().put(e("alert", "c1", msg)).put(e("bogus", "c2", msg)).put(e("cancel", "", msg))
            .put(e("cancel", "c3", null)).put("text").put(e("cancel", "c4", JSONObject().put("t", "alert_cancel")))
            .toString()
        // Only c1 and c4 survive: the unknown kind, the empty cid, the null msg and the non-object
        // entry are dropped.
        assertEquals(listOf("c1", "c4"), box().pending().map { it.getString("cid") })
        // An unreadable store loads as empty.
        stored = "{not json"
        assertFalse(box().hasPending())
    }
}
