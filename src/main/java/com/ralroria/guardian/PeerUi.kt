package com.ralroria.guardian

/** Per-alert peer overlay state, merged across rollups, respond results and status updates. */
data class PeerUi(
    val phase: PeerPhase = PeerPhase.ASK,
    val coming: List<String> = emptyList(),
) {
    /** Accepting input. */
    val asking: Boolean get() = phase == PeerPhase.ASK
    /** The attention tone only plays while asking. */
    val toneOn: Boolean get() = phase == PeerPhase.ASK
}
