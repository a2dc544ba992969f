package com.ralroria.guardian

import kotlin.math.sqrt

/**
 * Pure shake-pattern state machine — split out from [ShakeSensor] so the logic is testable (and
 * tunable) without Android hardware: feed it accelerometer samples, it decides when the pattern was
 * made.
 *
 * Hysteresis: a hard shake's acceleration must drop below [rearmG] before the *next* strike can
 * count, so one continuous shake is roughly a single strike (it can't blast a fast false SOS off on
 * its own). A real SOS is then a deliberate parts-of-a-second burst of at least [peaksNeeded]
 * strikes inside [windowMs]; [minGapMs] floors how soon a second strike can land after the first.
 * After firing there's a [cooldownMs] quiet period.
 */
class ShakeDetector(
    /** Strike threshold in g (~1g gravity at rest). A strike fires when accel reaches this. */
    private val thresholdG: Float = 2.70f,
    /** Re-arm threshold in g: strikes can resume only after accel drops below this. */
    private val rearmG: Float = 1.60f,
    /** Strikes required inside [windowMs]. */
    private val peaksNeeded: Int = 3,
    private val windowMs: Long = 1_500L,
    private val minGapMs: Long = 90L,
    private val cooldownMs: Long = 5_000L,
) {
    private val peaks = ArrayDeque<Long>()
    private var armed = true
    /**
     * MIN_VALUE means no cooldown is in force, so the first strike is never blocked.
     */
    private var cooldownUntil = Long.MIN_VALUE

    /**
     * Feed one accelerometer sample. [ts] is a monotonic timestamp in ms. Returns true exactly once
     * when a full shake pattern lands (then clears; one SOS per pattern).
     */
    fun onSample(ts: Long, x: Float, y: Float, z: Float): Boolean {
        val g = sqrt(x * x + y * y + z * z) / G
        // Falling below the re-arm level resets the hysteresis; values between rearmG and
        // thresholdG leave armed unchanged.
        if (g < rearmG) { armed = true; return false }
        if (g < thresholdG || !armed) return false
        // Disarming happens before the cooldown and gap checks, so a strike rejected by either
        // still needs a drop below rearmG before the next one counts.
        armed = false
        if (ts < cooldownUntil) return false
        if (peaks.isNotEmpty() && ts - peaks.last() < minGapMs) return false
        peaks.addLast(ts)
        // Strikes older than windowMs before this one are dropped; with the defaults, 3 strikes
        // within 1.5 s fire.
        while (peaks.isNotEmpty() && ts - peaks.first() > windowMs) peaks.removeFirst()
        if (peaks.size >= peaksNeeded) {
            peaks.clear(); cooldownUntil = ts + cooldownMs
            return true
        }
        return false
    }

    fun reset() { peaks.clear(); armed = true; cooldownUntil = Long.MIN_VALUE }

    companion object { const val G = 9.81f }
}
