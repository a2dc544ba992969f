package com.ralroria.guardian

/**
 * Hardware-free SOS trigger: N screen on/off toggles within a
 * rolling window. Pure logic (timestamps in, decision out).
 */
class PowerPressCounter(
    private val required: Int = 5,
    private val windowMs: Long = 3_000
) {
    private val presses = ArrayDeque<Long>()
    private var lockedUntil = Long.MIN_VALUE

    /**
     * Record a toggle at [now] ms. Returns true when the [required]-th
     * toggle lands inside the window: the SOS trigger.
     */
    fun onToggle(now: Long): Boolean {
        // Compared before recording, so toggles inside the lockout never enter the window; a
        // trigger at 1000 with a 3000 window ignores everything until 4000, and each ignored
        // toggle restarts that gap.
        if (now < lockedUntil) {
            // Post-trigger lockout: toggles during it are ignored and
            // push the end of the lockout further out.
            lockedUntil = now + windowMs
            return false
        }
        presses.addLast(now)
        // Strictly greater, so a press exactly windowMs old still counts toward the trigger.
        while (presses.isNotEmpty() && now - presses.first() > windowMs) {
            presses.removeFirst()
        }
        if (presses.size >= required) {
            // Cleared so the presses that fired one SOS cannot count toward the next.
            presses.clear()
            lockedUntil = now + windowMs
            return true
        }
        return false
    }

    fun reset() {
        presses.clear()
        lockedUntil = Long.MIN_VALUE
    }
}
