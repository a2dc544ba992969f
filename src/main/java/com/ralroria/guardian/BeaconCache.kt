package com.ralroria.guardian

/**
 * Holds the readings of the last completed beacon scan and hands them out
 * only while they are recent enough.
 */
class BeaconCache(private val freshMs: Long = 10_000L) {
    /**
     * Empty until the first put, so fresh() returns null before any scan has completed.
     */
    private var list: List<BeaconReading> = emptyList()
    private var at = 0L

    /** The cached readings, or null if none exist or they are older than freshMs. */
    @Synchronized fun fresh(now: Long): List<BeaconReading>? =
        if (at > 0L && now - at <= freshMs && list.isNotEmpty()) list else null

    /**
     * Replaces the readings wholesale; at is the caller's clock and must match the clock passed to
     * fresh().
     */
    @Synchronized fun put(readings: List<BeaconReading>, at: Long) {
        list = readings
        this.at = at
    }
}
