package com.ralroria.guardian

import org.json.JSONObject

/**
 * Offline outbound-message queue.
 *
 * ALARM-class frames (alert / alert_cancel) must survive; everything else is
 * disposable. Frames are drained in order. Above CAP the oldest non-alarm
 * frame is evicted; alarm frames are never dropped.
 */
class OfflineQueue {
    private val queue = ArrayDeque<JSONObject>()

    /** Alarm-class frames must survive; everything else is disposable. */
    fun add(frame: JSONObject) {
        // Added before the cap check: with 50 alarm frames queued, a new non-alarm frame is itself
        // the one evicted.
        queue.add(frame)
        if (queue.size > CAP) {
            // Evict the OLDEST non-alarm frame; if none exist, nothing is dropped.
            val idx = queue.indexOfFirst { !isAlarmClass(it) }
            // At most one frame leaves per add; if all are alarm frames the queue grows past CAP
            // without limit.
            if (idx >= 0) queue.removeAt(idx)
        }
    }

    /** Take everything (oldest first) and empty the queue. */
    fun drain(): List<JSONObject> {
        // Copied before clearing, so the returned list keeps the frames.
        val out = queue.toList()
        queue.clear()
        return out
    }

    companion object {
        const val CAP = 50

        fun isAlarmClass(f: JSONObject): Boolean {
            // optString gives "" for a missing "t", so untyped frames count as disposable.
            val t = f.optString("t")
            return t == "alert" || t == "alert_cancel"
        }
    }
}
