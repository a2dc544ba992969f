package com.ralroria.guardian

/*
 * Rules for layering alerts. No Android dependency, so it can be tested as pure Kotlin.
 */

/** Severity ordering for layering decisions; higher is more serious. */
fun alarmRank(type: String): Int = when (type) {
    "sos", "man_down", "silent" -> 2
    "assist" -> 0
    else -> 1 // any other type
}

/** What to do when a new alert arrives while one may be active. */
fun nextAction(activeType: String?, newType: String): String = when {
    activeType == null -> "raise"
    // Strictly higher rank is needed, so an alert of equal rank never replaces the active one.
    alarmRank(newType) > alarmRank(activeType) -> "upgrade"
    else -> "ignore"
}

/** Whether local triggers stay live while the given alert is active. */
fun triggersStayLive(activeType: String?): Boolean =
    activeType == null || alarmRank(activeType) < 2
