package com.ralroria.guardian

/**
 * Effective on/off of a trigger = (the site lets it) AND (this guard allows it).
 * Pure and Android-free, so it is unit-testable.
 */
data class TriggerPolicy(
    val sitePowerPress: Boolean = true,
    val siteShake: String = SHAKE_TIMER,
    val siteHotword: Boolean = false,
    val sitePhrase: String = DEFAULT_PHRASE,
    val localPowerPress: Boolean = true,
    val localShake: Boolean = true,
    val localHotword: Boolean = false,
) {
    /** The power press needs both the site and this guard to allow it. */
    val powerPressOn: Boolean get() = sitePowerPress && localPowerPress

    /** Shake mode this guard obeys. Never more generous than the site's own setting. */
    val shakeMode: String get() = if (!localShake) SHAKE_OFF else normaliseShake(siteShake)

    /** Whether the shake detector should run; in timer mode the caller's flag decides. */
    fun shakeActive(authorityPref: Boolean): Boolean = when (shakeMode) {
        SHAKE_OFF -> false
        SHAKE_ALWAYS -> true
        else -> authorityPref
    }

    /** Hotword detection needs both the site and this guard to allow it. */
    val hotwordOn: Boolean get() = siteHotword && localHotword

    /** The phrase to listen for: the site's phrase, or the default when it is blank. */
    val phrase: String get() = sitePhrase.trim().ifEmpty { DEFAULT_PHRASE }

    /** Whether the microphone should be open. */
    fun voiceActive(
        wordHeard: Boolean,
        pressHeard: Boolean,
        muted: Boolean,
        busy: Boolean,
    ): Boolean = hotwordOn && (wordHeard || pressHeard) && !muted && !busy

    companion object {
        const val SHAKE_ALWAYS = "always"
        const val SHAKE_TIMER = "timer"
        const val SHAKE_OFF = "off"

        const val DEFAULT_PHRASE = "help me now"

        /** Unknown or absent values fall back to the timer mode. */
        fun normaliseShake(raw: String?): String = when (raw?.trim()?.lowercase()) {
            SHAKE_OFF -> SHAKE_OFF
            SHAKE_ALWAYS -> SHAKE_ALWAYS
            else -> SHAKE_TIMER
        }
    }
}
