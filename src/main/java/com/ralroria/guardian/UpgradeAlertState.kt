package com.ralroria.guardian

/**
 * Changes the alert type and resets sent/acked, leaving alertActive as is.
 */
internal class UpgradeAlertState(private val type: String) : (Bus.State) -> Bus.State {
    override fun invoke(st: Bus.State): Bus.State =
        st.copy(alertType = type, alertDelivered = false, alertAcked = false)
}
