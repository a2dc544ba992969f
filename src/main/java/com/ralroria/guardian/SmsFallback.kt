/*
 * Sends an alert SMS over the device's own telephony and reports progress as plain strings through
 * onState. It reports "no_sim" or "no_perm" before sending, then "sending", and later "sent" or
 * "failed" from the broadcast receiver registered in init. The receiver stays registered until
 * release is called.
 */
package com.ralroria.guardian

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

/**
 * The offline path: a direct telephony SEND_SMS, reporting its progress through [onState].
 */
class SmsFallback(private val ctx: Context, private val onState: (String) -> Unit) {

    private var receiver: BroadcastReceiver? = null

    init {
        val filter = IntentFilter(ACTION_SENT)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // RESULT_OK from the sent broadcast is reported as sent, and every other result
                // code as failed.
                onState(if (resultCode == Activity.RESULT_OK) "sent" else "failed")
            }
        }
        // The receiver is not exported, and the PendingIntent names this package, so the sent
        // broadcasts from send reach it.
        ContextCompat.registerReceiver(ctx, receiver!!, filter,
            ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Errors, such as a second call after the receiver is already unregistered, are ignored.
     */
    fun release() { try { receiver?.let { ctx.unregisterReceiver(it) } } catch (_: Exception) { } }

    companion object {
        private const val ACTION_SENT = "com.ralroria.guardian.SMS_SENT"

        fun permitted(ctx: Context) =
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.SEND_SMS) ==
                PackageManager.PERMISSION_GRANTED

        /** Returns null if sendable, else the denial token. */
        fun unavailableReason(ctx: Context): String? = when {
            // A device without telephony and a SIM that is not ready both give "no_sim", and the
            // permission is checked only after both.
            !ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) -> "no_sim"
            ctx.getSystemService(TelephonyManager::class.java)?.simState !=
                TelephonyManager.SIM_STATE_READY -> "no_sim"
            !permitted(ctx) -> "no_perm"
            else -> null
        }
    }

    fun send(number: String, text: String) {
        val noSend = unavailableReason(ctx)
        if (noSend != null) { onState(noSend); return }
        try {
            val sms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ctx.getSystemService(SmsManager::class.java)
                      else @Suppress("DEPRECATION") SmsManager.getDefault()
            // The fixed request code 700 with UPDATE_CURRENT makes every send share one
            // PendingIntent, so each result reaches the same receiver carrying no message id.
            val pi = PendingIntent.getBroadcast(ctx, 700, Intent(ACTION_SENT).setPackage(ctx.packageName),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            onState("sending")
            // No delivery intent is given, so only the sent result is reported, never delivery.
            sms.sendTextMessage(number, null, text, pi, null)
        } catch (e: Exception) {
            // Any exception from the lookup or the send is reported as failed.
            onState("failed")
        }
    }
}
