package com.ralroria.guardian

/** A past alert, for display in the recent alerts panel. */
data class RecentAlert(
    val id: Long,
    val type: String,
    val status: String,
    val createdAt: Long,
    val resolvedAt: Long?,
    val debriefs: Int,          // number of debriefs
    val skipped: Boolean,
    val canDebrief: Boolean,
)
