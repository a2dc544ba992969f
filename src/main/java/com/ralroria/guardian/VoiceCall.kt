package com.ralroria.guardian

import org.webrtc.PeerConnection

// Skeleton: the members its callers name; the call is filled in by its own issue.
class VoiceCall {
    companion object {
        @JvmStatic fun flushEarlyOnSet(call: VoiceCall, pc: PeerConnection) {}
    }
}
