/*
 * Holds one peer alert announcement decoded from JSON, plus derived properties for navigation,
 * display place, who raised it and alert category. fromJson rejects an object without a non-null
 * alertId and fills absent or null fields with defaults.
 */
package com.ralroria.guardian

import org.json.JSONObject

/** One peer alert announcement, parsed from JSON. */
data class PeerInfo(
    val alertId: Long,
    val type: String,            // sos | man_down | assist
    val typeLabel: String = "",
    val from: String = "",
    val wearer: String? = null,
    val where: String? = null,
    val beacon: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val distanceM: Int? = null,
    val proximity: String? = null,
    val rank: Int? = null,
    val of: Int = 0,
    val status: String? = null,  // coming | cant
    val upgraded: Boolean = false,
    val raisedAt: Long = 0,
) {
    /**
     * Navigation needs both coordinates; one alone is not enough.
     */
    val canNavigate: Boolean get() = lat != null && lon != null
    // Only shown when a location is known; the beacon is preferred over the where text.
    val place: String? get() = beacon?.takeIf { it.isNotEmpty() } ?: where?.takeIf { it.isNotEmpty() }
    /**
     * A non-empty wearer wins; otherwise from is used, even when it is empty.
     */
    val who: String? get() = wearer?.takeIf { it.isNotEmpty() } ?: from
    val isAssist: Boolean get() = type == "assist"
    /**
     * Any type other than these three is neither assist nor SOS-like.
     */
    val isSosLike: Boolean get() = type == "sos" || type == "man_down"

    companion object {
        fun fromJson(o: JSONObject): PeerInfo? {
            if (!o.has("alertId") || o.isNull("alertId")) return null
            // A missing key or JSON null gives null; any other value is read as text by optString.
            fun s(k: String) = if (o.has(k) && !o.isNull(k)) o.optString(k) else null
            // A value that can't be read as a number gives NaN, which becomes null here.
            fun d(k: String) = if (o.has(k) && !o.isNull(k)) o.optDouble(k).takeIf { !it.isNaN() } else null
            // The parsed double is rounded, so 12.5 becomes 13 and 12.4 becomes 12.
            fun i(k: String) = if (o.has(k) && !o.isNull(k)) d(k)?.let { Math.round(it).toInt() } else null
            // A missing type falls back to "sos", and a missing of falls back to 0.
            return PeerInfo(
                alertId = o.optLong("alertId"),
                type = s("type") ?: "sos",
                typeLabel = s("typeLabel") ?: "",
                from = s("from") ?: "",
                wearer = s("wearer"),
                where = s("where"),
                beacon = s("beacon"),
                lat = d("lat"),
                lon = d("lon"),
                distanceM = i("distanceM"),
                proximity = s("proximity"),
                rank = i("rank"),
                of = i("of") ?: 0,
                status = s("status"),
                upgraded = o.optBoolean("upgraded", false),
                raisedAt = o.optLong("raisedAt", 0),
            )
        }
    }
}
