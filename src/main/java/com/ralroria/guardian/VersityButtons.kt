package com.ralroria.guardian

import java.util.LinkedHashMap

/**
 * Maps the Versity's hardware button broadcasts to this app's actions.
 */
object VersityButtons {

    const val PANIC = "com.apollo.intent.action.PANIC_BUTTON"
    const val CUSTOM1 = "com.spectralink.intent.action.CUSTOM1_BUTTON"
    const val CUSTOM2 = "com.spectralink.intent.action.CUSTOM2_BUTTON"

    val ACTIONS: List<String> = listOf(PANIC, CUSTOM1, CUSTOM2)

    /** A repeat of the same action inside this window counts as a duplicate. */
    private const val DUPLICATE_MS = 2_000L

    /** Last dispatch time per action, in memory. */
    private val lastFired = LinkedHashMap<String, Long>()

    /**
     * The internal action a hardware press should dispatch, or null if the
     * button/press type is not one this app acts on.
     */
    fun actionFor(buttonAction: String?, eventType: String?): String? {
        // Both short and long presses count.
        val pressed = eventType == "shortpress" || eventType == "longpress"
        return when {
            // The panic button acts only on a long press; a short press of it is ignored.
            buttonAction == PANIC && eventType == "longpress" -> "com.ralroria.guardian.action.SOS"
            buttonAction == CUSTOM1 && pressed -> "com.ralroria.guardian.action.ASSIST"
            buttonAction == CUSTOM2 && pressed -> "com.ralroria.guardian.action.SILENT"
            else -> null
        }
    }

    /** True when this action fired within the duplicate window; otherwise records the time. */
    @Synchronized
    fun duplicate(action: String, now: Long): Boolean {
        val last = lastFired[action]
        // A negative gap, such as a clock moving back, is not a duplicate and resets the stored
        // time. For example, a press at 1000 then at 2999 is a duplicate, and one at 3000 is not.
        val dup = last != null && now - last in 0 until DUPLICATE_MS
        // Duplicates don't refresh the time, so the window runs from the last accepted press and
        // repeated presses can't extend it.
        if (!dup) lastFired[action] = now
        return dup
    }
}
