/*
 * Shows the control-room chat as a column of bubbles and sends outgoing text to GuardianService as
 * an intent action. While the screen is started, it listens to CommsStore, where any change
 * rebuilds the whole list from CommsStore.thread, and to Bus, whose state drives the connection
 * label. onResume sets CommsStore.messagesVisible and asks the service to mark the thread read,
 * and onPause clears the flag. The views are bound in onCreate, which runs before onStart, so both
 * listeners always find them ready.
 */
package com.ralroria.guardian

import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.Date

/**
 * The message thread with the control room (bidirectional). Reads the shared
 * thread out of CommsStore and sends text via the service. Shows its own
 * connection status.
 */
class MessagesActivity : AppCompatActivity() {

    /**
     * Bound in onCreate, so reading any of these before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var list: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var input: EditText
    private lateinit var err: TextView
    private lateinit var conn: TextView

    /**
     * Kept in a field so the same function instance goes to listen in onStart and to unlisten in
     * onStop.
     */
    private val commsListener: () -> Unit = { render() }
    /**
     * Touches conn, so it is only safe once onCreate has bound the views; registering in onStart
     * keeps that order.
     */
    private val busListener: (Bus.State) -> Unit = { s ->
        conn.setText(getString(if (s.connected) R.string.connected else R.string.msg_conn_offline))
        conn.setTextColor(getColor(if (s.connected) R.color.green else R.color.dim))
    }

    /**
     * Converts dp to pixels and truncates, so 12 dp at density 2.75 becomes 33 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Clears and rebuilds every row on each call. For an empty thread it adds only the hint,
     * because the loop below then has nothing to add.
     */
    private fun render() {
        val thread = CommsStore.thread.messages()
        list.removeAllViews()
        if (thread.isEmpty()) {
            val tv = TextView(this)
            tv.setText(R.string.msg_empty)
            tv.setTextColor(getColor(R.color.dim))
            tv.setGravity(Gravity.CENTER)
            tv.setPadding(0, dp(30), 0, 0)
            list.addView(tv)
        }
        // Follows the device's 12- or 24-hour setting for the time under each bubble.
        val timeFmt = DateFormat.getTimeFormat(this)
        for (m in thread) {
            val bubble = TextView(this).apply {
                text = m.text
                textSize = 15f
                setTextColor(getColor(R.color.fg))
                setBackgroundResource(if (m.fromControlRoom) R.drawable.bubble_control else R.drawable.bubble_me)
                setPadding(dp(12), dp(9), dp(12), dp(9))
                // Caps a bubble at 80% of the screen width, so a 1080 px wide screen gives 864 px.
                maxWidth = (resources.displayMetrics.widthPixels * 0.8).toInt()
            }
            // A control-room message with a blank sender falls back to the generic control-room
            // label. Own messages always show the "you" label.
            val who = if (m.fromControlRoom) (m.sender.ifEmpty { getString(R.string.msg_control) }) else getString(R.string.msg_you)
            val meta = TextView(this).apply {
                text = getString(R.string.msg_meta, who, timeFmt.format(Date(m.ts)))
                textSize = 10.5f
                setTextColor(getColor(R.color.faint))
                setPadding(dp(4), dp(2), dp(4), 0)
            }
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Control-room rows sit at the start edge and own rows at the end, so the sides
                // swap under a right-to-left language.
                gravity = if (m.fromControlRoom) Gravity.START else Gravity.END
                setPadding(0, dp(4), 0, dp(4))
                addView(bubble)
                addView(meta)
            }
            list.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        // Follow the conversation only when the message count changes,
        // not on every re-render.
        if (thread.size != renderedCount) {
            renderedCount = thread.size
            // post defers the scroll until the new rows are laid out. Without it, the scroll would
            // stop at the old bottom.
            scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
        }
    }

    /**
     * Starts at -1, which no real size can equal, so the first render scrolls to the bottom even
     * when the thread is empty.
     */
    private var renderedCount = -1

    /**
     * Sends only non-blank trimmed text while the bus is connected. The field is cleared only
     * after the intent is handed off, so an offline attempt keeps the typed text and shows an
     * error.
     */
    private fun send() {
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        if (!Bus.state.connected) { err.setText(R.string.msg_offline); return }
        GuardianService.start(
            this,
            GuardianService.intent(this, "com.ralroria.guardian.action.MSG_SEND").putExtra("text", text)
        )
        input.setText("")
        err.text = ""
    }

    /**
     * Applies the pinned app language before any resource or string is read.
     */
    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(L10n.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)
        list = findViewById(R.id.msgList)
        scroll = findViewById(R.id.msgScroll)
        input = findViewById(R.id.msgInput)
        err = findViewById(R.id.msgErr)
        conn = findViewById(R.id.msgConn)

        findViewById<Button>(R.id.msgClose).setOnClickListener { finish() }
        findViewById<Button>(R.id.msgSend).setOnClickListener { send() }
    }

    override fun onStart() {
        super.onStart()
        CommsStore.listen(commsListener)
        Bus.listen(busListener)
    }

    override fun onStop() {
        super.onStop()
        CommsStore.unlisten(commsListener)
        Bus.unlisten(busListener)
    }

    override fun onResume() {
        super.onResume()
        // Mark the thread as on screen and ask the service to mark it read.
        CommsStore.messagesVisible = true
        // Runs on every resume, including a return from the background, so the thread is marked
        // read whenever it comes back on screen.
        GuardianService.start(this, "com.ralroria.guardian.action.MSG_READ")
    }

    override fun onPause() {
        CommsStore.messagesVisible = false
        super.onPause()
    }

    companion object {
        /** The send button under the compose field. */
        @JvmStatic fun onComposeClick(a: MessagesActivity, v: View) = a.send()

        /** The close button. */
        @JvmStatic fun onInboxClick(a: MessagesActivity, v: View) = a.finish()

        /** Posted by render() so the scroll runs after the new rows are laid out. */
        @JvmStatic fun onLoadMessages(a: MessagesActivity) {
            a.scroll.fullScroll(View.FOCUS_DOWN)
        }
    }
}
