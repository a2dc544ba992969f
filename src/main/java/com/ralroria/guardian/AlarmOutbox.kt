package com.ralroria.guardian

import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds alarms until the panel confirms them and resends them meanwhile; cancels
 * wait behind any unconfirmed alarm. The queue is persisted through [Store].
 */
internal class AlarmOutbox(
    private val store: Store,
    private val send: (String) -> Boolean,
    private val now: () -> Long,
) {
    interface Store {
        fun load(): String?

        @Throws(IOException::class)
        fun save(json: String?) // null clears
    }

    /** The newest alarm not cancelled, as its cid and type. */
    @Synchronized
    fun shownAlarm(): JSONObject? {
        val active = alarms().lastOrNull { !it.cancelled } ?: return null
        return JSONObject().put("cid", active.cid).put("type", active.msg.optString("type"))
    }

    @Synchronized
    fun hush(alertId: Long?) {
        if (alertId == null || alertId in resolvedIds) return
        resolvedIds.add(alertId)
        // Only the latest KEEP_IDS ids are kept; the oldest is dropped first.
        if (resolvedIds.size > KEEP_IDS) resolvedIds.removeFirst()
    }

    @Synchronized
    fun isResolved(alertId: Long?): Boolean = alertId != null && alertId in resolvedIds

    /** True when the ack is for the shown alarm; otherwise the ack is kept as an early one. */
    @Synchronized
    fun ackApplies(alertId: Long?, cid: String?): Boolean {
        // With a cid, the ack must match that cid's confirmed alert id; without one, it must match
        // the noted server alert id.
        if (ackForShownAlarm(alertId, if (cid != null) confirmedIds[cid] else serverAlertId)) return true
        if (alertId != null && alertId !in earlyAcks) {
            earlyAcks.add(alertId)
            if (earlyAcks.size > KEEP_IDS) earlyAcks.removeFirst()
        }
        return false
    }

    @Synchronized
    fun alertIdFor(cid: String?): Long? = cid?.let { confirmedIds[it] }

    /** True while an alarm that was not cancelled is still held. */
    @Synchronized
    fun onHelloOk(msg: JSONObject): Boolean = alarms().any { !it.cancelled }

    /** Marks the alert resolved; true when no alarm is shown and the resolve matches the known alert. */
    @Synchronized
    fun onResolve(alertId: Long?, cid: String?): Boolean {
        hush(alertId)
        // The alert is still hushed, but a resolve never clears a shown, uncancelled alarm.
        shownAlarm()?.let { return false }
        return if (cid != null) {
            val known = alertIdFor(cid)
            // When either id is unknown, the resolve counts as matching.
            known == null || alertId == null || alertId == known
        } else {
            serverAlertId == null || alertId == null || alertId == serverAlertId
        }
    }

    @Synchronized
    fun noteServerAlert(alertId: Long?) {
        serverAlertId = alertId
    }

    @Synchronized
    fun clearServerAlert() {
        serverAlertId = null
    }

    /** True when an ack for this cid's alert arrived before its confirmation. */
    @Synchronized
    fun ackedOnConfirm(cid: String?): Boolean {
        val id = alertIdFor(cid)
        return id != null && id in earlyAcks
    }

    @Synchronized
    fun hasPending(): Boolean = items.isNotEmpty() || unsaved

    @Synchronized
    fun pending(): List<JSONObject> = items.map { it.toJson() }

    /** Whether a cancel for this cid may also stop the SMS: not while its alert is still waiting. */
    @Synchronized
    fun cancelMayStopSms(cid: String?): Boolean = !isWaiting(cid)

    /** True while the alert with this cid is still held unconfirmed. */
    @Synchronized
    fun isWaiting(cid: String?): Boolean = cid != null && alarms().any { it.cid == cid }

    /** Queues a new alarm, sends it and returns its cid. */
    @Synchronized
    @Throws(JSONException::class)
    fun raise(type: String, extra: JSONObject): String {
        val cid = UUID.randomUUID().toString()
        lastCid = cid
        // A new alarm starts fresh, so a server id or ack from an earlier alarm cannot apply to
        // it.
        serverAlertId = null
        earlyAcks.clear()
        // Drop cancels still queued for earlier alarms.
        items.removeAll { it.kind == KIND_CANCEL }
        val item = Item(KIND_ALERT, cid, JSONObject(extra.toString()).put("t", "alert").put("type", type).put("cid", cid), now())
        items.add(item)
        save()
        sendAlarm(item)
        return cid
    }

    /**
     * Cancels every held alarm and queues a cancel, aimed at the newest alarm's cid
     * (or the last raised one) when [sameMoment] is set.
     */
    @Synchronized
    fun cancel(extra: JSONObject, sameMoment: Boolean = true) {
        val alarms = alarms()
        // Cancelled alarms stay queued and are still resent until the panel confirms them.
        for (alarm in alarms) alarm.cancelled = true
        val unsent = alarms.lastOrNull()
        // Without sameMoment the cancel names no cid and is stored under "none".
        val target = if (sameMoment) unsent?.cid ?: lastCid else null
        val payload = JSONObject(extra.toString()).put("t", "alert_cancel").apply {
            if (target != null) put("cid", target)
        }
        items.add(Item(KIND_CANCEL, target ?: "none", payload, now()))
        save()
        flushCancels()
    }

    /** Connection open: resend every held alarm, then any cancels that may go. */
    @Synchronized
    fun onOpen() {
        alarms().forEach { sendAlarm(it) }
        flushCancels()
    }

    @Synchronized
    fun onAlertOk(json: JSONObject): Boolean {
        val cid = json.optString("cid")
        // optString gives "" for a missing cid, so such replies confirm nothing.
        if (cid.isEmpty()) return false
        val alertId = if (json.has("alertId") && !json.isNull("alertId")) json.optLong("alertId") else null
        return confirm(cid, alertId)
    }

    /** Drops the confirmed alarm and remembers its server alert id. */
    private fun confirm(cid: String, alertId: Long?): Boolean {
        if (alertId != null) {
            // Removing before putting moves the cid to the end of the insertion order, so eviction
            // below always drops the oldest confirmation.
            confirmedIds.remove(cid)
            confirmedIds[cid] = alertId
            // At most KEEP_IDS (20) cids are remembered; the 21st drops the oldest.
            if (confirmedIds.size > KEEP_IDS) confirmedIds.remove(confirmedIds.keys.first())
        }
        val hit = items.find { it.kind == KIND_ALERT && it.cid == cid } ?: return false
        items.remove(hit)
        save()
        flushCancels()
        return true
    }

    @Synchronized
    fun tick() {
        val t = now()
        // For example, lastSend 1,000 and t 4,000 gives 3,000, so the alarm is resent.
        alarms().forEach { if (t - it.lastSend >= RESEND_MS) sendAlarm(it) }
        if (items.any { it.kind == KIND_CANCEL }) flushCancels()
        if (unsaved) save()
    }

    /** Cancels never overtake an unconfirmed alarm on the wire. */
    private fun flushCancels() {
        // While any alert is held, no cancel is sent, so the panel never sees a cancel before its
        // alarm.
        if (items.any { it.kind == KIND_ALERT }) return
        val out = items.filter { it.kind == KIND_CANCEL }
        for (item in out) {
            // Stops at the first failed send to keep the order; the rest wait for the next tick or
            // open.
            if (!trySend(item.msg)) break
            items.remove(item)
        }
        save()
    }

    private fun sendAlarm(item: Item) {
        // Set even when the send fails, so a failed alarm is retried RESEND_MS later rather than
        // on every tick.
        item.lastSend = now()
        trySend(item.msg)
    }

    /**
     * A throwing sender counts as a failed send.
     */
    private fun trySend(msg: JSONObject): Boolean = try {
        send(msg.toString())
    } catch (_: Exception) {
        false
    }

    private fun alarms() = items.filter { it.kind == KIND_ALERT }

    /**
     * An unreadable store yields an empty queue instead of failing construction.
     */
    private fun load(): MutableList<Item> = try {
        val arr = JSONArray(store.load() ?: "[]")
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val kind = o.optString("kind")
            val cid = o.optString("cid")
            val msg = o.optJSONObject("msg")
            // Entries with an unknown kind, an empty cid or no msg are dropped.
            if ((kind == KIND_ALERT || kind == KIND_CANCEL) && cid.isNotEmpty() && msg != null)
                Item(kind, cid, msg, o.optLong("at", 0), o.optBoolean("cancelled", false))
            else null
        }.toMutableList()
    } catch (_: Exception) {
        mutableListOf()
    }

    private fun save() {
        // An empty queue is saved as null, which clears the store.
        val raw = if (items.isEmpty()) null else JSONArray().also { arr -> items.forEach { arr.put(it.toJson()) } }.toString()
        // Skips identical writes, unless an earlier write failed.
        if (raw == lastSaved && !unsaved) return
        try {
            store.save(raw)
            lastSaved = raw
            unsaved = false
        } catch (e: Exception) {
            // The next save retries the write.
            unsaved = true
        }
    }

    class Item(
        val kind: String,
        val cid: String,
        val msg: JSONObject,
        val at: Long,
        var cancelled: Boolean = false,
        var lastSend: Long = 0,
    )

    /**
     * lastSend is not stored, so after a reload it is 0 and the next tick resends at once.
     */
    private fun Item.toJson(): JSONObject = JSONObject()
        .put("kind", kind)
        .put("cid", cid)
        .put("msg", JSONObject(msg.toString()))
        .put("at", at)
        .put("cancelled", cancelled)

    companion object {
        const val KIND_ALERT = "alert"
        const val KIND_CANCEL = "cancel"
        const val RESEND_MS = 3_000L
        private const val KEEP_IDS = 20

        /** True when the ack names the alert id of the shown alarm. */
        fun ackForShownAlarm(alertId: Long?, shownId: Long?): Boolean =
            alertId != null && shownId != null && alertId == shownId

        /** Acks vibrate unless the mode is silent. */
        fun ackVibrates(ringerMode: String?): Boolean = ringerMode != "silent"
    }

    /** Held until the panel confirms. */
    private val items: MutableList<Item> = load()
    /**
     * Starting from the stored text lets the first save skip a write that changes nothing.
     */
    private var lastSaved: String? = store.load()
    private var unsaved = false

    /** cid -> server alert id. */
    private val confirmedIds = LinkedHashMap<String, Long>()

    /** Server alert id noted for the current alarm. */
    private var serverAlertId: Long? = null
    private val resolvedIds = ArrayDeque<Long>()

    /** Acks seen before the alert was confirmed. */
    private val earlyAcks = ArrayDeque<Long>()

    private var lastCid: String? = null
}
