/*
 * Sets the welfare timer's end time and length in seconds from the given values.
 */
package com.ralroria.guardian

internal class StartWelfareState(private val endsAt: Long, private val seconds: Int) : (Bus.State) -> Bus.State {
    override fun invoke(st: Bus.State): Bus.State =
        st.copy(welfareEndsAt = endsAt, welfareSeconds = seconds)
}
