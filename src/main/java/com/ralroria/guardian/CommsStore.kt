package com.ralroria.guardian

import android.os.Handler
import android.os.Looper

/**
 * The comms attention and message thread, held at process scope so every part of the app
 * sees one queue.
 */
object CommsStore {
    val queue = CommsQueue()
    val thread = MessageThread()

    var messagesVisible: Boolean = false
    var visitPrompt: VisitPrompt? = null
    val peers = PeerBook()

    var visitStatus: String = ""

    /** server_ms - local_ms. */
    var clockSkewMs: Long = 0

    /**
     * For example, a local time of 1000 with a skew of 250 gives a server time of 1250.
     */
    fun serverNow(): Long = System.currentTimeMillis() + clockSkewMs

    private val listeners = mutableSetOf<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    /**
     * The new listener is called once right away, so it gets the current state without waiting for
     * the next change.
     */
    fun listen(l: () -> Unit) { listeners += l; l() }
    fun unlisten(l: () -> Unit) { listeners -= l }

    /** Posted to the main thread; listeners run from a snapshot so they may unlisten meanwhile. */
    fun changed() {
        // The listeners are called on the main looper, even when changed() is called from another
        // thread.
        main.post { listeners.toList().forEach { it() } }
    }
}
