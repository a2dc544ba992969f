/*
 * Zeroes the welfare end time and clears the active zone together in one step.
 */
package com.ralroria.guardian

internal object ZoneTimerClearState : (Bus.State) -> Bus.State {
    override fun invoke(st: Bus.State): Bus.State =
        st.copy(
            welfareEndsAt = 0L,
            zoneActive = null
        )
}
