/*
 * Activates an alert of the given type, resetting delivered, acknowledged and its note.
 */
package com.ralroria.guardian

internal class RaiseAlertState(private val type: String) : (Bus.State) -> Bus.State {
    override fun invoke(st: Bus.State): Bus.State =
        st.copy(alertActive = true, alertType = type, alertDelivered = false, alertAcked = false, alertNote = "")
}
