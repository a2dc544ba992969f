/*
 * Replaces the state's visit with the one given to the constructor.
 */
package com.ralroria.guardian

internal class VisitState(private val v: Visit) : (Bus.State) -> Bus.State {
    override fun invoke(st: Bus.State): Bus.State = st.copy(visit = v)
}
