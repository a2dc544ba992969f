package com.ralroria.guardian

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * Receives panic-button broadcasts and starts [GuardianService] with the matching guardian action.
 *
 * Direct broadcasts map one to one:
 *      com.willowcreek.mobile.SOS    → SOS
 *      com.willowcreek.mobile.ASSIST → ASSIST
 *      com.willowcreek.mobile.SILENT → SILENT
 *
 * Anything else is resolved by [VersityButtons] from the action and its android.intent.extra.TEXT extra.
 */
class PanicReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // The when yields a guardian action or null; null means the broadcast is not a panic press
        // and nothing starts.
        val action = when (intent.action) {
            "com.willowcreek.mobile.SOS" -> "com.ralroria.guardian.action.SOS"
            "com.willowcreek.mobile.ASSIST" -> "com.ralroria.guardian.action.ASSIST"
            "com.willowcreek.mobile.SILENT" -> "com.ralroria.guardian.action.SILENT"
            else -> VersityButtons.actionFor(intent.action, intent.getStringExtra(Intent.EXTRA_TEXT))
        } ?: return
        // Duplicates are judged on elapsedRealtime, which keeps counting through sleep and ignores
        // wall-clock changes.
        if (VersityButtons.duplicate(action, SystemClock.elapsedRealtime())) return   // de-dup
        GuardianService.start(ctx, action)
    }
}
