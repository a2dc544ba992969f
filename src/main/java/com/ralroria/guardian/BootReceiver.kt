/*
 * After the device finishes booting, calls GuardianService.start, but only when Prefs reports the
 * app as configured; any other broadcast is ignored.
 */
package com.ralroria.guardian

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && Prefs(context).configured) {
            GuardianService.start(context)
        }
    }
}
