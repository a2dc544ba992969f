package com.ralroria.guardian

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

/**
 * The pure visit logic: outbound message shapes, parsing of inbound visit messages, place
 * cleanup and the timer decision.
 */
object VisitModel {
  /** Allowed check-in timers, in seconds: none, 30 min, 1 h, 2 h. */
  val TIMERS = listOf(0, 1800, 3600, 7200)

  /** Maximum length of a place label. */
  const val PLACE_MAX = 120

  /**
   * Keep leaves the installed timer untouched.
   */
  sealed class TimerPlan {
    object Keep : TimerPlan()
    /** Install a timer ending at this epoch ms. */
    data class Run(val endsAt: Long) : TimerPlan()
    /**
     * Clear removes the installed timer.
     */
    object Clear : TimerPlan()
  }

  /** The outbound check-in. `place` is required for `in`; coords are optional GPS. */
  fun inMessage(place: String, lat: Double?, lon: Double?, timerSeconds: Int): JSONObject {
    // Any other value is refused before a message is built, so the server only ever sees one of
    // the four timers.
    require(timerSeconds in TIMERS) { "timerSeconds must be one of $TIMERS" }
    val cleanPlace = cleanPlace(place)
    // Checked after cleanup, so a label of only whitespace counts as missing.
    require(cleanPlace.isNotEmpty()) { "place is required" }
    return JSONObject().put("t", "visit").put("action", "in")
      .put("place", cleanPlace).put("timerSeconds", timerSeconds)
      .apply { if (lat != null && lon != null) put("lat", lat).put("lon", lon) }
  }

  /** The outbound check-out. */
  fun outMessage(): JSONObject = JSONObject().put("t", "visit").put("action", "out")

  /** Normalize a place label before it leaves the device: trimmed + bounded. */
  fun cleanPlace(place: String): String = place.trim().take(PLACE_MAX)

  /** `visit_refused` reason, trimmed; "" if absent. */
  fun parseRefused(json: JSONObject): String =
    if (json.has("reason") && !json.isNull("reason")) json.optString("reason", "").trim() else ""

  /** The place named in a left-q message; null if absent or empty. */
  fun parseLeftQ(json: JSONObject): String? =
    if (json.has("place") && !json.isNull("place")) json.optString("place").ifEmpty { null } else null

  /** The visit id in a left-q message; null if absent. */
  fun parseLeftQVisitId(json: JSONObject): Long? =
    if (json.has("visitId") && !json.isNull("visitId")) json.optLong("visitId") else null

  /** The place label from a JSON envelope; null if absent, blank or unparsable. */
  fun parsePlace(envelopePlaintext: String?): String? {
    envelopePlaintext ?: return null
    return try {
      val json = JSONObject(envelopePlaintext)
      // isNull is true both for an absent key and an explicit JSON null.
      if (json.isNull("place")) null
      else json.optString("place", "").trim().ifEmpty { null }
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Parse a `visit` state snapshot; null when it carries no visit object or one without an id.
   */
  fun parseVisitState(json: JSONObject): Visit? {
    val v = json.optJSONObject("visit") ?: return null
    // Without this check optLong would quietly return 0 and produce a visit with id 0.
    if (!v.has("id") || v.isNull("id")) return null
    return Visit(
      id = v.optLong("id"),
      place = v.optString("place", ""),
      startedAt = epochMs(v.optLong("startedAt", 0L)),
      timerSeconds = v.optInt("timerSeconds", 0),
      welfareEndsAt = if (v.has("welfareEndsAt") && !v.isNull("welfareEndsAt"))
        epochMs(v.optLong("welfareEndsAt", 0L)).takeIf { it > 0L } else null,
    )
  }

  /**
   * Clear the left-q alert only when a stored visit id exists and matches the envelope's
   * visit id, or the reported visit id when the envelope carries none.
   */
  fun shouldClearLeftQ(
    envelopeVisitId: Long?,
    storedVisitId: Long?,
    reportedVisitId: Long?,
  ): Boolean {
    storedVisitId ?: return false
    // A null envelope id falls back to the reported id; if both are null the comparison is false.
    return storedVisitId == (envelopeVisitId ?: reportedVisitId)
  }

  /**
   * The timer decision, given the reported state and what is currently installed: a live
   * welfare window already installed for this visit is kept, any other live window is run,
   * and an installed timer with no live window is cleared. `nowMs` (epoch ms) fences
   * windows that have already lapsed.
   */
  fun timerPlan(
    visit: Visit?,
    deadlineWelfareVisitId: Long,
    deadlineWelfareEndsAt: Long,
    nowMs: Long,
  ): TimerPlan {
    // No snapshot means nothing to decide, so whatever is installed stays.
    if (visit == null) return TimerPlan.Keep
    val welfareEndsAt = visit.welfareEndsAt
    return when {
      // A window at or before nowMs counts as lapsed and falls through to the clear branch.
      welfareEndsAt != null && welfareEndsAt > nowMs ->
        if (deadlineWelfareVisitId == visit.id && deadlineWelfareEndsAt == welfareEndsAt)
          // Only an exact match on both visit id and end time keeps the timer; a moved deadline
          // reinstalls it.
          TimerPlan.Keep else TimerPlan.Run(welfareEndsAt)
      // -1 marks that no welfare timer is installed, so there is nothing to clear.
      deadlineWelfareVisitId != -1L -> TimerPlan.Clear
      else -> TimerPlan.Keep
    }
  }

  /** Epoch ms or epoch seconds in; epoch ms out. */
  private fun epochMs(value: Long): Long = if (value in 1 until 100_000_000_000L) value * 1000L else value

  /** The status line: where you are and when you got there. */
  fun subtitle(visit: Visit, timeZone: TimeZone): String =
    "At ${visit.place} since ${since(visit, timeZone)}"

  /** Start time as HH:mm in the given time zone (injected so tests don't depend on the host). */
  fun since(visit: Visit, timeZone: TimeZone): String =
    SimpleDateFormat("HH:mm", Locale.ROOT).apply { this.timeZone = timeZone }
      .format(Date(visit.startedAt))

  /** The manual welfare-check answer. */
  fun stillHereMessage(): JSONObject = JSONObject().put("t", "visit").put("action", "still_here")
}
