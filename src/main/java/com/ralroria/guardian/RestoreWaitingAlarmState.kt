/*
 * Reactivates an alert of the given type with delivered and acknowledged reset, keeping any note.
 */
package com.ralroria.guardian

internal class RestoreWaitingAlarmState(private val type: String) : (Bus.State) -> Bus.State {
    override fun invoke(st: Bus.State): Bus.State =
        st.copy(alertActive = true, alertType = type, alertDelivered = false, alertAcked = false)
}
