package com.ralroria.guardian

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import java.io.File

/**
 * Debrief screen shown after an alert: the guard can record a voice report, type one, or skip.
 * Recording starts only from the record button, and the screen closes (keeping any running
 * recording for upload) as soon as a new alert becomes active.
 */
class DebriefActivity : AppCompatActivity() {

    private lateinit var msg: TextView
    private lateinit var clock: TextView
    private lateinit var text: EditText

    private var alertId = -1L
    private var type = ""
    private var recorder: MediaRecorder? = null
    /** File the running recorder writes to. */
    private var recFile: File? = null
    private val handler = Handler(Looper.getMainLooper())
    private var recStarted = 0L
    private var busy = false

    private val tick = object : Runnable {
        override fun run() {
            if (recorder == null) return
            // Whole seconds since the recorder started, shown as minutes and seconds; 125 s shows
            // as 2 and 5. The tick stops by itself once the recorder is cleared.
            val s = ((SystemClock.elapsedRealtime() - recStarted) / 1000).toInt()
            clock.text = getString(R.string.debrief_rec_clock, s / 60, s % 60)
            // Twice a second, so the shown second never lags by more than half a second.
            handler.postDelayed(this, 500)
        }
    }

    private val busListener: (Bus.State) -> Unit = { state ->
        if (state.alertActive && !isFinishing) {
            // A new alert takes over; a running recording is kept and uploaded before the screen
            // closes.
            if (recorder != null) stopRecording(persist = true)
            finish()
        }
    }

    // ---------------------------------------------------------------- lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debrief)
        msg = findViewById(R.id.dbMsg)
        clock = findViewById(R.id.dbClock)
        text = findViewById(R.id.dbText)
        findViewById<Button>(R.id.dbRecord).setOnClickListener { startRecording() }
        findViewById<Button>(R.id.dbType).setOnClickListener { mode("typing") }
        findViewById<Button>(R.id.dbSkip).setOnClickListener { skip() }
        findViewById<Button>(R.id.dbDiscard).setOnClickListener { stopRecording(persist = false) }
        findViewById<Button>(R.id.dbStop).setOnClickListener { stopRecording(persist = true) }
        findViewById<Button>(R.id.dbBack).setOnClickListener { mode("choose") }
        findViewById<Button>(R.id.dbSendText).setOnClickListener { sendText() }
        findViewById<Button>(R.id.dbClose).setOnClickListener { finish() }
        bind(intent)
        Bus.listen(busListener)
    }

    // A new intent only replaces the shown alert while nothing is recording or being sent.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Otherwise the recording or upload in flight would be filed under a different alert than
        // it belongs to.
        if (recorder == null && !busy) bind(intent)
    }

    private fun bind(intent: Intent) {
        alertId = intent.getLongExtra(EXTRA_ALERT, -1L)
        type = intent.getStringExtra(EXTRA_TYPE) ?: ""
        // A missing or negative alert id leaves nothing to report on, so the screen closes at
        // once.
        if (alertId < 0) {
            finish()
            return
        }
        // Drop the alert notification so it doesn't sit behind the form once it's answered.
        getSystemService(NotificationManager::class.java).cancel(GuardianService.NOTIF_DEBRIEF)
        findViewById<TextView>(R.id.dbSub).text =
            getString(R.string.debrief_sub, alertId.toInt(), typeLabel(type))
        text.setText("")
        msg.text = ""
        findViewById<View>(R.id.dbClose).visibility = View.GONE
        mode("choose")
    }

    override fun onDestroy() {
        Bus.unlisten(busListener)
        // Busy without a recorder is a pending recorder start, which took the mic hold and is
        // dropped below (or an upload, whose hold is already given back): the hold goes back here.
        if (busy && recorder == null) GuardianService.start(this, "com.ralroria.guardian.action.MIC_RELEASE")
        // Drops the pending tick, the delayed recorder start and the delayed close, so none run on
        // a destroyed screen.
        handler.removeCallbacksAndMessages(null)
        // Done after the handler is cleared so the tick cannot touch the clock while the recorder
        // is being torn down.
        val f = finishRecorder()
        if (f != null) {
            // Torn away mid-record: the recording is still kept and uploaded. No UI left to
            // answer a failure.
            val keep = DebriefUploader.keep(this, f)
            DebriefUploader.uploadRecording(applicationContext, alertId, keep) { _, _ -> }
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back while recording discards the take instead of leaving the screen.
        if (recorder != null) stopRecording(persist = false) else super.onBackPressed()
    }

    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(L10n.wrap(newBase))

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 7 is the request code used for the microphone request in startRecording.
        if (requestCode != 7) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startRecording() else noMic()
    }

    // -------------------------------------------------------------- recording

    private val beginRecorderWork = Runnable {
        // Runs after the delay; if the screen is already closing, the mic hold taken just before
        // is given back.
        busy = false
        if (!isFinishing && !isDestroyed) beginRecorder()
        else GuardianService.start(this, "com.ralroria.guardian.action.MIC_RELEASE")
    }

    private fun startRecording() {
        // Ignores taps while a recorder runs or a start or upload is pending, so two recorders can
        // never overlap.
        if (recorder != null || busy) return
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.RECORD_AUDIO,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 7)
            return
        }
        // Ask the service to hold the mic first, then start the recorder shortly after.
        GuardianService.start(this, "com.ralroria.guardian.action.MIC_HOLD")
        busy = true
        // busy stays set until the delayed start runs, blocking a second start and a new intent in
        // between.
        handler.postDelayed(beginRecorderWork, 350)
    }

    private fun beginRecorder() {
        val file = DebriefUploader.newRecordingFile(this, alertId)
        val r = MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioChannels(1)
            r.setAudioSamplingRate(44100)
            r.setAudioEncodingBitRate(64000)
            r.setMaxDuration(DebriefRequests.MAX_RECORD_MS) // the platform stops it at 5 min
            r.setOutputFile(file.absolutePath)
            r.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    handler.post { stopRecording(persist = true) }
                }
            }
            r.prepare()
            r.start()
        } catch (e: Exception) {
            // A recorder that failed part way is released and its partial file removed before
            // falling back to typing.
            try { r.release() } catch (_: Exception) {}
            file.delete()
            noMic(); return
        }
        // Fields are set only after start() succeeded, so recorder non-null always means a live
        // recording.
        recorder = r
        recFile = file
        // Published for other threads through the volatile companion field.
        recordingAlert = alertId
        recStarted = SystemClock.elapsedRealtime()
        msg.text = ""
        mode("recording")
        handler.post(tick)
    }

    /**
     * Stops and releases the recorder and lets the service release the mic. Returns the recorded
     * file, or null when nothing was recording or nothing usable was captured (the file is then
     * deleted).
     */
    private fun finishRecorder(): File? {
        val r = recorder ?: return null
        // Cleared before stop() so a second call, such as from the max-duration listener, returns
        // null.
        recorder = null
        recordingAlert = null
        handler.removeCallbacks(tick)
        var stopped = true
        try { r.stop() } catch (_: RuntimeException) {
            stopped = false // stop() throws when no valid audio was captured; an empty file is dropped likewise.
        }
        try { r.release() } catch (_: Exception) {}
        // Sent even when stop() failed, so the mic hold is always released.
        GuardianService.start(this, "com.ralroria.guardian.action.MIC_RELEASE")
        val f = recFile
        recFile = null
        // Any file not returned is deleted here, so callers only handle files worth keeping.
        return if (stopped && f != null && f.length() > 0) f else null.also { f?.delete() }
    }

    private fun stopRecording(persist: Boolean) {
        val f = finishRecorder()
        if (!persist) {
            f?.delete()
            mode("choose")
            return
        }
        if (f == null) {
            // Nothing usable was recorded: let the guard try again.
            msg.setText(R.string.debrief_too_short)
            mode("choose")
            return
        }
        val keep = DebriefUploader.keep(this, f)
        msg.setText(R.string.debrief_sending)
        // Blocks new starts and new intents until the upload reports back.
        busy = true
        DebriefUploader.uploadRecording(applicationContext, alertId, keep) { o, detail ->
            onResult(o, detail, hadCapture = true)
        }
    }

    private fun noMic() {
        // The hold may already be taken by startRecording, so it is released before falling back
        // to typing.
        GuardianService.start(this, "com.ralroria.guardian.action.MIC_RELEASE")
        msg.setText(R.string.debrief_no_mic)
        mode("typing")
    }

    // ----------------------------------------------------------------- typing

    private fun sendText() {
        val content = DebriefRequests.cleanText(text.text.toString())
        // A blank report is not sent; focus returns to the box instead.
        if (content.isEmpty()) {
            text.requestFocus()
            return
        }
        // Checked after the empty test so a second tap during an upload does nothing.
        if (busy) return
        busy = true
        msg.setText(R.string.debrief_sending)
        DebriefUploader.uploadText(applicationContext, alertId, content) { o, detail ->
            onResult(o, detail, hadCapture = false)
        }
    }

    private fun skip() {
        DebriefUploader.skip(applicationContext, alertId)
        finish()
    }

    // ---------------------------------------------------------------- results

    private fun onResult(o: DebriefOutcome, detail: String?, hadCapture: Boolean) {
        // Cleared first so a later screen state never stays blocked, even when the view is gone.
        busy = false
        if (isDestroyed) return // delivered after the screen is gone — never touch a dead view
        when (o) {
            DebriefOutcome.SAVED -> {
                msg.setText(R.string.debrief_saved)
                (getSystemService(VIBRATOR_SERVICE) as Vibrator).vibrate(
                    VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE),
                )
                // Leaves the saved message readable for two seconds before closing.
                handler.postDelayed({ finish() }, 2000)
            }
            DebriefOutcome.RETRY -> {
                if (hadCapture) {
                    // The recording was kept; only the close button is offered.
                    msg.setText(R.string.debrief_kept)
                    mode("none")
                    findViewById<View>(R.id.dbClose).visibility = View.VISIBLE
                } else {
                    // Typed report: the text stays in the box and can be sent again.
                    msg.setText(R.string.debrief_failed)
                }
            }
            DebriefOutcome.REJECTED -> {
                // Sending the same report again would fail the same way; only offer closing.
                msg.setText(detail ?: getString(R.string.debrief_failed))
                mode("none")
                findViewById<View>(R.id.dbClose).visibility = View.VISIBLE
            }
        }
    }

    private fun mode(name: String) {
        findViewById<View>(R.id.dbChoose).visibility = if (name == "choose") View.VISIBLE else View.GONE
        findViewById<View>(R.id.dbRecording).visibility = if (name == "recording") View.VISIBLE else View.GONE
        findViewById<View>(R.id.dbTyping).visibility = if (name == "typing") View.VISIBLE else View.GONE
        // Only the typing panel takes focus; other modes leave focus where it is.
        if (name == "typing") text.requestFocus()
    }

    companion object {
        const val EXTRA_ALERT = "alertId"
        const val EXTRA_TYPE = "type"

        /** The alert whose debrief is being recorded right now, or null. */
        @Volatile var recordingAlert: Long? = null

        /**
         * Underscores become spaces for display; other characters are kept.
         */
        fun typeLabel(type: String): String = type.replace('_', ' ')

        /** Intent that opens the debrief for [alertId] in a new task. */
        fun intent(ctx: Context, alertId: Long, type: String): Intent =
            Intent(ctx, DebriefActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_ALERT, alertId)
                .putExtra(EXTRA_TYPE, type)
    }
}
