package com.ralroria.guardian

/**
 * Starts a fresh alarm: unsent, unacked, and any earlier note is cleared.
 */
internal class RaiseAlertState(private val type: String) : (Bus.State) -> Bus.State {
    override fun invoke(st: Bus.State): Bus.State =
        st.copy(isAlarm = true, alertType = type, alertSent = false, alertAcked = false, alertNote = "")
}
