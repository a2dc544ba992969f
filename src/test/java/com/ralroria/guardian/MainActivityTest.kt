package com.ralroria.guardian

import android.content.Intent
import android.location.Location
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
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
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The main screen's jobs, from its views to the intents it hands GuardianService and back. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var a: MainActivity

    @Before fun start() {
        Prefs(app).apply { serverUrl = "ws://127.0.0.1:9"; userName = "Sam"; callNumber = "+441234" }
        Bus.update { Bus.State() }
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        sent()
        shadowOf(a).clearNextStartedActivities()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    private fun click(id: Int) { v<View>(id).performClick(); idle() }
    private fun bus(fn: (Bus.State) -> Bus.State) { Bus.update(fn); idle() }

    /** Every intent the screen handed the service since the last call. */
    private fun sent(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedService }.toList()
    private fun actions() = sent().map { it.action!!.substringAfterLast('.') }

    private fun touch(id: Int, action: Int) =
        v<View>(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
    private fun hold(id: Int, ms: Long = MainActivity.HOLD_MS) {
        touch(id, MotionEvent.ACTION_DOWN); idle(ms); touch(id, MotionEvent.ACTION_UP); idle()
    }

    /** Play services' last location, as the fused client would hand it over. */
    private fun fixAt(lat: Double, lon: Double) {
        val loc = Location("fused").apply { latitude = lat; longitude = lon; accuracy = 12f }
        a.fused = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, m, _ ->
            if (m.name == "getLastLocation") Tasks.forResult(loc) else null
        } as FusedLocationProviderClient
    }

    @Test fun sosFiresOnlyWhenHeldAndTheBannerFollowsTheAlert() {
        hold(R.id.sosButton, 500)
        assertEquals(listOf<String>(), actions())
        assertEquals(a.getString(R.string.emergency_ready), text(R.id.sosHint))
        hold(R.id.sosButton)
        assertEquals(listOf("SOS"), actions())

        bus { it.copy(alertActive = true, alertType = "sos") }
        assertTrue(shown(R.id.alertBanner))
        assertEquals(a.getString(R.string.alert_sending), text(R.id.alertText))
        bus { it.copy(alertDelivered = true) }
        assertEquals(a.getString(R.string.alert_sent), text(R.id.alertText))
        bus { it.copy(alertAcked = true) }
        assertTrue(text(R.id.alertText).startsWith(a.getString(R.string.alert_received)))
        assertTrue(!v<View>(R.id.sosButton).isEnabled && !shown(R.id.upgradeButton))
    }

    @Test fun silentAssistUpgradeCancelAndTest() {
        hold(R.id.silentSosButton); hold(R.id.assistButton)
        click(R.id.testButton)
        assertEquals(listOf("SILENT", "ASSIST", "TEST"), actions())

        bus { it.copy(alertActive = true, alertType = "assist") }
        assertEquals(a.getString(R.string.assist_sending), text(R.id.alertText))
        click(R.id.upgradeButton)
        hold(R.id.cancelButton)
        assertEquals(listOf("UPGRADE", "CANCEL"), actions())
        bus { it.copy(alertActive = false) }
        assertTrue(!shown(R.id.alertBanner) && shown(R.id.pillRow))
    }

    @Test fun welfareTimerRunsAndCountsDown() {
        click(R.id.tabBtnCheckin)
        click(R.id.welfare30)
        val start = sent().single()
        assertEquals("com.ralroria.guardian.action.WELFARE_START" to 30, start.action to start.getIntExtra("minutes", 0))

        bus { it.copy(welfareEndsAt = System.currentTimeMillis() + 1_800_900, welfareSeconds = 1800) }
        assertTrue(shown(R.id.welfareRunning) && !shown(R.id.welfareIdle))
        val ring = v<RingTimerView>(R.id.ringTimer)
        assertEquals("30:00", ring.timeText)
        Thread.sleep(1000); idle(1000)
        assertTrue(ring.timeText.startsWith("29:5") && ring.fraction < 1f)

        click(R.id.welfareCheckin); click(R.id.welfareExtend); click(R.id.welfareStop)
        assertEquals(listOf("WELFARE_CHECKIN", "WELFARE_EXTEND", "WELFARE_STOP"), actions())
        bus { it.copy(welfareEndsAt = 0) }
        assertTrue(shown(R.id.welfareIdle))
    }

    @Test fun siteVisitCheckInOutAndLeftCard() {
        click(R.id.tabBtnCheckin)
        click(R.id.visitButton)
        val sheet = ShadowDialog.getLatestDialog() as AlertDialog
        val ok = sheet.getButton(AlertDialog.BUTTON_POSITIVE)
        ok.performClick(); idle()
        assertTrue(sheet.isShowing && sent().isEmpty())     // no place yet

        all(sheet.window!!.decorView, EditText::class.java)[0].setText("  12 Mill Lane ")
        val group = all(sheet.window!!.decorView, RadioGroup::class.java)[0]
        group.check(group.getChildAt(2).id)
        ok.performClick(); idle()
        val visitIn = sent().single()
        assertEquals("12 Mill Lane", visitIn.getStringExtra("place"))
        assertEquals(3600, visitIn.getIntExtra("timerSeconds", 0))
        assertTrue(!sheet.isShowing)

        bus { it.copy(visit = Visit(7, "12 Mill Lane", System.currentTimeMillis(), 3600)) }
        assertEquals(a.getString(R.string.site_check_out), text(R.id.visitButton))
        assertTrue(text(R.id.visitSub).contains("12 Mill Lane"))
        bus { it.copy(visitLeftPlace = "12 Mill Lane") }
        assertTrue(shown(R.id.visitScrim))
        click(R.id.visitLeftStill); click(R.id.visitLeftOut); click(R.id.visitButton)
        assertEquals(listOf("VISIT_STILL", "VISIT_OUT", "VISIT_OUT"), actions())
    }

    @Test fun mapShowsTheFixAndZoneOrItsHint() {
        click(R.id.tabBtnMap)
        assertEquals(a.getString(R.string.map_no_fix), v<FloorplanView>(R.id.floorplanView).emptyHint)
        fixAt(51.5, -0.1)
        click(R.id.tabBtnHome); click(R.id.tabBtnMap)
        assertEquals(a.getString(R.string.map_accuracy, 12), text(R.id.mapAccuracyText))
        assertTrue(!shown(R.id.mapZoneText))
        bus { it.copy(rtlsZone = "Ward 3") }
        assertEquals(a.getString(R.string.map_zone, "Ward 3"), text(R.id.mapZoneText))
    }

    @Test fun zoneSavedHereTurnsAutoCheckinOn() {
        fixAt(51.5, -0.1)
        click(R.id.tabBtnMore)
        click(R.id.saveZoneButton)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        all(dialog.window!!.decorView, EditText::class.java)[0].setText("Depot")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(listOf(Zone("Depot", 51.5, -0.1, 150.0)), a.prefs.zones)
        assertTrue(a.prefs.autoCheckinEnabled && v<CompoundButton>(R.id.autoCheckinSwitch).isChecked)
        assertTrue(text(R.id.zoneInfo).contains("Depot"))
    }

    /** The views of a kind inside a dialog, in layout order. */
    private fun <T : View> all(v: View, kind: Class<T>): List<T> =
        if (kind.isInstance(v)) listOf(kind.cast(v))
        else (0 until ((v as? ViewGroup)?.childCount ?: 0)).flatMap { all((v as ViewGroup).getChildAt(it), kind) }

    @Test fun switchesStoreTheirSettingAndTellTheService() {
        v<CompoundButton>(R.id.manDownSwitch).isChecked = false
        v<CompoundButton>(R.id.prealertSwitch).isChecked = false
        v<CompoundButton>(R.id.silentSwitch).isChecked = true
        idle()
        assertTrue(!a.prefs.manDownEnabled && !a.prefs.prealertEnabled && a.prefs.silentMode)
        assertEquals(listOf("RECONNECT", "RECONNECT"), actions())
        hold(R.id.sosButton)
        assertEquals(listOf("SILENT"), actions())
    }

    @Test fun moreTabButtonsBadgeOfflineCallAndShiftEnd() {
        click(R.id.settingsButton); click(R.id.messagesButton); click(R.id.intelButton)
        val opened = generateSequence { shadowOf(a).nextStartedActivity }.map { it.component?.shortClassName }.toList()
        assertEquals(listOf(".IntelActivity", ".MessagesActivity", ".SettingsActivity"), opened)

        CommsStore.thread.add(ChatMessage(1, 1000, "out", "Control", "Hello", null))
        CommsStore.changed(); idle()
        assertEquals(a.getString(R.string.msg_button_unread, 1), text(R.id.messagesButton))
        assertEquals("1", text(R.id.tabBadgeMore))

        assertTrue(shown(R.id.callOfflineButton))
        click(R.id.callOfflineButton)
        assertEquals("tel:+441234", shadowOf(a).nextStartedActivity.dataString)

        bus { it.copy(sharedDevices = true, wearer = Wearer("S1", "Ana")) }
        assertEquals(a.getString(R.string.shift_on, "Ana"), text(R.id.shiftWho))
        click(R.id.shiftEndButton)
        (ShadowDialog.getLatestDialog() as AlertDialog)
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(listOf("SHIFT_END"), actions())
    }

    @Test fun callBarAnswersHangsUpMutesAndSpeaks() {
        bus { it.copy(connected = true, call = CallState(CallStage.RINGING_IN)) }
        assertTrue(shown(R.id.callBar) && shown(R.id.callBarAnswer) && !shown(R.id.callButton))
        click(R.id.callBarAnswer)
        assertTrue(shadowOf(a).nextStartedActivity.getBooleanExtra("answer", false))
        click(R.id.callBarHangUp)
        bus { it.copy(call = CallState(CallStage.CONNECTED, connectedAt = System.currentTimeMillis())) }
        click(R.id.callBarMute); click(R.id.callBarSpeaker); click(R.id.callBarHangUp)
        assertEquals(listOf("CALL_DECLINE", "CALL_MUTE", "CALL_SPEAKER", "CALL_HANGUP"), actions())

        bus { it.copy(call = CallState(CallStage.ENDED, outgoing = true, endWhy = "no_answer")) }
        assertTrue(shown(R.id.callBarAlarm) && shown(R.id.callBarTel) && shown(R.id.callButton))
        click(R.id.callButton)
        assertEquals(listOf("CALL_DIAL"), actions())
    }
}
