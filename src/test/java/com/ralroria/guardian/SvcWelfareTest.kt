package com.ralroria.guardian

import android.app.NotificationManager
import android.location.Location
import android.os.Vibrator
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVibrator

/** Welfare timer, RUOK, zones, site visits and shifts, against the stand-in. */
class SvcWelfareTest : AppHarness() {
    /**
     * One minute in milliseconds, the unit later() takes.
     */
    private val min = 60_000L
    /**
     * received() returns every frame the room has seen, including ones frame() already handed out,
     * so an empty result means no alert was ever sent.
     */
    private fun alerts() = room.received().filter { it.optString("t") == "alert" }
    /**
     * Feeds a single GPS fix straight into the service's location callback, with no location
     * provider involved.
     */
    private fun at(lat: Double, lon: Double) = service.locationCallback.onLocationResult(
        LocationResult.create(listOf(Location("gps").apply { latitude = lat; longitude = lon })))

    @Test fun welfareRunsOutIntoCheckinAndAMissedCheckinRaisesSos() {
        linked()
        start("WELFARE_START") { putExtra("minutes", 15) }
        // 15 minutes is 900 seconds.
        assertEquals(900, Bus.state.welfareSeconds)
        assertEquals("start", frame("welfare").getString("action"))
        later(15 * min)
        val prompt = opened()
        assertEquals(CheckinActivity::class.java.name, prompt.component?.className)
        assertEquals("checkin", prompt.getStringExtra(CheckinActivity.EXTRA_MODE))
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(GuardianService.NOTIF_CHECKIN) != null)
        start("CHECKIN_OK")
        // Frames come out in the order sent: "due" when the timer runs out, then "checkin" when it
        // is answered.
        assertEquals("due", frame("welfare").getString("action"))
        assertEquals("checkin", frame("welfare").getString("action"))
        // Answering restarts the 15-minute timer, so no alert after 3 minutes, and the prompt
        // opens again at 15 (3 + 12).
        later(3 * min)
        assertTrue(alerts().isEmpty())
        later(12 * min)
        opened()
        later(2 * min)    // the prompt's grace, unanswered
        val alert = frame("alert")
        assertEquals("sos", alert.getString("type"))
        // The missed check-in note goes both in the alert frame and into local state.
        assertEquals(app.getString(R.string.missed_checkin_note), alert.getString("note"))
        assertEquals(app.getString(R.string.missed_checkin_note), Bus.state.alertNote)
    }

    @Test fun welfareExtendsAndStops() {
        linked()
        start("WELFARE_START") { putExtra("minutes", 30) }
        val endsAt = Bus.state.welfareEndsAt
        start("WELFARE_EXTEND") { putExtra("minutes", 15) }
        // Extending adds to the current end time, not to now.
        assertEquals(endsAt + 15 * min, Bus.state.welfareEndsAt)
        start("WELFARE_STOP")
        // An end time of 0 means no timer is running.
        assertEquals(0L, Bus.state.welfareEndsAt)
        assertEquals(listOf("start", "extend", "stop"), List(3) { frame("welfare").getString("action") })
        later(60 * min)
        // With the timer stopped, a full hour passes without the check-in prompt opening.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun ruokNamesTheAskerAndIsAnsweredOrTurnedIntoAnAlarm() {
        linked()
        val id = room.ruok(prefs.deviceId, "Dispatcher Ann")
        val screen = Robolectric.buildActivity(CheckinActivity::class.java, opened()).setup().get()
        assertEquals(app.getString(R.string.ruok_body, "Dispatcher Ann"), screen.findViewById<TextView>(R.id.checkinBody).text)
        screen.findViewById<View>(R.id.checkinOkButton).performClick()
        pump()
        // The OK button's ruok_ok reaches the room, which marks that request answered.
        until { room.ruokAnswered(id) }
        // In silent mode, "need help" raises a silent alert, not sos.
        prefs.silentMode = true
        room.ruok(prefs.deviceId, "Dispatcher Ann")
        Robolectric.buildActivity(CheckinActivity::class.java, opened()).setup().get()
            .findViewById<View>(R.id.needHelpButton).performClick()
        pump()
        assertEquals("silent", frame("alert").getString("type"))
    }

    @Test fun enteringASavedZoneStartsItsTimerAndLeavingClearsIt() {
        prefs.autoCheckinEnabled = true
        prefs.zoneMinutes = 20
        prefs.zones = listOf(Zone("Depot", 51.5, -0.12, 150.0))
        linked()
        // 0.0005° of latitude is about 56 m, inside the 150 m radius.
        at(51.5005, -0.12)
        assertEquals("Depot", Bus.state.zoneActive)
        // zoneMinutes of 20 gives 1200 seconds.
        assertEquals(1200, Bus.state.welfareSeconds)
        assertEquals("Depot", frame("welfare").getString("zone"))
        // 0.01° of latitude is about 1.1 km, well outside the zone.
        at(51.51, -0.12)
        assertNull(Bus.state.zoneActive)
        assertEquals(0L, Bus.state.welfareEndsAt)
        assertEquals("stop", frame("welfare").getString("action"))
    }

    @Test fun visitCheckInLeftSiteQuestionStillHereAndCheckOut() {
        linked()
        // Blanks around the place are trimmed before it is sent.
        start("VISIT_IN") { putExtra("place", " 12 High St "); putExtra("timerSeconds", 1800) }
        assertEquals("12 High St", frame("visit").getString("place"))
        until { Bus.state.visit?.place == "12 High St" && service.visitCountdown != null }
        assertEquals(1800, Bus.state.welfareSeconds)
        room.askLeftSite(prefs.deviceId)
        until { Bus.state.visitLeftPlace == "12 High St" }
        start("VISIT_STILL")
        until { Bus.state.visitLeftPlace == null }
        // One buzz as the visit's last minute begins, then its welfare window runs out on the device.
        later(28 * min + 50_000)
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        // Steps one second at a time from 28:50 to 29:10 and counts the steps that produced the
        // two-pulse pattern. Exactly one must, so the buzz fires once and does not repeat.
        assertEquals(1, (1..20).count { ShadowVibrator.reset(); later(1_000); vibrator.pattern.contentEquals(longArrayOf(0, 300, 200, 300)) })
        // This reaches 30:10, past the 1800-second window.
        later(min)
        assertNull(service.visitCountdown)
        assertEquals(0L, Bus.state.welfareEndsAt)
        start("VISIT_OUT")
        until { Bus.state.visit == null }
    }

    @Test fun refusedVisitAndUnsafeRating() {
        linked()
        room.refuseVisits(prefs.deviceId, "site closed")
        start("VISIT_IN") { putExtra("place", "Depot") }
        // The toast carries the room's refusal reason.
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.site_refused_reason, "site closed") }
        val pid = room.ratePrompt(prefs.deviceId, "Depot")
        val screen = Robolectric.buildActivity(VisitRateActivity::class.java, opened()).setup().get()
        assertEquals(pid, CommsStore.visitPrompt?.promptId)
        screen.findViewById<View>(R.id.visitUnsafe).performClick()
        screen.findViewById<EditText>(R.id.visitNote).setText("Dog loose in the yard")
        screen.findViewById<View>(R.id.visitSend).performClick()
        pump()
        // An unsafe rating that has a note comes back as saved_raised; without a note it would be
        // saved_unsafe.
        until { CommsStore.visitStatus == "saved_raised" }
        assertEquals("unsafe", room.rating(pid))
        assertNull(CommsStore.visitPrompt)
    }

    @Test fun sharedDeviceShiftStartsByPinOrCardAndEnds() {
        linked()
        room.setShared(prefs.deviceId, true)
        room.addStaff("S100", "Pat Guard", "4321", "04:A1:0B:FF")
        start("RECONNECT")
        val lock = Robolectric.buildActivity(ShiftActivity::class.java, opened()).setup().get()
        lock.findViewById<EditText>(R.id.shiftStaff).setText("S100")
        fun pin(p: String) { p.forEach { ShiftActivity.handleKeyPress(it.toString(), lock, lock.window.decorView) }; ShiftActivity.onSubmitClick(lock, lock.window.decorView); pump() }
        // A wrong PIN is denied and shows the bad-PIN message.
        pin("1111")
        until { Bus.state.shiftMsg == app.getString(R.string.shift_bad) }
        pin("4321")
        until { Bus.state.wearer?.name == "Pat Guard" }
        room.endShift(prefs.deviceId, "control_room")
        until { Bus.state.wearer == null }
        assertEquals(app.getString(R.string.shift_ended_control_room), Bus.state.shiftNote)
        assertEquals(ShiftActivity::class.java.name, opened().component?.className)
        start("SOS")
        start("CANCEL")    // the lock comes back once the alarm is over
        assertEquals(ShiftActivity::class.java.name, opened().component?.className)
        // The card UID matches the one stored for S100, so no PIN is needed.
        ShiftActivity.handleTagResult("04:A1:0B:FF", lock)
        pump()
        until { Bus.state.wearer?.staffId == "S100" }
        start("SHIFT_END")    // the main screen's shift end
        until { Bus.state.wearer == null }
        // A shift ended from the handset leaves no note, unlike one ended by the control room.
        assertEquals("", Bus.state.shiftNote)
        room.dropLink(prefs.deviceId)
        until { !Bus.state.connected }
        start("SHIFT_START") { putExtra("nfcUid", "04:A1:0B:FF") }
        // With the link down, the shift start fails locally with the offline message.
        assertEquals(app.getString(R.string.shift_offline), Bus.state.shiftMsg)
    }
}
