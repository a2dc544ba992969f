package com.ralroria.guardian

/**
 * Where a hazard card sits in the comms queue, by its priority. Hazards rank one step above a
 * broadcast of the same priority, except that an emergency is already the top.
 */
object HazardRisk {
    /**
     * Worst first, on CommsItem's scale: 0 for an emergency, 1 for an urgent or high-risk hazard
     * (the rank a call and a rollcall share), 2 for anything else, a caution included.
     */
    fun rank(priority: String): Int = when (priority) {
        "emergency" -> 0
        "urgent", "high" -> 1
        else -> 2
    }
}
