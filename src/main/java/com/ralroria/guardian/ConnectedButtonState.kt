/*
 * Marks the button paired, sets connected from the constructor flag, and takes the current button
 * name from the service's prefs each time it is applied.
 */
package com.ralroria.guardian

internal class ConnectedButtonState(private val connected: Boolean, private val service: GuardianService) : (Bus.State) -> Bus.State {
    override fun invoke(st: Bus.State): Bus.State =
        st.copy(
            buttonPaired = true,
            buttonConnected = connected,
            buttonName = service.prefs.buttonName
        )
}
