/*
 * Ends the self-test with the given result; health and zone change only on success.
 */
package com.ralroria.guardian

internal class ServerZoneState(
    private val ok: Boolean,
    private val zone: String,
    private val result: String
) : (Bus.State) -> Bus.State {
    /**
     * For example, with ok = false the earlier health and zone stay, but running still turns off.
     */
    override fun invoke(st: Bus.State): Bus.State =
        st.copy(
            rtlsHealth = if (ok) "covered" else st.rtlsHealth,
            rtlsZone = if (ok) zone else st.rtlsZone,
            rtlsSelftestRunning = false,
            rtlsSelftestResult = result
        )
}
