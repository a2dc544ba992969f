package com.ralroria.guardian

/**
 * A pending visit-rating prompt. The notification names the place.
 */
data class VisitPrompt(
  val promptId: String, // sent back as id_str
  val zoneId: Long?,    // numeric zone id
  val zone: String,    // zone label
  val address: String, // address
) { val where: String get() = zone.ifEmpty { address } }
