/*
 * Starts a zone timer: end time is now plus the given seconds, and the zone becomes active.
 */
package com.ralroria.guardian

internal class ZoneTimerState(private val seconds: Int, private val zone: String) : (Bus.State) -> Bus.State {
    /**
     * For example, seconds = 90 gives an end time 90,000 ms after the current clock.
     */
    override fun invoke(st: Bus.State): Bus.State =
        st.copy(
            welfareEndsAt = System.currentTimeMillis() + seconds * 1000L,
            welfareSeconds = seconds,
            zoneActive = zone
        )
}
