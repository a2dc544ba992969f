package com.ralroria.guardian

/**
 * Keeps the strongest rssi seen per beacon identifier; [result] returns up to
 * [max] of them, strongest first.
 */
internal class BeaconAggregator(private val max: Int = 200) {
    private val best = HashMap<String, Int>()

    @Synchronized
    fun add(frame: ByteArray?, mac: String?, rssi: Int) {
        // Readings outside -127..0 are ignored.
        if (rssi > 0 || rssi < -127) return
        for (id in BeaconParser.identifiers(frame, mac)) {
            val cur = best[id]
            // One frame may yield several identifiers; each keeps its highest rssi.
            if (cur == null || rssi > cur) best[id] = rssi
        }
    }

    @Synchronized
    fun result(): List<BeaconReading> =
        best.entries.sortedByDescending { it.value }.take(max).map { BeaconReading(it.key, it.value) }

    @Synchronized
    fun clear() = best.clear()
}
