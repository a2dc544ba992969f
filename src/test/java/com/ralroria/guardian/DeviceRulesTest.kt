package com.ralroria.guardian

import com.ralroria.guardian.CallStage.CONNECTED
import com.ralroria.guardian.CallStage.CONNECTING
import com.ralroria.guardian.CallStage.DIALLING
import com.ralroria.guardian.CallStage.ENDED
import com.ralroria.guardian.CallStage.IDLE
import com.ralroria.guardian.CallStage.RINGING_IN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceRulesTest {
    @Test fun versityButtonsMapPressesAndDropRepeatsWithinWindow() {
        val v = VersityButtons
        // Panic acts only on a long press.
        assertEquals("com.ralroria.guardian.action.SOS", v.actionFor(v.PANIC, "longpress"))
        assertNull(v.actionFor(v.PANIC, "shortpress"))
        assertEquals(listOf("ASSIST", "ASSIST", "SILENT", "SILENT"),
            listOf(v.CUSTOM1 to "shortpress", v.CUSTOM1 to "longpress", v.CUSTOM2 to "shortpress", v.CUSTOM2 to "longpress")
                .map { v.actionFor(it.first, it.second)!!.substringAfterLast('.') })
        assertNull(v.actionFor(v.CUSTOM1, "doublepress"))
        assertNull(v.actionFor("other", "longpress"))
        // A fresh action per run, since duplicate keeps its last-press times in a singleton across
        // tests.
        val a = "test.dup.${System.nanoTime()}"
        assertFalse(v.duplicate(a, 1_000))
        assertFalse(v.duplicate("$a.other", 1_000))
        // Each action has its own timing; 1999 ms after the accepted press counts as a repeat.
        assertTrue(v.duplicate(a, 2_999))
        // 2000 ms after the last accepted press is new again; the rejected press at 2999 did not
        // move the window.
        assertFalse(v.duplicate(a, 3_000))
        assertTrue(v.duplicate(a, 3_000))
        // A press timed before the last accepted one counts as new and starts a fresh window.
        assertFalse(v.duplicate(a, 2_000))
        assertTrue(v.duplicate(a, 2_500))
    }

    @Test fun callStageDecidesMicLivenessAndHelpOffer() {
        val stages = listOf(IDLE, RINGING_IN, DIALLING, CONNECTING, CONNECTED, ENDED)
        // Only CONNECTING and CONNECTED hold the mic; every stage between IDLE and ENDED is live.
        assertEquals(listOf(false, false, false, true, true, false), stages.map { CallState(it).holdsMic })
        assertEquals(listOf(false, true, true, true, true, false), stages.map { CallState(it).live })
        val out = CallState(ENDED, outgoing = true)
        // endWhy is compared case-sensitively: "No_Answer" offers no help, but "no_answer" does.
        assertEquals(listOf(true, false, false), listOf("missed", "declined", "No_Answer").map { out.copy(endWhy = it).offersHelp })
        val inc = CallState(ENDED, endWhy = "dropped")
        assertFalse(inc.offersHelp)
        // An incoming call offers help only if it connected and did not end "failed".
        assertTrue(inc.copy(connectedAt = 1).offersHelp)
        assertFalse(inc.copy(endWhy = "failed", connectedAt = 1).offersHelp)
        // No help is offered before the call has ENDED.
        assertFalse(CallState(CONNECTED, outgoing = true, endWhy = "failed").offersHelp)
    }

    @Test fun shiftChecksPinStaffIdNfcUidAndEndNote() {
        // 4 to 8 ASCII digits; other digit scripts are refused.
        assertEquals(listOf(false, true, true, false, false, false),
            listOf("123", "1234", "12345678", "123456789", "12a4", "١٢٣٤").map { Shift.validPin(it) })
        assertEquals(listOf(false, true, true, false), listOf("   ", " a ", "x".repeat(32), "x".repeat(33)).map { Shift.validStaffId(it) })
        // Uppercase hex pairs joined by colons; -1 gives FF.
        assertEquals("04:A1:0B:FF", Shift.nfcUid(byteArrayOf(4, 0xA1.toByte(), 0x0B, -1)))
        // Accepts 4 to 20 bytes; 20 bytes give 40 hex digits plus 19 colons, so 59 characters.
        assertEquals(59, Shift.nfcUid(ByteArray(20))!!.length)
        assertNull(Shift.nfcUid(ByteArray(3)))
        assertNull(Shift.nfcUid(ByteArray(21)))
        assertNull(Shift.nfcUid(null))
        // Of these reasons, only "injury" needs an end note.
        assertEquals(listOf(false, false, true), listOf(null, "handset", "injury").map { Shift.endNoteNeeded(it) })
    }
}
