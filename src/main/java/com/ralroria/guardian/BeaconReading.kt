package com.ralroria.guardian

/** One beacon heard during a scan: a stable identifier and its signal strength. */
data class BeaconReading(val id: String, val rssi: Int)
