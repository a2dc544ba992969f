/*
 * Clears the active zone by setting it to null, leaving timers untouched.
 */
package com.ralroria.guardian

internal object WelfareStopState : (Bus.State) -> Bus.State {
    override fun invoke(st: Bus.State): Bus.State =
        st.copy(zoneActive = null)
}
