package com.ralroria.guardian

/** A live visit as the server reports it. */
data class Visit(
  val id: Long,
  val place: String,
  val startedAt: Long,   // epoch ms
  val timerSeconds: Int, // 0 = no timer
  val welfareEndsAt: Long? = null,
)
