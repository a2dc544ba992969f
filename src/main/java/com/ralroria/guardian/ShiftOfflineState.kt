/*
 * Stops the shift check and sets its message to the service's offline string.
 */
package com.ralroria.guardian

internal class ShiftOfflineState(private val service: GuardianService) : (Bus.State) -> Bus.State {
    override fun invoke(st: Bus.State): Bus.State =
        st.copy(shiftChecking = false, shiftMsg = service.getString(R.string.shift_offline))
}
