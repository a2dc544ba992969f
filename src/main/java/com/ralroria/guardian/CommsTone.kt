/*
 * Plays alert sounds and vibration for incoming comms through a ToneGenerator on the alarm stream,
 * the system alarm ringtone and the device vibrator, with every delayed step posted to one
 * main-looper Handler. play() calls stop() first, which drops all pending callbacks on that
 * handler, stops the ringtone and cancels vibration, so only one alert's schedule is live at a
 * time. currentKind records the active alert so chirps stay quiet during an emergency.
 */
package com.ralroria.guardian

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Plays the alert tones and vibration patterns for incoming comms.
 */
class CommsTone(private val ctx: Context) {
    private var ringtone: Ringtone? = null
    private var tones: ToneGenerator? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by play() and cleared by stop(); only the value "emergency" is checked, in
     * messageChirp().
     */
    private var currentKind: String? = null

    private val vibrator: Vibrator
        get() = ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    private fun toneGen(): ToneGenerator? {
        // Created once at volume 90 and reused; if the constructor throws, tones stays null and
        // the next call tries again.
        if (tones == null) tones = try { ToneGenerator(AudioManager.STREAM_ALARM, 90) } catch (e: Exception) { null }
        return tones
    }

    /** Short "incoming message" chirp (skipped while an emergency alert is playing). */
    fun messageChirp(sound: String = "marimba") {
        if (currentKind == "emergency") return
        val tg = toneGen()
        val notes = when (sound) {
            "ping" -> listOf(ToneGenerator.TONE_PROP_ACK to 300)
            "chime" -> listOf(ToneGenerator.TONE_PROP_BEEP2 to 250)
            "bell" -> listOf(ToneGenerator.TONE_CDMA_ALERT_AUTOREDIAL_LITE to 900)
            "pop" -> listOf(ToneGenerator.TONE_PROP_BEEP to 90)
            "knock" -> listOf(ToneGenerator.TONE_PROP_PROMPT to 80, ToneGenerator.TONE_PROP_PROMPT to 80)
            "none" -> emptyList()
            else -> listOf(ToneGenerator.TONE_DTMF_1 to 110, ToneGenerator.TONE_DTMF_5 to 110, ToneGenerator.TONE_DTMF_9 to 200) // marimba (default)
        }
        tg?.let {
            // Notes start 160 ms apart by index, whatever their length, e.g. marimba plays at 0,
            // 160 and 320 ms.
            notes.forEachIndexed { i, (type, dur) ->
                handler.postDelayed({ playToneSafely(it, type, dur) }, 160L * i)
            }
        }
        // The buzz plays even for "none" or when no tone generator could be made.
        vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 80, 40, 80), -1))
    }

    /** Start the alert for the given kind, stopping any alert already playing. */
    fun play(kind: String) {
        stop()
        currentKind = kind
        when (kind) {
            "emergency" -> {
                ringtone = try {
                    RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                        ?.apply { audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(); play() }
                } catch (e: Exception) { null }
                // Polls every 1500 ms and restarts the ringtone if it has stopped, so the alarm
                // keeps sounding; the loop ends when stop() removes callbacks or when ringtone is
                // null.
                handler.post(object : Runnable {
                    override fun run() {
                        val current = ringtone ?: return
                        try { if (!current.isPlaying) current.play() } catch (_: Exception) {}
                        handler.postDelayed(this, 1500)
                    }
                })
                // Repeat index 0 loops the 600/200/600/400 ms pattern until stop() cancels the
                // vibrator.
                vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 600, 200, 600, 400), 0))
            }
            "rollcall", "urgent" -> {
                // Three bursts of three beeps: burst b, beep k fires at b*5000 + k*250 ms, e.g.
                // the last beep at 10500 ms. Without a tone generator only the buzz plays.
                toneGen()?.let { tg -> repeat(3) { burst -> repeat(3) { beep -> handler.postDelayed({ playBeep(tg) }, burst * 5000L + beep * 250L) } } }
                repeat(3) { burst -> handler.postDelayed({ vibrateAlert(this) }, burst * 5000L) }   // buzz x3, 5s apart
            }
            else -> {
                // Single 400 ms acknowledgement tone for any kind not matched above.
                toneGen()?.let { playToneSafely(it, ToneGenerator.TONE_PROP_ACK, 400) }
                vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 120, 60, 120), -1))
            }
        }
    }

    fun stop() {
        currentKind = null
        handler.removeCallbacksAndMessages(null)         // also ends the rollcall buzz loop
        try { ringtone?.stop() } catch (e: Exception) { }
        ringtone = null
        try { tones?.stopTone() } catch (e: Exception) { }
        vibrator.cancel()
    }

    /**
     * stop() runs first so no queued tone is left to reach the generator after release(); a later
     * toneGen() call builds a new one.
     */
    fun release() { stop(); try { tones?.release() } catch (e: Exception) { } ; tones = null }

    companion object {
        private fun playToneSafely(generator: ToneGenerator, toneType: Int, durationMs: Int) {
            try { generator.startTone(toneType, durationMs) } catch (e: Exception) { }
        }

        @JvmStatic
        fun vibrateAlert(tone: CommsTone) {
            // The companion can read the private vibrator because it sits inside CommsTone.
            tone.vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0L, 200L, 80L, 200L, 80L, 200L), -1))
        }

        /** One rollcall/urgent beep. */
        @JvmStatic
        fun playBeep(generator: ToneGenerator) = playToneSafely(generator, ToneGenerator.TONE_PROP_BEEP, 180)
    }
}
