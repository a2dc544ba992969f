package com.ralroria.guardian

import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The main screen's buttons and switches, from its views through GuardianService to the stand-in and back. */
class MainActivityTest : AppHarness() {
    private lateinit var a: MainActivity

    /**
     * The call number is set before the activity is built, and the offline call test expects it in
     * the dial intent. Services and activities started during setup are drained, so each test sees
     * only what it starts itself.
     */
    @Before fun open() {
        prefs.callNumber = "+441234"
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        actions()
        shadowOf(a).clearNextStartedActivities()
    }

    /**
     * idleFor(0) runs only work that is already due. A larger value moves the looper clock
     * forward, which is how a hold lasts its length.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    /**
     * Idles after the click so posted work has run before anything is asserted.
     */
    private fun click(id: Int) { v<View>(id).performClick(); idle() }
    /**
     * Idles after the update so the screen has rendered the new state before it is read.
     */
    private fun bus(fn: (Bus.State) -> Bus.State) { Bus.update(fn); idle() }

    /** The actions the screen handed the service since the last call, kept from it. */
    private fun actions(): List<String> = generateSequence { shadowOf(app).nextStartedService }
        .map { it.action.orEmpty().removePrefix(GuardianService.ACTION) }.toList()

    /**
     * A bare event at the view's origin. The hold tests only ever send DOWN and then UP.
     */
    private fun touch(id: Int, action: Int) =
        v<View>(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
    /**
     * Defaults to exactly HOLD_MS. A shorter hold, such as 500 ms, must start nothing.
     */
    private fun hold(id: Int, ms: Long = MainActivity.HOLD_MS) {
        touch(id, MotionEvent.ACTION_DOWN); idle(ms); touch(id, MotionEvent.ACTION_UP); idle()
    }

    /** Play services' last location, as the fused client hands it over. */
    private fun fixAt(lat: Double, lon: Double) {
        // The accuracy of 12 is the number map_accuracy is expected to show.
        val loc = Location("fused").apply { latitude = lat; longitude = lon; accuracy = 12f }
        // Only getLastLocation answers. Every other call on this client returns null.
        a.fused = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, m, _ ->
            if (m.name == "getLastLocation") Tasks.forResult(loc) else null
        } as FusedLocationProviderClient
    }

    /** The views of a kind inside a dialog, in layout order. */
    private fun <T : View> all(v: View, kind: Class<T>): List<T> =
        if (kind.isInstance(v)) listOf(kind.cast(v))
        else (0 until ((v as? ViewGroup)?.childCount ?: 0)).flatMap { all((v as ViewGroup).getChildAt(it), kind) }
    /**
     * Throws if the latest dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test fun sosHeldReachesTheRoomAndTheBannerShowsSentThenAcknowledged() {
        linked()
        // Shorter than HOLD_MS: no action is sent and the ready hint stays.
        hold(R.id.sosButton, 500)
        assertEquals(listOf<String>(), actions())
        assertEquals(a.getString(R.string.emergency_ready), text(R.id.sosHint))
        hold(R.id.sosButton)
        pump()
        assertEquals("sos", frame("alert").getString("type"))
        // While the alert stands, the banner shows and the SOS button is disabled.
        assertTrue(shown(R.id.alertBanner) && !v<View>(R.id.sosButton).isEnabled)
        // Waits for delivery before checking that the banner reads "sent".
        until { Bus.state.alertDelivered }
        assertEquals(a.getString(R.string.alert_sent), text(R.id.alertText))
        room.ack(room.alerts().single().id)
        until { text(R.id.alertText).startsWith(a.getString(R.string.alert_received)) }
        assertTrue(!shown(R.id.upgradeButton) && shown(R.id.cancelButton))
    }

    @Test fun silentAssistUpgradeCancelAndTest() {
        hold(R.id.silentSosButton); hold(R.id.assistButton)
        click(R.id.testButton)
        assertEquals(listOf("SILENT", "ASSIST", "TEST"), actions())
        assertEquals(null, ShadowToast.getTextOfLatestToast())

        // Sets the state directly, so the banner is checked with no reply from the service.
        bus { it.copy(alertActive = true, alertType = "assist") }
        assertEquals(a.getString(R.string.assist_sending), text(R.id.alertText))
        click(R.id.upgradeButton)
        hold(R.id.cancelButton)
        assertEquals(listOf("UPGRADE", "CANCEL"), actions())
        bus { it.copy(alertActive = false) }
        // Clearing alertActive hides the banner and brings the pill row back.
        assertTrue(!shown(R.id.alertBanner) && shown(R.id.pillRow))
    }

    @Test fun welfareTimerStartsCountsDownAndStops() {
        linked()
        click(R.id.tabBtnCheckin)
        click(R.id.welfare30)
        pump()
        assertEquals("start", frame("welfare").getString("action"))
        assertTrue(shown(R.id.welfareRunning) && !shown(R.id.welfareIdle))
        val ring = v<RingTimerView>(R.id.ringTimer)
        // A 30-minute timer reads 30:00 when it starts.
        assertEquals("30:00", ring.timeText)
        // Real time and looper time both have to pass before the shown remainder drops below
        // 30:00.
        Thread.sleep(1000); idle(1000)
        assertTrue(ring.timeText.startsWith("29:5") && ring.fraction < 1f)

        click(R.id.welfareCheckin); click(R.id.welfareExtend); click(R.id.welfareStop)
        assertEquals(listOf("WELFARE_CHECKIN", "WELFARE_EXTEND", "WELFARE_STOP"), actions())
        // A welfareEndsAt of 0 means no timer is running, so the idle view returns.
        bus { it.copy(welfareEndsAt = 0) }
        assertTrue(shown(R.id.welfareIdle))
    }

    @Test fun siteVisitWithPrefilledPlaceAndTimerThenLeftSiteCard() {
        room.addPlace("Mill Lane depot", 51.5, -0.1)
        linked()
        fixAt(51.5, -0.1)
        click(R.id.tabBtnCheckin)
        click(R.id.visitButton)
        val sheet = dialog()
        // The first EditText in the sheet is the place field.
        val place = all(sheet.window!!.decorView, EditText::class.java)[0]
        // The place name near the location arrives later, so the test waits for the prefill.
        until { place.text.toString() == "Mill Lane depot" }
        // Whitespace alone counts as no place.
        place.setText("  ")
        sheet.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(sheet.isShowing && actions().isEmpty())     // a place is required

        place.setText("12 Mill Lane")
        val group = all(sheet.window!!.decorView, RadioGroup::class.java)[0]
        // The third choice in the timer group is expected to send 3600 seconds.
        group.check(group.getChildAt(2).id)
        sheet.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        pump()
        val visitIn = frame("visit")
        assertEquals("12 Mill Lane" to 3600, visitIn.getString("place") to visitIn.getInt("timerSeconds"))
        until { Bus.state.visit != null }
        assertEquals(a.getString(R.string.site_check_out), text(R.id.visitButton))
        // A visit with a timer also shows the running welfare view.
        assertTrue(text(R.id.visitSub).contains("12 Mill Lane") && shown(R.id.welfareRunning))

        room.askLeftSite(prefs.deviceId)
        until { shown(R.id.visitScrim) }
        assertEquals(a.getString(R.string.site_left_q, "12 Mill Lane"), text(R.id.visitLeftText))
        // "Still here" closes the question and keeps the visit.
        click(R.id.visitLeftStill); pump()
        assertEquals("still_here", frame("visit").getString("action"))
        until { !shown(R.id.visitScrim) }
        // A second press on the visit button checks out.
        click(R.id.visitButton); pump()
        assertEquals("out", frame("visit").getString("action"))
        until { text(R.id.visitButton) == a.getString(R.string.site_check_in) }
    }

    @Test fun mapShowsTheFixAndZoneOrItsHint() {
        click(R.id.tabBtnMap)
        // With no location yet, the map shows the no-location hint.
        assertEquals(a.getString(R.string.map_no_fix), v<FloorplanView>(R.id.floorplanView).emptyHint)
        fixAt(51.5, -0.1)
        // Leaving the tab and coming back makes the map read the new location.
        click(R.id.tabBtnHome); click(R.id.tabBtnMap)
        assertEquals(a.getString(R.string.map_accuracy, 12), text(R.id.mapAccuracyText))
        assertEquals(a.getString(R.string.you_are_located), v<FloorplanView>(R.id.floorplanView).emptyHint)
        // The zone line stays hidden until a zone arrives.
        assertTrue(!shown(R.id.mapZoneText))
        bus { it.copy(rtlsZone = "Ward 3") }
        assertEquals(a.getString(R.string.map_zone, "Ward 3"), text(R.id.mapZoneText))
    }

    @Test fun recentAlertsRefreshAndOpenTheirDebrief() {
        linked()
        val list = v<LinearLayout>(R.id.recentList)
        hold(R.id.assistButton); pump()
        until { Bus.state.alertDelivered }
        val alert = room.alerts().single()
        room.resolve(alert.id)
        until { !Bus.state.alertActive }
        // The resolve opens a debrief by itself. Clearing it means the next started activity is
        // the one from the row click.
        shadowOf(a).clearNextStartedActivities()
        click(R.id.tabBtnMore)
        click(R.id.recentRefresh)
        // Each row starts with the alert type in capitals.
        until { (list.getChildAt(0) as TextView).text.startsWith("ASSIST") }
        assertEquals(1, list.childCount)
        list.getChildAt(0).performClick()
        val debrief = shadowOf(a).nextStartedActivity
        assertEquals(DebriefActivity::class.java.name to alert.id,
            debrief.component?.className to debrief.getLongExtra(DebriefActivity.EXTRA_ALERT, -1))

        // Nothing listens on this address, so the refresh fails and the list shows the offline
        // row.
        prefs.serverUrl = "ws://127.0.0.1:9"
        click(R.id.recentRefresh)
        until { (list.getChildAt(0) as TextView).text == a.getString(R.string.recent_offline) }
    }

    @Test fun zoneSavedHereTurnsAutoCheckinOn() {
        fixAt(51.5, -0.1)
        click(R.id.tabBtnMore)
        click(R.id.saveZoneButton)
        all(dialog().window!!.decorView, EditText::class.java)[0].setText("Depot")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // A zone saved here gets a radius of 150.
        assertEquals(listOf(Zone("Depot", 51.5, -0.1, 150.0)), prefs.zones)
        assertTrue(prefs.autoCheckinEnabled && v<CompoundButton>(R.id.autoCheckinSwitch).isChecked)
        assertTrue(text(R.id.zoneInfo).contains("Depot"))
    }

    @Test fun switchesStoreTheirSettingAndSilentModeMakesSosSilent() {
        // Drains everything started so far, so only the switch changes count.
        actions()
        v<CompoundButton>(R.id.manDownSwitch).isChecked = false
        v<CompoundButton>(R.id.prealertSwitch).isChecked = false
        v<CompoundButton>(R.id.silentSwitch).isChecked = true
        idle()
        assertTrue(!prefs.manDownEnabled && !prefs.prealertEnabled && prefs.silentMode)
        // Three switches change but only two RECONNECTs are sent. One of the three stores its
        // setting without asking the service to reconnect.
        assertEquals(listOf("RECONNECT", "RECONNECT"), actions())
        // With silent mode on, an SOS hold sends SILENT.
        hold(R.id.sosButton)
        assertEquals(listOf("SILENT"), actions())

        val asked = shadowOf(a).lastRequestedPermission
        // Answers the last permission request with every permission given the same result, then
        // returns the actions that followed.
        val granted = { g: Int -> a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { g }); actions() }
        // A denied result starts nothing. Only a granted one asks the service to reconnect.
        assertEquals(listOf<String>(), granted(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("RECONNECT"), granted(PackageManager.PERMISSION_GRANTED))
    }

    @Test fun moreTabButtonsBadgeOfflineCallAndShiftEnd() {
        actions()
        click(R.id.settingsButton); click(R.id.messagesButton); click(R.id.intelButton)
        // Started activities come back latest first, so the order is the reverse of the clicks.
        val opened = generateSequence { shadowOf(a).nextStartedActivity }.map { it.component?.shortClassName }.toList()
        assertEquals(listOf(".IntelActivity", ".MessagesActivity", ".SettingsActivity"), opened)

        // A message with no readAt counts as unread, which gives a count of 1.
        CommsStore.thread.add(ChatMessage(1, 1000, "out", "Control", "Hello", null))
        CommsStore.changed(); idle()
        assertEquals(a.getString(R.string.msg_button_unread, 1), text(R.id.messagesButton))
        assertEquals("1", text(R.id.tabBadgeMore))

        // Nothing is linked in this test, so the offline call button shows.
        assertTrue(shown(R.id.callOfflineButton))
        click(R.id.callOfflineButton)
        assertEquals(Intent.ACTION_DIAL to "tel:+441234", shadowOf(a).nextStartedActivity.let { it.action to it.dataString })

        bus { it.copy(sharedDevices = true, wearer = Wearer("S1", "Ana")) }
        assertEquals(a.getString(R.string.shift_on, "Ana"), text(R.id.shiftWho))
        click(R.id.shiftEndButton)
        // Cancelling the dialog sends nothing. Only the positive button sends SHIFT_END.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        click(R.id.shiftEndButton)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(listOf("SHIFT_END"), actions())
    }

    @Test fun callBarAnswersHangsUpMutesAndSpeaks() {
        actions()
        bus { it.copy(connected = true, call = CallState(CallStage.RINGING_IN)) }
        assertTrue(shown(R.id.callBar) && shown(R.id.callBarAnswer) && !shown(R.id.callButton))
        click(R.id.callBarAnswer)
        // Answering opens an activity with answer=true and sends no action to the service.
        assertTrue(shadowOf(a).nextStartedActivity.getBooleanExtra("answer", false))
        // Hanging up while the call is still ringing in is sent as CALL_DECLINE.
        click(R.id.callBarHangUp)
        bus { it.copy(call = CallState(CallStage.CONNECTED, connectedAt = System.currentTimeMillis())) }
        click(R.id.callBarMute); click(R.id.callBarSpeaker); click(R.id.callBarHangUp)
        assertEquals(listOf("CALL_DECLINE", "CALL_MUTE", "CALL_SPEAKER", "CALL_HANGUP"), actions())

        // An outgoing call that ended unanswered offers the alarm and phone options and shows the
        // call button again.
        bus { it.copy(call = CallState(CallStage.ENDED, outgoing = true, endWhy = "no_answer")) }
        assertTrue(shown(R.id.callBarAlarm) && shown(R.id.callBarTel) && shown(R.id.callButton))
        click(R.id.callButton)
        assertEquals(listOf("CALL_DIAL"), actions())
    }
}
