/*
 * Marks the current alert as acknowledged and changes no other field of the state.
 */
package com.ralroria.guardian

internal object ShowAckedState : (Bus.State) -> Bus.State {
    override fun invoke(st: Bus.State): Bus.State =
        st.copy(alertAcked = true)
}
