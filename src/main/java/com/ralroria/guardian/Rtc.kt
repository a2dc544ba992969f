package com.ralroria.guardian

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioManager
import org.json.JSONArray
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory

/** Shared WebRTC plumbing: one PeerConnectionFactory + ICE config. */
@SuppressLint("StaticFieldLeak")
object Rtc {
    /** Shared EGL context. */
    var eglBase: EglBase? = null
        private set
    private var factory: PeerConnectionFactory? = null

    @Synchronized
    fun factory(context: Context): PeerConnectionFactory {
        // The factory and EGL context are created once and reused for every later connection;
        // @Synchronized stops two first callers from each initializing.
        factory?.let { return it }
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions(),
        )
        val egl = EglBase.create().also { eglBase = it }
        val f = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, /*enableIntelVp8Encoder*/ true, /*enableH264HighProfile*/ true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        factory = f
        return f
    }

    /** Build ICE servers from a JSON array of server entries (falls back to a public STUN). */
    fun iceServers(iceJson: JSONArray?): List<PeerConnection.IceServer> {
        val out = mutableListOf<PeerConnection.IceServer>()
        if (iceJson != null) for (i in 0 until iceJson.length()) {
            val o = iceJson.optJSONObject(i) ?: continue
            // "urls" may be either a single string or an array of strings; blank entries are
            // dropped.
            val urls = o.opt("urls").let { u ->
                when (u) { is JSONArray -> (0 until u.length()).map { u.optString(it) }; else -> listOf(o.optString("urls")) }
            }.filter { it.isNotEmpty() }
            if (urls.isEmpty()) continue
            val b = PeerConnection.IceServer.builder(urls)
            // Credentials are set only when a username is present, and the password falls back to
            // an empty string if "credential" is missing.
            if (o.has("username")) b.setUsername(o.optString("username")).setPassword(o.optString("credential"))
            out += b.createIceServer()
        }
        // When the input is null or has no usable entries, a single public STUN server is used so
        // ICE still has a candidate source.
        if (out.isEmpty()) out += PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
        return out
    }

    /**
     * Returns the phone's audio to its normal state after a call or streaming session ends.
     * Audio mode is global (not owned by one session): a stream ending would otherwise drop the
     * mic out from under a still-active call and vice versa, so each leaves it as long as *any*
     * other session still needs it. Idempotent; safe to call when nothing was changed.
     */
    @Volatile var callAudio = false
    @Volatile var streamAudio = false
    fun restoreAudio(context: Context) {
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            when {
                // An active call takes priority: nothing is touched, because the call's audio
                // setup must stay in place.
                callAudio -> Unit
                // Without a call, an ongoing stream still needs communication mode with the
                // speaker on.
                streamAudio -> { am.mode = AudioManager.MODE_IN_COMMUNICATION; am.isSpeakerphoneOn = true }
                else -> { am.mode = AudioManager.MODE_NORMAL; am.isSpeakerphoneOn = false }
            }
        } catch (_: Exception) {}
    }
}
