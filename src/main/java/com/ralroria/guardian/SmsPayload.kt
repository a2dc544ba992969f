/*
 * Builds and reads the one-line SMS alert body. format turns an alert type, device ID, optional
 * fix and timestamp into that line, and parse turns a line back into Parsed. PATTERN decides which
 * lines parse accepts.
 */
package com.ralroria.guardian

import java.util.Locale

/**
 * The SMS wire format:
 *
 *   RB [SOS|SILENT|MANDOWN] [deviceId] [lat,lng|-] [unix_seconds]
 */
object SmsPayload {

    /** '-' stands where no location fix exists. */
    fun format(type: String, deviceId: String, lat: Double?, lng: Double?,
               unixSeconds: Long): String? {
        val tag = typeToken(type) ?: return null
        // Whitespace runs become underscores so the ID stays one token; "unit 7" gives "unit_7",
        // and a blank ID gives "unknown".
        val id = deviceId.trim().replace("\\s+".toRegex(), "_").ifEmpty { "unknown" }
        val loc = if (lat != null && lng != null && !lat.isNaN() && !lng.isNaN())
            // Uses five decimals in the US locale, so '.' is always the decimal point; 51.5 and
            // -0.12 give "51.50000,-0.12000".
            String.format(Locale.US, "%.5f,%.5f", lat, lng) else "-"
        return "RB $tag $id $loc $unixSeconds"
    }

    /** The inverse of [format]. Null on malformed input. */
    fun parse(body: String): Parsed? {
        val t = PATTERN.matchEntire(body.trim()) ?: return null
        val (tag, id, loc, ts) = t.destructured
        // PATTERN admits only three tags, so else always means MANDOWN.
        val type = when (tag) { "SOS" -> "sos"; "SILENT" -> "silent"; else -> "man_down" }
        var lat: Double? = null; var lng: Double? = null
        if (loc != "-") {
            val parts = loc.split(",")
            lat = parts[0].toDouble(); lng = parts[1].toDouble()
        }
        // A timestamp too long for a Long makes parse return null.
        return Parsed(type, id, lat, lng, ts.toLongOrNull() ?: return null)
    }

    fun typeToken(type: String): String? = when (type) {
        "sos" -> "SOS"
        "silent" -> "SILENT"
        "man_down" -> "MANDOWN"
        else -> null            // unknown type is rejected, not guessed
    }

    val PATTERN = Regex(
        """^RB (SOS|SILENT|MANDOWN) (\S+) (-?\d{1,2}\.\d+,-?\d{1,3}\.\d+|-) (\d+)$""")

    data class Parsed(val type: String, val deviceId: String, val lat: Double?,
                      val lon: Double?, val unixSeconds: Long)
}
