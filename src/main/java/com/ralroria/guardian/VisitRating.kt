package com.ralroria.guardian

/**
 * The pure visit-rating rules: which answers can be sent and how the note is cleaned.
 */
object VisitRating {
  /** Maximum length of a rating note. */
  private const val NOTE_MAX = 500

  /** Only the two answers the screen offers; null (nothing picked) or "" is not a rating. */
  fun valid(status: String?): Boolean = status == "safe" || status == "unsafe"

  /** Normalize a note before it leaves the device: trimmed + bounded. */
  fun cleanNote(note: String): String = note.trim().take(NOTE_MAX)
}
