/*
 * Moves the welfare timer's end time to the given value only.
 */
package com.ralroria.guardian

internal class WelfareCheckinState(private val endsAt: Long) : (Bus.State) -> Bus.State {
    override fun invoke(st: Bus.State): Bus.State =
        st.copy(welfareEndsAt = endsAt)
}
