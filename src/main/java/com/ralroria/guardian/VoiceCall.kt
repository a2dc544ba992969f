package com.ralroria.guardian

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription

/**
 * One call's audio over WebRTC. As with [Streamer], this side makes the offer; the answer and the
 * ICE candidates come back through [onSignal] in the same message shape. Candidates that arrive
 * before the answer has been set are held and added once it is (flushEarlyOnSet).
 */
class VoiceCall(
    private val context: Context,
    private val sendRtc: (JSONObject) -> Unit,
    /** True once audio flows, false when the connection failed; always on the main thread. */
    private val onConnected: (Boolean) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private var pc: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private val early = mutableListOf<IceCandidate>()
    private var remoteSet = false

    /**
     * Takes the audio path, builds the connection with the mic track and sends the offer. False
     * when WebRTC could not be set up; the audio path is then given back.
     */
    fun start(iceJson: JSONArray?): Boolean {
        // Set before any setup, so a failure that goes through close() always clears it again.
        Rtc.callAudio = true
        try {
            (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_IN_COMMUNICATION
        } catch (_: Exception) {}
        return try {
            val f = Rtc.factory(context)
            val config = PeerConnection.RTCConfiguration(Rtc.iceServers(iceJson)).apply {
                // addTrack with stream ids, used below, is the Unified Plan API.
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            }
            val conn = f.createPeerConnection(config, observer) ?: throw IllegalStateException("no peer connection")
            pc = conn
            audioSource = f.createAudioSource(MediaConstraints())
            audioTrack = f.createAudioTrack("gc0", audioSource)
            conn.addTrack(audioTrack, listOf("guardian-call"))
            conn.createOffer(object : Streamer.BaseSdpObserver() {
                override fun onCreateSuccess(desc: SessionDescription) {
                    // Goes through pc rather than conn: after close() the local description is not
                    // set.
                    pc?.setLocalDescription(Streamer.BaseSdpObserver(), desc)
                    sendRtc(JSONObject().put("sdpType", "offer").put("sdp", desc.description))
                }
            }, MediaConstraints())
            true
        } catch (_: Throwable) {
            // Throwable, not Exception: a native library that cannot load throws UnsatisfiedLinkError.
            close()
            false
        }
    }

    fun onSignal(data: JSONObject) {
        // Signals for a call that was closed or never set up are dropped.
        val conn = pc ?: return
        if (data.optString("sdpType") == "answer") {
            conn.setRemoteDescription(object : Streamer.BaseSdpObserver() {
                // Runs on WebRTC's thread: the held candidates are added on the main thread.
                override fun onSetSuccess() { main.post(DispatchRunnable(this@VoiceCall, 10, conn)) }
            }, SessionDescription(SessionDescription.Type.ANSWER, data.getString("sdp")))
        } else if (data.has("candidate")) {
            // A missing sdpMid or sdpMLineIndex falls back to the optString/optInt defaults; a
            // missing candidate throws JSONException to the caller.
            val c = IceCandidate(data.optString("sdpMid"), data.optInt("sdpMLineIndex"), data.getString("candidate"))
            // A candidate cannot be added before the remote description is set, so it waits in
            // early until flushEarlyOnSet.
            if (remoteSet) conn.addIceCandidate(c) else early += c
        }
    }

    fun setMuted(muted: Boolean) {
        // A disabled track stays attached and sends silence; unmuting needs no renegotiation.
        try { audioTrack?.setEnabled(!muted) } catch (_: Exception) {}
    }

    /** Releases the media and gives the audio path back (to a stream, if one is running). */
    fun close() {
        // Each field is nulled right after its release, so a second close() does not release it
        // twice.
        audioTrack?.dispose(); audioTrack = null
        audioSource?.dispose(); audioSource = null
        pc?.close(); pc = null
        early.clear()
        // Cleared before restoreAudio runs, so the call no longer counts as holding audio when the
        // path is handed back.
        Rtc.callAudio = false
        Rtc.restoreAudio(context)
    }

    private val observer = object : PeerConnection.Observer {
        // Sent with the same keys that onSignal reads on the other side.
        override fun onIceCandidate(c: IceCandidate) {
            sendRtc(JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex))
        }
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            // DISCONNECTED may recover by itself; only FAILED ends the call.
            when (newState) {
                // Observer callbacks arrive on WebRTC's thread; posting keeps onConnected on the
                // main thread.
                PeerConnection.PeerConnectionState.CONNECTED -> main.post { onConnected(true) }
                PeerConnection.PeerConnectionState.FAILED -> main.post { onConnected(false) }
                else -> {}
            }
        }
        override fun onSignalingChange(s: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(r: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
        override fun onAddStream(s: MediaStream) {}
        override fun onAddTrack(r: RtpReceiver, streams: Array<out MediaStream>) {}
        override fun onRemoveStream(s: MediaStream) {}
        override fun onDataChannel(d: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }

    companion object {
        /** The answer is set on [pc]: the candidates held until now go to it. */
        @JvmStatic fun flushEarlyOnSet(call: VoiceCall, pc: PeerConnection) {
            // The call may have been closed meanwhile.
            if (call.pc !== pc) return
            // Set before the flush, so candidates arriving from now on go straight to pc.
            call.remoteSet = true
            // Held candidates are added in arrival order.
            call.early.forEach { pc.addIceCandidate(it) }
            call.early.clear()
        }
    }
}
