package com.ralroria.guardian

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Full-screen "Are you OK?" prompt with a countdown.
 *
 *  - "mode=checkin": check-in requested by the app. OK = confirm the check-in.
 *  - "mode=ruok": check requested by someone else, shown by name. OK = answer it.
 *    "I need help" = raise an SOS alert (silent if silent mode is on).
 */
class CheckinActivity : AppCompatActivity() {

    private var timer: CountDownTimer? = null
    private var mode: String = "checkin"

    private fun confirm() {
        // The choice of service action follows the current mode, which init may have changed since
        // the prompt first opened.
        val action = if (mode == "ruok")
            "com.ralroria.guardian.action.RUOK_OK" else "com.ralroria.guardian.action.CHECKIN_OK"
        GuardianService.start(this, action)
        dismiss()
    }

    private fun dismiss() {
        // The timer is stopped before finishing so onFinish cannot run dismiss a second time.
        timer?.cancel()
        val nm = getSystemService(NotificationManager::class.java)
        // Notification ids of the RUOK and check-in prompts.
        nm.cancel(if (mode == "ruok") GuardianService.NOTIF_RUOK else GuardianService.NOTIF_CHECKIN)
        finish()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(L10n.wrap(newBase))   // render in the user's chosen app language
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkin)
        findViewById<Button>(R.id.checkinOkButton).setOnClickListener { confirm() }
        findViewById<Button>(R.id.needHelpButton).setOnClickListener { needHelp() }
        init(intent)
    }

    /**
     * Raises an SOS alert, as a silent alert when the user has enabled silent mode.
     */
    private fun needHelp() {
        val prefs = Prefs(this)
        val action =
            if (prefs.silentMode) "com.ralroria.guardian.action.SILENT" else "com.ralroria.guardian.action.SOS"
        GuardianService.start(this, action)
        dismiss()
    }

    // A new check-in request reuses this activity and restarts the prompt.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        init(intent)
    }

    private fun init(intent: Intent) {
        // Cancels any running countdown first, so a reused activity never has two timers that
        // could both dismiss it.
        timer?.cancel()
        // An absent mode falls back to the app check-in; any value other than "ruok" is treated
        // the same way.
        mode = intent.getStringExtra(EXTRA_MODE) ?: "checkin"
        val by = intent.getStringExtra(EXTRA_BY).orEmpty()
        // A missing extra means 120 seconds; anything below 5 is raised to 5 so the prompt cannot
        // vanish before it can be read.
        val grace = intent.getIntExtra(EXTRA_GRACE, GuardianService.CHECKIN_GRACE_S).coerceAtLeast(5)

        val title = findViewById<TextView>(R.id.checkinTitle)
        val body = findViewById<TextView>(R.id.checkinBody)
        val okBtn = findViewById<Button>(R.id.checkinOkButton)
        val needHelpBtn = findViewById<Button>(R.id.needHelpButton)
        val countdown = findViewById<TextView>(R.id.checkinCountdown)

        if (mode == "ruok") {
            title.setText(R.string.ruok_title)
            // Without a caller name the body falls back to "Control room".
            body.text = getString(R.string.ruok_body, by.ifEmpty { "Control room" })
            okBtn.setText(R.string.ruok_ok_button)
            needHelpBtn.visibility = View.VISIBLE
        } else {
            title.setText(R.string.checkin_required_title)
            body.setText(R.string.checkin_required_body)
            okBtn.setText(R.string.checkin_button)
            needHelpBtn.visibility = View.GONE
        }

        // Alert the user with a short double vibration.
        (getSystemService(VIBRATOR_SERVICE) as Vibrator).vibrate(
            VibrationEffect.createWaveform(longArrayOf(0, 300, 150, 300), -1)
        )

        // Counts down from grace seconds in one-second ticks; onFinish closes the prompt without
        // sending any answer to the service.
        timer = object : CountDownTimer(grace * 1000L, 1000L) {
            override fun onTick(ms: Long) {
                // Rounds up so the display never shows 0:00 while time remains: 119,400 ms left
                // gives 120 s, shown as "2:00".
                val s = ms / 1000 + 1
                countdown.text = String.format("%d:%02d", s / 60, s % 60)
            }
            override fun onFinish() { dismiss() }   // grace elapsed without an answer: close the prompt
        }.start()
    }

    override fun onDestroy() { timer?.cancel(); super.onDestroy() }

    companion object {
        const val EXTRA_MODE = "mode"      // "checkin" | "ruok"
        const val EXTRA_BY = "by"          // caller identity (RUOK)
        const val EXTRA_GRACE = "grace"    // seconds

        /** The OK button: confirms the check-in or answers the RUOK. */
        @JvmStatic fun onConfirmClick(a: CheckinActivity, v: View) = a.confirm()

        /** The "I need help" button. */
        @JvmStatic fun onNeedHelpClick(a: CheckinActivity, v: View) = a.needHelp()
    }
}
