package com.ralroria.guardian

/** Pure reducer for the per-alert peer UI state. An upgraded rollup always re-enters [PeerPhase.ASK]; a rollup for an alert already seen and tracked never overrides its state. */
class PeerBook {
    private val ui = mutableMapOf<Long, PeerUi>()
    private val seen = mutableSetOf<Long>()

    /** A rollup (first raise or a re-fire). Returns whether the pulse/tone should (re)start this tick. */
    fun onAlert(p: PeerInfo): Boolean {
        val firstSight = seen.add(p.alertId)
        val prev = ui[p.alertId]
        if (p.upgraded) {
            // An upgrade resets the phase to ASK even after a response, but keeps the known list
            // of who is coming.
            ui[p.alertId] = PeerUi(phase = PeerPhase.ASK, coming = prev?.coming ?: emptyList())
            return true
        }
        // prev can be null for an alert already seen once forget() has dropped its state, so it is
        // rebuilt here.
        if (firstSight || prev == null) {
            ui[p.alertId] = when (p.status) {
                "coming" -> PeerUi(PeerPhase.COMING)
                "cant" -> PeerUi(PeerPhase.CANT)
                else -> PeerUi(PeerPhase.ASK)
            }
            // The tone restarts only when no status has been given yet; a rollup that already says
            // coming or cant stays quiet.
            return p.status == null
        }
        return false
    }

    /** The user responded — only from ASK, moving to SENDING while the request is in flight. */
    fun onRespond(alertId: Long): Boolean {
        val prev = ui[alertId] ?: return false
        // Only one request can be in flight; a second tap while SENDING, COMING or CANT is
        // refused.
        if (prev.phase != PeerPhase.ASK) return false
        ui[alertId] = prev.copy(phase = PeerPhase.SENDING)
        return true
    }

    /** The response returned. ok=false closes the arc; otherwise "cant" becomes CANT and anything else COMING. */
    fun onRespondOk(alertId: Long, ok: Boolean, status: String?) {
        val prev = ui[alertId] ?: return
        ui[alertId] = prev.copy(phase = when {
            !ok -> PeerPhase.CLOSED
            status == "cant" -> PeerPhase.CANT
            else -> PeerPhase.COMING
        })
    }

    /** Live list of who is coming. */
    fun onStatus(alertId: Long, coming: List<String>) {
        val prev = ui[alertId] ?: return
        ui[alertId] = prev.copy(coming = coming)
    }

    /**
     * Returns false for an unknown alert, so ending never creates state.
     */
    fun onEnd(alertId: Long): Boolean {
        val prev = ui[alertId] ?: return false
        ui[alertId] = prev.copy(phase = PeerPhase.ENDED)
        return true
    }

    /** True only while this alert id has not yet been seen by [onAlert]. */
    fun legacyAssistAllowed(alertId: Long): Boolean = !seen.contains(alertId)

    /**
     * Only the UI state is dropped; the id stays in seen, so legacyAssistAllowed stays false for
     * it.
     */
    fun forget(alertId: Long) { ui.remove(alertId) }

    fun ui(alertId: Long): PeerUi = ui[alertId] ?: PeerUi()
}
