package com.ralroria.guardian

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TriggersTest {
    @Test fun phraseMatchesInOrderWithinSpanFromAnyStart() {
        val p = "Help me, now!"
        // Case and punctuation are ignored, and one extra word may sit between the phrase's words.
        assertTrue(PhraseMatcher.matches("oh HELP... me please now", p))
        // Two extra words between "me" and "now" exceed the allowed span.
        assertFalse(PhraseMatcher.matches("help me please please now", p))
        assertFalse(PhraseMatcher.matches("now me help", p))
        // A failed start at the first "help" does not stop a match from the later "help".
        assertTrue(PhraseMatcher.matches("help what help me now", p))
        // The apostrophe is dropped, so "don't" matches "dont".
        assertTrue(PhraseMatcher.matches("I don't know", "dont"))
        // A phrase made only of blanks and punctuation never matches.
        assertFalse(PhraseMatcher.matches("anything", " ?! "))
        assertTrue(PhraseMatcher.anyMatches(listOf("hello", "help me now"), p))
        assertFalse(PhraseMatcher.anyMatches(null, p))
    }

    @Test fun powerPressFiresOnFifthToggleInWindowThenLocksOut() {
        val c = PowerPressCounter()
        assertFalse(c.onToggle(0))
        // At 5,000 ms the five toggles span 5,000 ms, which is too wide.
        for (t in listOf(3_001L, 3_500, 4_000, 5_000)) assertFalse(c.onToggle(t))
        // The last five toggles, 3,001 to 6,001, span 3,000 ms and fire.
        assertTrue(c.onToggle(6_001))
        // After firing, these toggles count for nothing.
        for (t in listOf(9_000L, 11_000, 11_500)) assertFalse(c.onToggle(t))
        for (t in 14_500L..14_503) assertFalse(c.onToggle(t))
        assertTrue(c.onToggle(14_504))
        // Straight after firing, even a sixth quick toggle does not fire again.
        assertFalse(c.onToggle(14_505))
        c.reset()
        // reset() ends the lockout, so five new toggles fire at once.
        for (t in 14_506L..14_509) assertFalse(c.onToggle(t))
        assertTrue(c.onToggle(14_510))
    }

    @Test fun shakeNeedsRearmedStrikesInWindowThenCoolsDown() {
        val s = ShakeDetector()
        val hard = 3f * ShakeDetector.G
        val mid = 2f * ShakeDetector.G
        fun strike(t: Long, rearm: Boolean = true): Boolean {
            // A 1 g sample just before each hard sample rearms the detector.
            if (rearm) s.onSample(t - 1, 0f, 0f, ShakeDetector.G)
            return s.onSample(t, hard, 0f, 0f)
        }
        assertFalse(strike(1_000))
        // A 2 g sample does not count as a strike.
        assertFalse(s.onSample(1_010, 0f, mid, 0f))
        // Without the rearm, the hard sample at 1,100 does not count.
        assertFalse(strike(1_100, rearm = false))
        assertFalse(strike(1_200))
        assertFalse(strike(1_250))
        assertFalse(strike(2_600))
        assertTrue(strike(2_700))
        assertFalse(strike(2_900))
        // After firing at 2,700, strikes up to 7,699 count for nothing; 7,700, 7,800 and 7,900
        // then fire.
        assertFalse(strike(7_699))
        assertFalse(strike(7_700))
        assertFalse(strike(7_800))
        assertTrue(strike(7_900))
        // reset() ends the cool-down, so three strikes 100 ms apart fire at once.
        s.reset()
        assertFalse(strike(8_100))
        assertFalse(strike(8_200))
        assertTrue(strike(8_300))
    }

    @Test fun triggerPolicyNeedsSiteAndGuard() {
        // The site's shake mode is trimmed and case-insensitive, and a blank site phrase falls
        // back to DEFAULT_PHRASE.
        val site = TriggerPolicy(siteShake = " ALWAYS ", siteHotword = true, localHotword = true, sitePhrase = "  ")
        assertEquals(TriggerPolicy.SHAKE_ALWAYS, site.shakeMode)
        assertTrue(site.shakeActive(false))
        assertEquals(TriggerPolicy.DEFAULT_PHRASE, site.phrase)
        assertEquals("stop", site.copy(sitePhrase = " stop ").phrase)
        // The guard turning shake off overrides the site's "always".
        assertEquals(TriggerPolicy.SHAKE_OFF, site.copy(localShake = false).shakeMode)
        assertFalse(site.copy(siteShake = "off").shakeActive(true))
        // An unknown shake mode acts only while a timer runs.
        val timer = site.copy(siteShake = "bogus")
        assertEquals(listOf(true, false), listOf(timer.shakeActive(true), timer.shakeActive(false)))
        // Power press needs both the site and the guard on; with both at their defaults it is on.
        assertFalse(TriggerPolicy(sitePowerPress = false).powerPressOn)
        assertFalse(TriggerPolicy(localPowerPress = false).powerPressOn)
        assertTrue(TriggerPolicy().powerPressOn)
        // A press alone keeps voice active; being muted or busy turns it off even when the word is
        // heard.
        assertTrue(site.voiceActive(wordHeard = false, pressHeard = true, muted = false, busy = false))
        assertFalse(site.voiceActive(wordHeard = false, pressHeard = false, muted = false, busy = false))
        assertFalse(site.voiceActive(wordHeard = true, pressHeard = false, muted = true, busy = false))
        assertFalse(site.voiceActive(wordHeard = true, pressHeard = false, muted = false, busy = true))
        assertFalse(site.copy(localHotword = false).voiceActive(wordHeard = true, pressHeard = true, muted = false, busy = false))
        assertFalse(site.copy(siteHotword = false).hotwordOn)
    }

    @Test fun layeringUpgradesOnlyToStrictlyHigherRank() {
        // sos, man_down and silent all stop the triggers. Same or lower rank, and unknown types,
        // are ignored.
        assertEquals("raise", nextAction(null, "assist"))
        assertEquals("upgrade", nextAction("assist", "test"))
        assertEquals("upgrade", nextAction("test", "silent"))
        assertEquals("ignore", nextAction("sos", "man_down"))
        assertEquals("ignore", nextAction("test", "other"))
        assertEquals("ignore", nextAction("man_down", "assist"))
        assertEquals(listOf(true, true, true, false, false, false),
            listOf(null, "assist", "test", "sos", "man_down", "silent").map { triggersStayLive(it) })
    }
}
