/*
 * Starts a location self-test by setting running and clearing any earlier result.
 */
package com.ralroria.guardian

internal object RtlsSelftestStartedState : (Bus.State) -> Bus.State {
    override fun invoke(st: Bus.State): Bus.State =
        st.copy(rtlsSelftestRunning = true, rtlsSelftestResult = "")
}
