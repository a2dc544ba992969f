package com.ralroria.guardian

// Skeleton: filled in from its callers.
object HazardRisk {
    fun rank(priority: String): Int = 3
}
