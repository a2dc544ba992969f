package com.ralroria.guardian

// Skeleton: filled in from its callers.
object VisitRating {
    fun valid(status: String?): Boolean = status != null
    fun cleanNote(note: String): String = note.trim()
}
