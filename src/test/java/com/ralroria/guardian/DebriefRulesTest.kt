package com.ralroria.guardian

import com.ralroria.guardian.DebriefOutcome.REJECTED
import com.ralroria.guardian.DebriefOutcome.RETRY
import com.ralroria.guardian.DebriefOutcome.SAVED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DebriefRulesTest {
    private val d = DebriefRequests

    @Test fun pendingRecordingsRoundTripByNameAndExpireAfterWindow() {
        // Named "debrief-<alert id>-<ms>.m4a".
        val name = d.pendingName(42, 1_700_000_000_000)
        assertEquals("debrief-42-1700000000000.m4a", name)
        assertEquals(42L to 1_700_000_000_000L, d.parsePending(name))
        assertEquals(1L to 2L, d.parsePending("debrief-1-2.ogg"))
        // Parsing needs the prefix at the start, two numbers and a lowercase extension.
        for (bad in listOf("debrief-1-2", "debrief--2.m4a", "debrief-1-2.M4A", "x-debrief-1-2.m4a", "debrief-a-2.m4a")) assertNull(bad, d.parsePending(bad))
        // Expired only once the age is more than WINDOW_MS; exactly WINDOW_MS still counts as
        // pending.
        assertFalse(d.expired(0, d.WINDOW_MS))
        assertTrue(d.expired(0, d.WINDOW_MS + 1))
        // The extension is matched case-insensitively here; anything other than ogg, including
        // none, is sent as audio/mp4.
        assertEquals(listOf("audio/ogg", "audio/mp4", "audio/mp4"), listOf("a.b.OGG", "e", "f.flac").map { d.contentTypeFor(it) })
        // Trimmed, then cut to TEXT_MAX characters.
        assertEquals("x".repeat(d.TEXT_MAX), d.cleanText("  " + "x".repeat(d.TEXT_MAX + 5)))
        assertEquals("", d.cleanText(null))
    }

    @Test fun serverUrlBecomesHttpBaseWithEncodedDeviceId() {
        // ws becomes http and wss https; surrounding spaces and a trailing slash go; a blank URL
        // gives null.
        assertEquals("http://h:8080", d.httpBase(" ws://h:8080/ "))
        assertEquals("https://h", d.httpBase("wss://h"))
        assertEquals("https://h", d.httpBase("https://h/"))
        assertNull(d.httpBase(" / "))
        // The device id is form-encoded: a space becomes +, and & and = are escaped.
        assertEquals("b/api/device/alerts/7/debrief?deviceId=a+b%26c%3D", d.debriefUrl("b", 7, "a b&c="))
        assertEquals("b/api/device/alerts/7/debrief-skip?deviceId=x", d.skipUrl("b", 7, "x"))
        // Non-ASCII ids are encoded as UTF-8.
        assertEquals("b/api/device/recent-alerts?deviceId=%C3%A9", d.recentUrl("b", "é"))
    }

    @Test fun uploadOutcomeByStatus() {
        val codes = listOf(null, 199, 200, 299, 300, 408, 429, 499, 500, Int.MAX_VALUE)
        // No response, 408, 429 and 500 or above are retried; 2xx is saved; any other code is
        // rejected.
        assertEquals(listOf(RETRY, REJECTED, SAVED, SAVED, REJECTED, RETRY, RETRY, REJECTED, RETRY, RETRY),
            codes.map { DebriefOutcome.of(it) })
    }
}
