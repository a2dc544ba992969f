package com.ralroria.guardian

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PeerBookTest {
    private val b = PeerBook()
    private fun alert(id: Long, status: String? = null, upgraded: Boolean = false) =
        b.onAlert(PeerInfo(alertId = id, type = "sos", status = status, upgraded = upgraded))
    private fun phase(id: Long) = b.ui(id).phase

    /**
     * onAlert returns true, meaning sound a tone, only for a first alert with no status. A status
     * sets the phase directly. Any id already seen blocks legacy assist, and an unseen one allows
     * it.
     */
    @Test fun firstRollupSetsPhaseAndToneOnlyWithoutStatus() {
        assertTrue(alert(1))
        assertFalse(alert(2, "coming"))
        assertFalse(alert(3, "cant"))
        assertEquals(listOf(PeerPhase.ASK, PeerPhase.COMING, PeerPhase.CANT), listOf(phase(1), phase(2), phase(3)))
        assertFalse(b.legacyAssistAllowed(1))
        assertTrue(b.legacyAssistAllowed(4))
    }

    /**
     * onRespond only works from ASK and moves the alert to SENDING. A repeated rollup never
     * overrides that. onRespondOk with true takes its status, where null means COMING; with false
     * the alert goes to CLOSED. Unknown ids are ignored and keep the default PeerUi.
     */
    @Test fun respondOnlyFromAskAndRepeatRollupNeverOverrides() {
        alert(1)
        assertTrue(b.onRespond(1))
        assertFalse(b.onRespond(1))
        assertFalse(b.onRespond(9))
        assertFalse(alert(1, "cant"))
        assertEquals(PeerPhase.SENDING, phase(1))
        b.onRespondOk(1, true, "cant")
        assertEquals(PeerPhase.CANT, phase(1))
        b.onRespondOk(1, true, null)
        assertEquals(PeerPhase.COMING, phase(1))
        b.onRespondOk(1, false, "coming")
        assertEquals(PeerPhase.CLOSED, phase(1))
        b.onRespondOk(9, true, null)
        assertFalse(b.onEnd(9))
        b.onStatus(9, listOf("x"))
        assertEquals(PeerUi(), b.ui(9))
        assertTrue(b.onEnd(1))
        assertEquals(PeerPhase.ENDED, phase(1))
    }

    /**
     * An upgrade returns the alert to ASK and sounds again, whatever its status. The names already
     * coming are kept.
     */
    @Test fun upgradeReturnsToAskKeepingWhoIsComing() {
        alert(1, "coming")
        b.onStatus(1, listOf("Ann", "Bo"))
        assertTrue(alert(1, "coming", upgraded = true))
        assertEquals(PeerUi(PeerPhase.ASK, listOf("Ann", "Bo")), b.ui(1))
        assertTrue(alert(2, "cant", upgraded = true))
        assertEquals(PeerUi(PeerPhase.ASK), b.ui(2))
    }

    /**
     * forget clears the UI, but the id still blocks legacy assist. A later status-less rollup
     * sounds again.
     */
    @Test fun forgottenAlertIsRebuiltButStaysSeen() {
        alert(1)
        b.onRespond(1)
        b.forget(1)
        assertEquals(PeerUi(), b.ui(1))
        assertFalse(b.legacyAssistAllowed(1))
        assertFalse(alert(1, "coming"))
        assertEquals(PeerPhase.COMING, phase(1))
        b.forget(1)
        assertTrue(alert(1))
    }
}
