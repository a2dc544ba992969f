package com.ralroria.guardian

import android.app.NotificationManager
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Rates a visit as safe or unsafe, with an optional note. It follows CommsStore live: it
 * shows the send status and closes once the prompt is saved or expired.
 */
class VisitRateActivity : AppCompatActivity() {
  private lateinit var where: TextView
  private lateinit var safe: Button
  private lateinit var unsafe: Button
  private lateinit var note: EditText
  private lateinit var msg: TextView
  private var rating: String? = null
  private var boundId: String? = null
  private var closing = false
  private val handler = Handler(Looper.getMainLooper())
  /**
   * One stable lambda instance, so unlisten removes the same object listen added.
   */
  private val listener: () -> Unit = { render() }

  override fun attachBaseContext(newBase: Context) { super.attachBaseContext(L10n.wrap(newBase)) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_visit)
    where = findViewById(R.id.visitWhere)
    msg = findViewById(R.id.visitMsg)
    note = findViewById(R.id.visitNote)
    safe = findViewById(R.id.visitSafe)
    unsafe = findViewById(R.id.visitUnsafe)
    safe.setOnClickListener { pick("safe") }
    unsafe.setOnClickListener { pick("unsafe") }
    findViewById<Button>(R.id.visitLater).setOnClickListener { dismissPrompt() }
    findViewById<Button>(R.id.visitSend).setOnClickListener { send() }
  }

  override fun onBackPressed() = dismissPrompt()

  override fun onStart() { super.onStart(); CommsStore.listen(listener) }
  override fun onStop() { super.onStop(); CommsStore.unlisten(listener) }
  /**
   * Drops a pending delayed close, so it cannot run after the activity is gone.
   */
  override fun onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy() }

  private fun pick(pick: String) {
    rating = pick
    fun tint(button: Button, selected: Boolean, fill: Int, ink: Int) {
      button.backgroundTintList = ColorStateList.valueOf(getColor(
        if (selected) fill else R.color.card))
      button.setTextColor(getColor(if (selected) ink else R.color.fg))
    }
    tint(safe, pick == "safe", R.color.green, R.color.green_ink)
    tint(unsafe, pick == "unsafe", R.color.red, R.color.white)
    // Only an unsafe answer moves focus to the note.
    if (pick == "unsafe") note.requestFocus()
    msg.text = ""
  }

  /**
   * Runs on every CommsStore change while started; the closing flag ignores changes during the
   * result pause.
   */
  private fun render() {
    if (closing) return
    val s = CommsStore
    val prompt = s.visitPrompt
    val status = s.visitStatus
    // No prompt and no status means there is nothing to show, e.g. it was dismissed elsewhere.
    if (prompt == null && status.isEmpty()) { finish(); return }
    if (prompt != null && prompt.promptId != boundId) {
      // A new prompt arrived while this screen was open: rebind to it and reset the answer.
      boundId = prompt.promptId
      where.text = prompt.where
      note.setText("")
      rating = null
      // Empty pick untints both buttons and clears the message.
      pick("")
    }
    val words = when (status) {
      "sending" -> getString(R.string.visit_sending)
      "saved" -> getString(R.string.visit_thanks)
      "saved_unsafe" -> getString(R.string.visit_thanks_unsafe)
      "saved_raised" -> getString(R.string.visit_thanks_raised)
      "expired" -> getString(R.string.visit_expired)
      else -> null
    }
    if (words != null) msg.text = words
    // Covers saved, saved_unsafe and saved_raised.
    if (status.contains("saved") || status == "expired") {
      closing = true
      // Leave the result readable for a moment, then close or move on to the next prompt.
      handler.postDelayed(TaskRunnable(8, this), if (status == "expired") 3000L else 2500L)
    }
  }

  private fun send() {
    val prompt = CommsStore.visitPrompt ?: return
    val status = rating
    // Checked before the connection, so a missing pick is reported first.
    if (!VisitRating.valid(status)) { msg.setText(R.string.visit_pick); return }
    // Nothing is sent or marked sending while offline, so the user can retry.
    if (!Bus.state.connected) { msg.setText(R.string.msg_offline); return }
    // Flip to "sending" immediately so the status line shows the answer is in flight.
    CommsStore.visitStatus = "sending"
    GuardianService.start(this,
      GuardianService.intent(this, "com.ralroria.guardian.action.VISIT_RATING")
        .putExtra("id_str", prompt.promptId)
        .putExtra("status", status)
        .putExtra("text", VisitRating.cleanNote(note.text.toString())))
    // Notifies listeners, this screen included, of the status change written above.
    CommsStore.changed()
  }

  /** Drop the pending prompt and its notification, then close. */
  private fun dismissPrompt() {
    // Clearing both fields before finishing leaves nothing pending for a later render to reopen.
    CommsStore.visitPrompt = null
    CommsStore.visitStatus = ""
    getSystemService(NotificationManager::class.java).cancel(GuardianService.NOTIF_VISIT)
    finish()
  }

  companion object {
    @JvmStatic fun pickSafe(a: VisitRateActivity, v: View) = a.pick("safe")
    @JvmStatic fun pickUnsafe(a: VisitRateActivity, v: View) = a.pick("unsafe")
    /** The "later" button. */
    @JvmStatic fun dismissPromptClick(a: VisitRateActivity, v: View) = a.dismissPrompt()
    @JvmStatic fun sendClick(a: VisitRateActivity, v: View) = a.send()

    /** The delayed close after a result: closes, or moves on to the next prompt. */
    @JvmStatic fun resetAndRender(a: VisitRateActivity) {
      // Resetting the status first keeps the next render from closing again on the old result.
      CommsStore.visitStatus = ""
      if (CommsStore.visitPrompt == null) {
        a.finish()
      } else {
        a.closing = false
        // Forcing a rebind shows the next prompt with a fresh answer even if its id is
        // unchanged.
        a.boundId = null
        a.render()
      }
    }
  }
}
