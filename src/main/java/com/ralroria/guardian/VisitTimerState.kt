/*
 * Sets welfare end time from a timer plan and its length in seconds.
 */
package com.ralroria.guardian

internal class VisitTimerState(private val plan: VisitModel.TimerPlan, private val secs: Int) : (Bus.State) -> Bus.State {
    /**
     * The plan must be a TimerPlan.Run, otherwise the cast throws ClassCastException.
     */
    override fun invoke(st: Bus.State): Bus.State =
        st.copy(
            welfareEndsAt = (plan as VisitModel.TimerPlan.Run).endsAt,
            welfareSeconds = secs
        )
}
