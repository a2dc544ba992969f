/*
 * Records the place the visit was left, as given, in the state.
 */
package com.ralroria.guardian

internal class VisitLeftState(private val where: String) : (Bus.State) -> Bus.State {
    override fun invoke(st: Bus.State): Bus.State = st.copy(visitLeftPlace = where)
}
