/*
 * Shows a pre-alarm screen that plays the default alarm tone, vibrates in a loop and counts down
 * for GuardianService.PRE_ALARM_MS. Pressing the OK button ends everything through finishQuietly.
 * If the countdown runs out, the activity asks GuardianService to start with the man-down action
 * and then closes the same way. Noise and timer are also stopped in onDestroy.
 */
package com.ralroria.guardian

import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class AlertActivity : AppCompatActivity() {
    private var ringtone: Ringtone? = null
    private var timer: CountDownTimer? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(L10n.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert)

        val preAlarmCountdown: TextView = findViewById(R.id.preAlarmCountdown)
        val imOkButton: Button = findViewById(R.id.imOkButton)

        imOkButton.setOnClickListener { finishQuietly() }

        // Default alarm tone and a repeating vibration.
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            // The lookup may yield null, so play is called only on a ringtone it returns; any
            // failure is swallowed and the vibration still starts.
            ringtone = RingtoneManager.getRingtone(this, uri).also { it?.play() }
        } catch (_: Exception) {
        }
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Timings alternate off and on: no delay, a 500 ms buzz, then a 300 ms pause. Repeat index
        // 0 loops the whole pattern until stopNoise cancels the vibrator.
        vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 500, 300), 0))

        timer = object : CountDownTimer(GuardianService.PRE_ALARM_MS, 1_000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Adds one so the shown count rounds up: 4,200 ms left shows 5 and 999 ms shows 1,
                // so 0 never appears while time remains.
                preAlarmCountdown.text = ((millisUntilFinished / 1000) + 1).toString()
            }

            override fun onFinish() {
                // No answer within the countdown: report man down.
                GuardianService.start(this@AlertActivity, "com.ralroria.guardian.action.MAN_DOWN")
                finishQuietly()
            }
        }.start()
    }

    private fun finishQuietly() {
        timer?.cancel()
        stopNoise()
        finish()
    }

    private fun stopNoise() {
        try { ringtone?.stop() } catch (_: Exception) {}
        (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).cancel()
    }

    override fun onDestroy() {
        stopNoise()
        timer?.cancel()
        super.onDestroy()
    }

    companion object {
        /** The "I'm OK" button: stops the countdown and the noise without raising man down. */
        @JvmStatic fun onAcknowledgeClick(a: AlertActivity, v: View) = a.finishQuietly()
    }
}
