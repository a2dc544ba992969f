package com.ralroria.guardian

/**
 * A roll-call reply always raises an unsent, unacked assist alarm.
 */
internal object RollcallReplyState : (Bus.State) -> Bus.State {
    override fun invoke(st: Bus.State): Bus.State =
        st.copy(isAlarm = true, alertType = "assist", alertSent = false, alertAcked = false)
}
