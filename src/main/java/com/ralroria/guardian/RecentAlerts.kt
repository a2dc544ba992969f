package com.ralroria.guardian

/**
 * Selection logic for the recent alerts panel: only resolved alerts, in the given order, and at
 * most [limit] of them.
 */
object RecentAlerts {
    /**
     * The input order is kept and limit counts only resolved alerts.
     */
    fun visible(all: List<RecentAlert>, limit: Int = 8): List<RecentAlert> =
        all.filter { it.status == "resolved" }.take(limit)
}
