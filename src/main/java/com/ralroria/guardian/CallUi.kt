package com.ralroria.guardian

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat

/**
 * Call notifications, the call screen launch, the status line and the
 * notice tone, in one place.
 */
object CallUi {

    const val CHANNEL_CALL = "guardian_calls"
    const val NOTIF_CALL_IN = 3009
    const val NOTIF_CALL_ON = 3010

    fun createChannel(ctx: Context) {
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(
            CHANNEL_CALL, ctx.getString(R.string.notif_channel_calls),
            NotificationManager.IMPORTANCE_HIGH
        )
        // A silent channel: no sound and no vibration.
        ch.setSound(null, null)
        // The tone and the ringing screen alert the user, so the channel itself stays quiet.
        // Settings changed after the channel is first created keep the user's choice.
        ch.enableVibration(false)
        ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        mgr.createNotificationChannel(ch)
    }

    /** Posts the incoming-call notification with a full-screen intent and
     *  decline/answer actions, then tries to open the call screen. */
    fun showIncoming(ctx: Context) {
        // Request codes 400–404 are distinct so each PendingIntent stays separate. With
        // FLAG_UPDATE_CURRENT, a later post replaces the extras of an earlier one.
        val show = PendingIntent.getActivity(ctx, 400, IncomingCallActivity.intent(ctx), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The true argument asks the call screen to answer as soon as it opens.
        val answer = PendingIntent.getActivity(ctx, 401, IncomingCallActivity.intent(ctx, true), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Decline goes to the foreground service, so the call can be ended without opening any
        // screen.
        val decline = PendingIntent.getForegroundService(
            ctx, 402, GuardianService.intent(ctx, "com.ralroria.guardian.action.CALL_DECLINE"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(ctx, CHANNEL_CALL)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(CallTelecom.CALLER)
            .setContentText(ctx.getString(R.string.call_incoming))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setFullScreenIntent(show, true)
            .setContentIntent(show)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(0, ctx.getString(R.string.call_decline), decline)
            .addAction(0, ctx.getString(R.string.call_answer), answer)
            .build()
        ctx.getSystemService(NotificationManager::class.java).notify(NOTIF_CALL_IN, n)

        // The launch may be refused; the notification still reaches the screen.
        try { ctx.startActivity(IncomingCallActivity.intent(ctx)) } catch (_: Exception) {}
    }

    fun showOngoing(ctx: Context, text: String) {
        val back = PendingIntent.getActivity(ctx, 403, IncomingCallActivity.intent(ctx), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val hang = PendingIntent.getForegroundService(ctx, 404, GuardianService.intent(ctx, "com.ralroria.guardian.action.CALL_HANGUP"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The ongoing notice is posted on the "guardian" channel, not the silent call channel.
        // setOnlyAlertOnce keeps the repeated timer updates from alerting again.
        val n = NotificationCompat.Builder(ctx, "guardian")
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(CallTelecom.CALLER)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(back)
            .addAction(0, ctx.getString(R.string.call_hang_up), hang)
            .build()
        // Reposting under the same id replaces the earlier text in place.
        ctx.getSystemService(NotificationManager::class.java).notify(NOTIF_CALL_ON, n)
    }

    fun cancel(ctx: Context, id: Int) {
        ctx.getSystemService(NotificationManager::class.java).cancel(id)
    }

    /** One line describing the call's current stage; while connected, the
     *  elapsed time as m:ss. */
    fun statusLine(ctx: Context, c: CallState): String = when (c.stage) {
        CallStage.RINGING_IN -> ctx.getString(R.string.call_incoming)
        CallStage.DIALLING -> ctx.getString(R.string.call_dialling)
        CallStage.CONNECTING -> ctx.getString(R.string.call_connecting)
        CallStage.CONNECTED -> {
            // The result is clamped at 0, so a clock set back, or a connectedAt later than now,
            // shows 0:00. For example, 125 s shows as 2:05.
            val s = ((System.currentTimeMillis() - c.connectedAt) / 1000).coerceAtLeast(0)
            ctx.getString(R.string.call_on, "%d:%02d".format(s / 60, s % 60))
        }
        // ENDED shows the stored end text, which may be empty.
        CallStage.ENDED -> c.endText
        CallStage.IDLE -> ""
    }

    /** Two short beeps. */
    fun noticeTone() {
        // If the generator cannot be created, for example because audio is busy, no tone plays and
        // nothing is thrown. The volume is 80 out of 100.
        val tone = try { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80) } catch (_: Exception) { return }
        try { tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 400) } catch (_: Exception) {}
        // Released after the tone has played, not immediately — startTone()
        // does not block, so releasing at once silences it.
        // The 1000 ms delay leaves room for the 400 ms tone.
        Handler(Looper.getMainLooper()).postDelayed(ToneRunnable(tone, 0), 1000)
    }

    /** The delayed release in noticeTone(). */
    @JvmStatic fun releaseTone(tone: ToneGenerator) {
        try { tone.release() } catch (_: Exception) {}
    }
}
