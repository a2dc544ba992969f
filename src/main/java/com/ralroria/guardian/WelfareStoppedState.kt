/*
 * Sets the welfare end time to zero; other welfare fields stay unchanged.
 */
package com.ralroria.guardian

internal object WelfareStoppedState : (Bus.State) -> Bus.State {
    override fun invoke(st: Bus.State): Bus.State =
        st.copy(welfareEndsAt = 0L)
}
