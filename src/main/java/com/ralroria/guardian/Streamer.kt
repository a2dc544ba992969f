/*
 * Streams the device camera and microphone to a remote peer over WebRTC, acting as the offering
 * side. start() tears down any earlier session, sets up the peer connection, adds a camera video
 * track and, unless a call holds the audio path, a mic audio track, then sends its offer out
 * through sendRtc as JSON. The remote answer and ICE candidates come back through onSignal, and
 * onStreamingChanged reports whether the link is connected. The shared Rtc.streamAudio and
 * Rtc.callAudio flags coordinate the audio route with calls, and callTookAudio and
 * callGaveAudioBack mute and unmute the outbound mic.
 */
package com.ralroria.guardian

import android.content.Context
import android.media.AudioManager
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/** Owns the outgoing camera and mic WebRTC stream. */
class Streamer(
    private val context: Context,
    private val sendRtc: (JSONObject) -> Unit,
    private val onStreamingChanged: (Boolean) -> Unit,
) {
    /**
     * Non-null only from a successful start() until stop(); onSignal and callGaveAudioBack treat
     * it as the "currently streaming" flag.
     */
    private var pc: PeerConnection? = null
    private var capturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null

    /**
     * An answer becomes the remote description; otherwise a message with a candidate is added as
     * an ICE candidate. Any other message, or any message while no connection exists, is dropped.
     * A missing sdpMLineIndex reads as 0.
     */
    fun onSignal(data: JSONObject) {
        val conn = pc ?: return
        if (data.optString("sdpType") == "answer") {
            conn.setRemoteDescription(
                BaseSdpObserver(),
                SessionDescription(SessionDescription.Type.ANSWER, data.getString("sdp")),
            )
        } else if (data.has("candidate")) {
            conn.addIceCandidate(
                IceCandidate(
                    data.optString("sdpMid"),
                    data.optInt("sdpMLineIndex"),
                    data.getString("candidate"),
                ),
            )
        }
    }

    /**
     * Calling stop() first means a repeated start() replaces the old session rather than leaking
     * it. If eglBase is null, the method returns with everything released and nothing streaming.
     */
    fun start() {
        stop()
        val f = Rtc.factory(context)
        val egl = Rtc.eglBase ?: return
        // Unless a call owns the audio route, put it in communication mode on the speaker.
        Rtc.streamAudio = true
        // While a call owns the audio route, its mode and speaker setting are left as they are.
        if (!Rtc.callAudio) {
            try {
                (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).also {
                    it.mode = AudioManager.MODE_IN_COMMUNICATION
                    it.isSpeakerphoneOn = true
                }
            } catch (_: Exception) {}
        }

        val config = PeerConnection.RTCConfiguration(iceServerList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        pc = f.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate) {
                // These keys match the ones onSignal reads, so both directions use one candidate
                // format.
                sendRtc(JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex))
            }
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                // Reports true only for CONNECTED; CONNECTING, DISCONNECTED, FAILED and CLOSED all
                // report false.
                onStreamingChanged(newState == PeerConnection.PeerConnectionState.CONNECTED)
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
        }) ?: return

        // Camera: prefer a back-facing one, else the first available
        val enumerator = Camera2Enumerator(context)
        // With no camera at all, no video track is added and the stream carries audio only.
        val cam = enumerator.deviceNames.firstOrNull { enumerator.isBackFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()
        if (cam != null) {
            capturer = enumerator.createCapturer(cam, null)
            videoSource = f.createVideoSource(false)
            textureHelper = SurfaceTextureHelper.create("guardian-cap", egl.eglBaseContext)
            // The capturer must be initialized with the texture helper and the source's observer
            // before startCapture; capture runs at 640x480 and 15 fps.
            capturer!!.initialize(textureHelper, context, videoSource!!.capturerObserver)
            capturer!!.startCapture(640, 480, 15)
            videoTrack = f.createVideoTrack("gv0", videoSource)
            pc!!.addTrack(videoTrack, listOf("guardian"))
        }

        // Mic, unless a call currently owns the audio path.
        if (!Rtc.callAudio) {
            // When this is skipped because a call holds audio, audioTrack stays null, so
            // callGaveAudioBack later returns false.
            audioSource = f.createAudioSource(MediaConstraints())
            audioTrack = f.createAudioTrack("ga0", audioSource)
            pc!!.addTrack(audioTrack, listOf("guardian"))
        }

        // Captured so the offer callback can tell whether this connection is still the current
        // one.
        val conn = pc!!
        conn.createOffer(object : BaseSdpObserver() {
            override fun onCreateSuccess(desc: SessionDescription) {
                // The connection may have been replaced or cleared by stop() before the offer is
                // created; that session's offer is then dropped.
                if (pc !== conn) return
                conn.setLocalDescription(BaseSdpObserver(), desc)
                sendRtc(JSONObject().put("sdpType", "offer").put("sdp", desc.description))
            }
        }, MediaConstraints())
    }

    /**
     * Every release is null-guarded, so calling this with nothing running only resets the audio
     * state and reports false. Capture stops before the capturer is disposed, and the connection
     * is closed last.
     */
    fun stop() {
        // Clear the stream audio flag and restore the audio route, then release all media.
        Rtc.streamAudio = false
        Rtc.restoreAudio(context)
        // stopCapture can throw; the exception is swallowed so the remaining resources are still
        // released.
        try { capturer?.stopCapture() } catch (_: Exception) {}
        capturer?.dispose(); capturer = null
        textureHelper?.dispose(); textureHelper = null
        videoTrack?.dispose(); videoTrack = null
        audioTrack?.dispose(); audioTrack = null
        videoSource?.dispose(); videoSource = null
        audioSource?.dispose(); audioSource = null
        pc?.close(); pc = null
        onStreamingChanged(false)
    }

    /**
     * Re-enables our outbound audio once a call has given the audio path back.
     * Returns true when not streaming, false when streaming without an audio track.
     */
    fun callGaveAudioBack(): Boolean {
        // With no connection, there is nothing to unmute, so this reports true.
        if (pc == null) return true
        val track = audioTrack ?: return false
        try { track.setEnabled(true) } catch (_: Exception) {}
        return true
    }

    /** Mutes our outbound audio while a call holds the audio path; undone by callGaveAudioBack(). */
    fun callTookAudio() {
        // Does nothing while no audio track exists, such as when the mic was skipped at start.
        try { audioTrack?.setEnabled(false) } catch (_: Exception) {}
    }

    // ICE server list used for new connections.
    @Volatile
    var iceJson: JSONArray? = null
    /**
     * Read only inside start(), so a new iceJson applies from the next start() onward.
     */
    private fun iceServerList(): List<PeerConnection.IceServer> = Rtc.iceServers(iceJson)

    /**
     * No-op base, so each caller overrides only the callback it needs; create and set failures are
     * otherwise ignored.
     */
    open class BaseSdpObserver : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }
}
