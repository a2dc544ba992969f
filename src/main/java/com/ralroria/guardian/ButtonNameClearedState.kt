/*
 * Turns off the button's paired and connected flags and clears its name.
 */
package com.ralroria.guardian

internal object ButtonNameClearedState : (Bus.State) -> Bus.State {
    override fun invoke(st: Bus.State): Bus.State =
        st.copy(buttonPaired = false, buttonConnected = false, buttonName = "")
}
