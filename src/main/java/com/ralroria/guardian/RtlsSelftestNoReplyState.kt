/*
 * Ends a running location self-test and sets its result to the service's no-reply string.
 */
package com.ralroria.guardian

internal class RtlsSelftestNoReplyState(private val service: GuardianService) : (Bus.State) -> Bus.State {
    override fun invoke(st: Bus.State): Bus.State =
        st.copy(rtlsSelftestRunning = false, rtlsSelftestResult = service.getString(R.string.rtls_selftest_noreply))
}
