package com.ralroria.guardian

/**
 * How a debrief upload attempt ended, mapped from the HTTP status the upload returned.
 */
enum class DebriefOutcome {
    /** The report was accepted (2xx). */
    SAVED,

    /** No status, 408, 429 or 5xx and above: worth trying again. */
    RETRY,

    /** Any other status: sending the same report again would fail again. */
    REJECTED,
    ;

    companion object {
        /**
         * Ranges are inclusive: 299 is SAVED, 300 to 499 other than 408 and 429 is REJECTED, and
         * 500 up to Int.MAX_VALUE is RETRY.
         */
        fun of(code: Int?): DebriefOutcome = when (code) {
            in 200..299 -> SAVED
            // null means no status came back at all, treated like a timeout.
            408, 429, null -> RETRY
            in 500..Int.MAX_VALUE -> RETRY
            else -> REJECTED
        }
    }
}
