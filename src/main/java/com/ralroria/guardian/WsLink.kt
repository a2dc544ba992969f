package com.ralroria.guardian

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The WebSocket link to the control room. Connects to Prefs.serverUrl, says hello with the
 * device id and token, and counts as up once hello_ok comes back. Keeps Bus.State.connected,
 * reconnects after a drop and holds frames in an [OfflineQueue] while down.
 *
 * Inbound frames reach [onFrame] on the main thread, in order.
 */
class WsLink(private val prefs: Prefs, private val onFrame: (JSONObject) -> Unit) {
    /**
     * OkHttp fails the socket when a ping gets no pong, so a dead link reaches onFailure and the
     * retry path.
     */
    private val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    private val main = Handler(Looper.getMainLooper())
    private val queue = OfflineQueue()

    /** The socket being opened or open; frames from any other socket are stale. */
    @Volatile private var socket: WebSocket? = null
    /** Set once hello_ok arrived on [socket]; only then do frames go out directly. */
    @Volatile private var live: WebSocket? = null
    private var closed = false
    private var retryMs = RETRY_MIN_MS

    val up: Boolean get() = live != null

    /** Opens the socket; does nothing without a server URL. */
    fun connect() {
        // Clearing closed lets a connect after close() resume retrying.
        closed = false
        // A manual connect supersedes a pending retry.
        main.removeCallbacksAndMessages(RETRY)
        val url = prefs.serverUrl
        // A socket that is opening or open is kept: at most one exists at a time.
        if (url.isEmpty() || socket != null) return
        val req = try {
            Request.Builder().url(url).header("x-device-token", prefs.deviceToken).build()
        } catch (_: IllegalArgumentException) { return }    // not a URL: wait for the settings
        socket = http.newWebSocket(req, listener)
    }

    /** Drops the socket and opens a fresh one with the current settings. */
    fun reconnect() {
        // Must come first: connect returns early while socket is still set.
        drop(socket)
        retryMs = RETRY_MIN_MS
        connect()
    }

    fun close() {
        closed = true
        main.removeCallbacksAndMessages(RETRY)
        drop(socket)
    }

    /** Sends now when linked, otherwise holds the frame until the link is up. */
    fun send(frame: JSONObject): Boolean {
        if (sendLive(frame)) return true
        // Queued on the main thread by enqueueOutbox; false means held, not lost.
        main.post(DispatchRunnable(this, 11, frame))
        return false
    }

    /** Sends only when linked; false leaves the resend to the caller (AlarmOutbox). */
    fun sendLive(frame: JSONObject): Boolean = live?.send(frame.toString()) ?: false

    private fun drop(ws: WebSocket?) {
        ws ?: return
        // Cleared before closing, so this socket's later callbacks count as stale and schedule no
        // retry.
        socket = null
        live = null
        // 1000 is the normal-closure code.
        ws.close(1000, null)
        Bus.update { it.copy(connected = false) }
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Only hello goes out before hello_ok; everything else waits until the socket is live.
            webSocket.send(JSONObject().put("t", "hello")
                .put("deviceId", prefs.deviceId)
                .put("token", prefs.deviceToken)
                .put("name", prefs.userName).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames from a dropped or replaced socket are ignored.
            if (webSocket !== socket) return
            val msg = try { JSONObject(text) } catch (_: Exception) { return }
            // The link is up before hello_ok is handled, so its handling can send at once.
            if (msg.optString("t") == "hello_ok") main.post(DispatchRunnable(this@WsLink, 12, webSocket))
            // Checked again on the main thread: the socket may have been dropped after the frame
            // was posted.
            main.post { if (webSocket === socket) onFrame(msg) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close to finish the closing handshake.
            webSocket.close(1000, null)
            // onClosing and onClosed may both call lost; the second finds socket already null and
            // does nothing.
            lost(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost(webSocket)
    }

    /** A drop of the current socket: mark offline and try again after a growing pause. */
    private fun lost(ws: WebSocket) {
        main.post {
            if (ws !== socket) return@post
            socket = null
            live = null
            Bus.update { it.copy(connected = false) }
            if (closed) return@post
            // Waits run 1, 2, 4, 8, 16, then 30 s for every later drop.
            main.postAtTime(TaskRunnable(10, this), RETRY, SystemClock.uptimeMillis() + retryMs)
            // Doubled after scheduling, so the first wait is RETRY_MIN_MS.
            retryMs = (retryMs * 2).coerceAtMost(RETRY_MAX_MS)
        }
    }

    companion object {
        private const val RETRY_MIN_MS = 1_000L
        private const val RETRY_MAX_MS = 30_000L
        /** Token of the pending reconnect, so it can be withdrawn. */
        private val RETRY = Any()

        /** A frame sent while down waits in the offline queue. */
        @JvmStatic fun enqueueOutbox(link: WsLink, frame: JSONObject) {
            // The link may have come up since the frame was posted.
            if (!link.sendLive(frame)) link.queue.add(frame)
        }

        /** The pause after a drop is over: connect again. */
        @JvmStatic fun resumeConnect(link: WsLink) {
            // A retry that fires after close() does nothing.
            if (!link.closed) link.connect()
        }

        /** hello_ok arrived: the socket is live, and the frames held meanwhile go out in order. */
        @JvmStatic fun openAndFlush(link: WsLink, ws: WebSocket) {
            if (ws !== link.socket) return
            link.live = ws
            // The backoff resets only after hello_ok, not when the socket merely opens.
            link.retryMs = RETRY_MIN_MS
            Bus.update { it.copy(connected = true) }
            for (frame in link.queue.drain()) {
                // A frame the socket refuses goes back into the queue.
                if (!ws.send(frame.toString())) link.queue.add(frame)
            }
        }
    }
}
