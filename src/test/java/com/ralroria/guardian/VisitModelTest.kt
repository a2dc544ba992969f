package com.ralroria.guardian

import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VisitModelTest {
    private fun j(s: String) = JSONObject(s)
    /**
     * Only an IllegalArgumentException passes; no exception, or any other kind, fails the test.
     */
    private fun fails(block: () -> Unit) = assertTrue(runCatching(block).exceptionOrNull() is IllegalArgumentException)

    @Test fun inMessageNeedsAllowedTimerAndCleanPlace() {
        // The place is trimmed and cut to PLACE_MAX. A lat with no lon sends neither coordinate.
        val m = VisitModel.inMessage("  " + "x".repeat(130), 1.0, null, 1800)
        assertEquals("x".repeat(VisitModel.PLACE_MAX), m.getString("place"))
        assertEquals(listOf("visit", "in", "1800"), listOf(m.getString("t"), m.getString("action"), m.getString("timerSeconds")))
        assertFalse(m.has("lat") || m.has("lon"))
        // A timer of 0 is accepted.
        assertEquals(2.0, VisitModel.inMessage("Depot", 1.0, 2.0, 0).getDouble("lon"), 0.0)
        fails { VisitModel.inMessage("Depot", null, null, 900) }
        // A place that is blank after trimming is refused.
        fails { VisitModel.inMessage(" \t ", null, null, 0) }
    }

    @Test fun inboundVisitMessagesTreatAbsentNullAndBlankAlike() {
        // The reason is trimmed, and a JSON null reason becomes an empty string.
        assertEquals("busy", VisitModel.parseRefused(j("""{"reason":" busy "}""")))
        assertEquals("", VisitModel.parseRefused(j("""{"reason":null}""")))
        assertEquals("Depot", VisitModel.parseLeftQ(j("""{"place":"Depot"}""")))
        assertNull(VisitModel.parseLeftQ(j("""{"place":""}""")))
        assertNull(VisitModel.parseLeftQ(j("""{"place":null}""")))
        assertEquals(4L, VisitModel.parseLeftQVisitId(j("""{"visitId":4}""")))
        assertNull(VisitModel.parseLeftQVisitId(j("""{"visitId":null}""")))
        // parsePlace takes the raw body: null, malformed JSON, no place, or a blank place all give
        // null rather than throwing.
        assertEquals("Yard", VisitModel.parsePlace("""{"place":" Yard "}"""))
        for (p in listOf(null, "{", """{"place":"  "}""", """{"place":null}""", "{}")) assertNull(VisitModel.parsePlace(p))
    }

    @Test fun visitStateTakesSecondsOrMillisAndNeedsAnId() {
        // startedAt is in seconds and is scaled to ms; welfareEndsAt is already in ms and is kept
        // as is.
        val v = VisitModel.parseVisitState(j("""{"visit":{"id":3,"place":"Depot","startedAt":1700000000,"timerSeconds":1800,"welfareEndsAt":1700001800000}}"""))
        assertEquals(Visit(3, "Depot", 1_700_000_000_000, 1800, 1_700_001_800_000), v)
        // The zone is passed in, so the clock time does not depend on the machine running the
        // test.
        assertEquals("At Depot since 22:13", VisitModel.subtitle(v!!, TimeZone.getTimeZone("UTC")))
        val bare = VisitModel.parseVisitState(j("""{"visit":{"id":3,"welfareEndsAt":0}}"""))
        // A missing place gives "", a missing timer gives 0, and a welfareEndsAt of 0 gives null.
        assertEquals(Visit(3, "", 0, 0, null), bare)
        assertNull(VisitModel.parseVisitState(j("""{"visit":{"id":null}}""")))
        assertNull(VisitModel.parseVisitState(j("""{"visit":{"place":"Depot"}}""")))
        assertNull(VisitModel.parseVisitState(j("""{"visit":null}""")))
    }

    @Test fun leftQClearsOnlyForTheStoredVisit() {
        // These cases clear when the first two ids agree, or, with no first id, when the second
        // and third agree (and are not null).
        assertTrue(VisitModel.shouldClearLeftQ(5, 5, 9))
        assertFalse(VisitModel.shouldClearLeftQ(4, 5, 5))
        assertTrue(VisitModel.shouldClearLeftQ(null, 5, 5))
        assertFalse(VisitModel.shouldClearLeftQ(null, 5, null))
        assertFalse(VisitModel.shouldClearLeftQ(5, null, 5))
    }

    @Test fun timerPlanKeepsRunsOrClears() {
        val v = Visit(7, "Depot", 0, 1800, 10_000)
        assertEquals(VisitModel.TimerPlan.Keep, VisitModel.timerPlan(null, 7, 1, 0))
        assertEquals(VisitModel.TimerPlan.Keep, VisitModel.timerPlan(v, 7, 10_000, 9_999))
        // Run always carries the visit's own welfareEndsAt, 10,000.
        assertEquals(VisitModel.TimerPlan.Run(10_000), VisitModel.timerPlan(v, 7, 9_000, 9_999))
        assertEquals(VisitModel.TimerPlan.Run(10_000), VisitModel.timerPlan(v, 6, 10_000, 9_999))
        // Reaching welfareEndsAt exactly already clears.
        assertEquals(VisitModel.TimerPlan.Clear, VisitModel.timerPlan(v, 7, 10_000, 10_000))
        assertEquals(VisitModel.TimerPlan.Clear, VisitModel.timerPlan(v.copy(welfareEndsAt = null), 3, 1, 0))
        assertEquals(VisitModel.TimerPlan.Keep, VisitModel.timerPlan(v, -1, 0, 10_000))
    }
}
