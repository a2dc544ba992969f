package com.ralroria.guardian

/**
 * Every update replaces the call object.
 */
internal class PublishCallState(private val st: CallState) : (Bus.State) -> Bus.State {
    override fun invoke(cur: Bus.State): Bus.State =
        // A call that is no longer live also resets the two call flags.
        if (st.live) cur.copy(call = st)
        else cur.copy(call = st, callMuted = false, callSpeaker = false)
}
