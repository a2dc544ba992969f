package com.ralroria.guardian

/** Pure shift logic, kept free of Android types. */
object Shift {
    /** True when a reason is given and it isn't "handset". */
    fun endNoteNeeded(reason: String?): Boolean = reason != null && reason != "handset"

    /** Guard PIN length limits. */
    const val PIN_MIN = 4
    const val PIN_MAX = 8

    /** Reply timeout in milliseconds. */
    const val REPLY_TIMEOUT_MS = 10_000L

    /** Format an NFC tag's UID bytes as hex with colons, or null if implausibly sized. */
    fun nfcUid(id: ByteArray?): String? {
        // Only UIDs of 4 to 20 bytes are accepted; e.g. {0x04, 0xA1, 0x0B, 0xFF} yields
        // "04:A1:0B:FF".
        if (id == null || id.size !in 4..20) return null
        // Masking with 0xFF turns signed bytes such as -1 into 255, so they print as "FF" rather
        // than a negative value.
        return id.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
    }

    /** Digits-only PIN within [PIN_MIN]..[PIN_MAX]. */
    fun validPin(pin: String): Boolean = pin.length in PIN_MIN..PIN_MAX && pin.all { it in '0'..'9' }

    /** Non-blank ID up to 32 chars. */
    fun validStaffId(s: String): Boolean = s.trim().length in 1..32
}
