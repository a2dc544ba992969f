/*
 * Activates an "assist" alert, resetting delivered and acknowledged, and keeps any note.
 */
package com.ralroria.guardian

internal object RollcallReplyState : (Bus.State) -> Bus.State {
    override fun invoke(st: Bus.State): Bus.State =
        st.copy(alertActive = true, alertType = "assist", alertDelivered = false, alertAcked = false)
}
