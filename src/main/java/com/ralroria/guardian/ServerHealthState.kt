/*
 * Copies server health from a JSON message into the state: health, zone and last-heard age.
 */
package com.ralroria.guardian

import org.json.JSONObject

internal class ServerHealthState(private val m: JSONObject) : (Bus.State) -> Bus.State {
    /**
     * A missing or null "zone" becomes null, and a missing or null "heardAgeMs" becomes -1.
     */
    override fun invoke(st: Bus.State): Bus.State =
        st.copy(
            rtlsHealth = m.optString("health", ""),
            rtlsZone = if (m.isNull("zone")) null else m.optString("zone"),
            rtlsHeardAgeMs = if (m.isNull("heardAgeMs")) -1L else m.optLong("heardAgeMs", -1L)
        )
}
