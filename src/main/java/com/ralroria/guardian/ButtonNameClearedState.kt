package com.ralroria.guardian

/**
 * Presence goes back to unknown, not merely disconnected.
 */
internal object ButtonNameClearedState : (Bus.State) -> Bus.State {
    override fun invoke(st: Bus.State): Bus.State =
        st.copy(buttonPresenceKnown = false, buttonConnected = false, buttonName = "")
}
