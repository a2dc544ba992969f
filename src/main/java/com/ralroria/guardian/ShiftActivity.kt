/*
 * Shows a lock screen that starts a shift from a staff number plus PIN or from an NFC tag tap, and
 * also offers a hold-to-send SOS button. Both start paths send a SHIFT_START intent through
 * GuardianService.start, and the screen then redraws from Bus state, which it listens to only
 * between onStart and onStop. It finishes itself once that state no longer needs a shift. NFC
 * reader mode is enabled in onResume and disabled in onPause. Tag reads and the SOS hold timer
 * both go through the one main-looper handler, which onDestroy clears.
 */
package com.ralroria.guardian

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shift lock screen: an SOS hold button, a PIN pad, a staff number field, and NFC tap.
 */
class ShiftActivity : AppCompatActivity(), NfcAdapter.ReaderCallback {

    /**
     * Digits typed on the pad; handleKeyPress caps them at 8, and submit clears them once the
     * format check passes.
     */
    private val pin = StringBuilder()
    /**
     * Main-looper handler shared by the SOS hold timer and tag results, so clearing it in
     * onDestroy drops both.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var nfc: NfcAdapter? = null
    /**
     * The pending SOS trigger for the current press, kept so ACTION_UP or ACTION_CANCEL can remove
     * exactly that callback.
     */
    private var sosHold: Runnable? = null

    private lateinit var staff: EditText
    private lateinit var dots: TextView
    private lateinit var msg: TextView
    private lateinit var note: TextView
    private lateinit var go: Button

    /**
     * Held in a field so the same lambda instance is passed to both listen and unlisten.
     */
    private val busListener: (Bus.State) -> Unit = { s -> render(s) }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(L10n.wrap(newBase))
    }

    /**
     * Back moves the task to the background instead of finishing, so Back does not dismiss the
     * lock screen.
     */
    override fun onBackPressed() { moveTaskToBack(true) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shift)

        staff = findViewById(R.id.shiftStaff)
        dots = findViewById(R.id.shiftPinDots)
        msg = findViewById(R.id.shiftMsg)
        note = findViewById(R.id.shiftNote)
        go = findViewById(R.id.shiftGo)
        // An exception from the adapter lookup is treated like having no NFC hardware, and the NFC
        // hint is hidden in both cases.
        nfc = try { NfcAdapter.getDefaultAdapter(this) } catch (_: Exception) { null }
        findViewById<View>(R.id.shiftNfc).visibility =
            if (nfc != null) View.VISIBLE else View.GONE

        buildKeys()
        go.setOnClickListener { submit() }
        setupSosHold(findViewById(R.id.shiftSos))
    }

    override fun onStart() { super.onStart(); Bus.listen(busListener) }
    override fun onStop() { super.onStop(); Bus.unlisten(busListener) }
    /**
     * Removes any pending SOS hold or tag dispatch so neither runs after the activity is gone.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy() }

    override fun onResume() {
        super.onResume()
        try {
            // Reader mode is enabled only while NFC is switched on; the four technology flags plus
            // the skipped NDEF check let any tag report its ID. Failures are ignored, which leaves
            // PIN entry as the remaining route.
            nfc?.takeIf { it.isEnabled }?.enableReaderMode(
                this, this,
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V or
                    NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                null
            )
        } catch (_: Exception) { }
    }

    override fun onPause() {
        // Reader mode belongs to the resumed activity, so it is switched off before pausing;
        // errors are ignored.
        try { nfc?.disableReaderMode(this) } catch (_: Exception) { }
        super.onPause()
    }

    /** A tap hands the tag UID to the service. */
    override fun onTagDiscovered(tag: Tag) {
        // This callback does not run on the main thread, so the result is posted to the main
        // handler before any UI is touched.
        val uid = Shift.nfcUid(tag.id)
        handler.post(DispatchRunnable(uid, 9, this))
    }

    private fun buildKeys() {
        val container = findViewById<LinearLayout>(R.id.shiftKeys)
        // The empty bottom-left key is kept as an invisible button, so 0 and ⌫ stay in the middle
        // and right columns.
        val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"),
            listOf("", "0", "⌫"))
        // Converts 54 dp into pixels; at density 2.75 this is 148.5, truncated to 148 px.
        val h = (54 * resources.displayMetrics.density).toInt()
        val margin = (3 * resources.displayMetrics.density).toInt()
        for (row in rows) {
            val rowLayout = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            for (key in row) {
                val btn = Button(this).apply {
                    text = key
                    textSize = 22f
                    setTextColor(getColor(R.color.fg))
                    backgroundTintList = ColorStateList.valueOf(getColor(R.color.card))
                    visibility = if (key.isEmpty()) View.INVISIBLE else View.VISIBLE
                    setOnClickListener(ActionClickListener(key, 1, this@ShiftActivity))
                }
                // Zero width with weight 1 splits each row equally among its three keys.
                rowLayout.addView(btn, LinearLayout.LayoutParams(0, h, 1f).apply {
                    setMargins(margin, margin, margin, margin)
                })
            }
            container.addView(rowLayout)
        }
    }

    /**
     * One dot per digit; the digits themselves are never shown.
     */
    private fun renderPin() { dots.text = "●".repeat(pin.length) }

    private fun render(s: Bus.State) {
        // Once no shift is needed the screen closes, and nothing else on it is updated.
        if (!s.needsShift) { finish(); return }
        note.text = s.shiftNote
        note.visibility = if (s.shiftNote.isEmpty()) View.GONE else View.VISIBLE
        msg.text = s.shiftMsg
        go.isEnabled = !s.shiftChecking
        renderPin()
    }

    private fun submit() {
        // Ignores clicks while a check is running, including one that was queued before the button
        // was disabled.
        if (Bus.state.shiftChecking) return
        val staffId = staff.text.toString().trim()
        val code = pin.toString()
        // The format is checked locally first, and a bad format keeps the typed PIN so only the
        // staff number needs fixing.
        if (!Shift.validStaffId(staffId) || !Shift.validPin(code)) {
            msg.setText(R.string.shift_bad_format); return
        }
        // The PIN is cleared before the service starts, so it is neither buffered nor shown while
        // the check runs.
        pin.setLength(0); renderPin()
        GuardianService.start(this, GuardianService.intent(this, "com.ralroria.guardian.action.SHIFT_START")
            .putExtra("staffId", staffId).putExtra("pin", code))
    }

    private fun setupSosHold(btn: Button) {
        btn.setOnTouchListener { v, ev ->
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    btn.setText(R.string.keep_holding)
                    btn.backgroundTintList = ColorStateList.valueOf(getColor(R.color.red))
                    btn.setTextColor(getColor(R.color.white))
                    sosHold = Runnable { triggerSos() }
                    // If the finger lifts within 1200 ms, the UP branch removes this runnable and
                    // no SOS is sent.
                    handler.postDelayed(sosHold!!, 1200L)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    sosHold?.let { handler.removeCallbacks(it) }
                    btn.setText(R.string.shift_sos_hold)
                    btn.backgroundTintList = ColorStateList.valueOf(0xFF3A1416.toInt())
                    btn.setTextColor(0xFFFF9A8A.toInt())
                    true
                }
                else -> false
            }
        }
    }

    private fun triggerSos() {
        // Silent mode in Prefs turns the hold into the SILENT action instead of SOS.
        val action = if (Prefs(this).silentMode) "com.ralroria.guardian.action.SILENT"
                     else "com.ralroria.guardian.action.SOS"
        GuardianService.start(this, action)
        // Brings MainActivity forward after starting the alert; this screen is not finished here.
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    companion object {
        /** The submit button. */
        @JvmStatic fun onSubmitClick(a: ShiftActivity, v: View) = a.submit()

        /** A PIN pad key: appends the digit (up to 8) or, for "⌫", deletes the last one. */
        @JvmStatic fun handleKeyPress(key: String, a: ShiftActivity, v: View) {
            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS)
            if (key == "⌫") {
                if (a.pin.isNotEmpty()) a.pin.deleteCharAt(a.pin.length - 1)
            } else if (a.pin.length < 8) a.pin.append(key)
            a.renderPin()
        }

        /** The main-thread half of onTagDiscovered: a null uid reports a failed read. */
        @JvmStatic fun handleTagResult(uid: String?, a: ShiftActivity) {
            // A failed read only shows a message, and no intent is sent.
            if (uid == null) { a.msg.setText(R.string.shift_nfc_fail); return }
            a.window.decorView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            // Sends only the tag UID; the staff field and the typed PIN are not included.
            GuardianService.start(a, GuardianService.intent(a, "com.ralroria.guardian.action.SHIFT_START")
                .putExtra("nfcUid", uid))
        }

        /** The SOS hold, fired once the button has been held for 1.2 s. */
        @JvmStatic fun triggerSos(a: ShiftActivity) = a.triggerSos()
    }
}
