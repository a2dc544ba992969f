package com.ralroria.guardian

/** A saved place for auto check-in: a circle of [radius] metres around lat/lon. */
data class Zone(val name: String, val lat: Double, val lon: Double, val radius: Double = 150.0)
