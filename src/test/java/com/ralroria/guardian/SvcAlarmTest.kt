package com.ralroria.guardian

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Vibrator
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.widget.EditText
import com.google.android.gms.location.LocationResult
import controlroom.ControlRoom
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

/** The link, alarms end to end, offline paths, debrief and settings, against the stand-in. */
class SvcAlarmTest : AppHarness() {
    /**
     * Waits for delivery, then takes the room's newest alert.
     */
    private fun confirmed(): ControlRoom.Alert { until { Bus.state.alertDelivered }; return room.alerts().last() }
    private fun statusTitle() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(GuardianService.NOTIF_STATUS).extras.getString("android.title")

    /**
     * The boot broadcast starts the service. Its hello frame carries the stored device id and
     * token.
     */
    @Test fun bootStartsTheServiceWhichLinksAndSaysHello() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        pump()
        until { Bus.state.connected }
        val hello = frame("hello")
        assertEquals(prefs.deviceId, hello.getString("deviceId"))
        assertEquals(prefs.deviceToken, hello.getString("token"))
        assertTrue(room.linked(prefs.deviceId))
        assertEquals(app.getString(R.string.notif_active_title), statusTitle())
    }

    @Test fun panicSosIsConfirmedAckedWithVibrationThenResolvedIntoDebrief() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every read fills the buffer with 7s and takes 20 ms, so pre-alert audio has data to
        // send.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean) =
                size.also { b.fill(7, off, off + size); Thread.sleep(20) }
        })
        linked()
        val fix = Location("gps").apply { latitude = 51.5; longitude = -0.12 }
        // A location and a beacon reading are fed in so the alert frame carries both.
        service.locationCallback.onLocationResult(LocationResult.create(listOf(fix)))
        service.beacons.cache.put(listOf(BeaconReading("ibeacon:1:2:3", -61)), System.currentTimeMillis())
        Thread.sleep(200)    // some pre-alert audio
        PanicReceiver().onReceive(app, Intent("com.willowcreek.mobile.SOS"))
        pump()
        val alert = frame("alert")
        assertEquals("sos", alert.getString("type"))
        assertEquals(51.5, alert.getDouble("lat"), 1e-9)
        assertEquals("ibeacon:1:2:3", alert.getJSONArray("beacons").getJSONObject(0).getString("id"))
        val a = confirmed()
        assertEquals(app.getString(R.string.notif_help_title), statusTitle())
        // Pre-alert audio reaches the room after the alert is confirmed.
        until { a.prealert != null }
        room.ack(a.id)
        until { Bus.state.alertAcked }
        // The ack makes the device vibrate.
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        assertEquals(app.getString(R.string.notif_confirmed_title), statusTitle())
        room.resolve(a.id)
        until { !Bus.state.alertActive }
        // Resolving the alert opens its debrief.
        val debrief = shadowOf(app).nextStartedActivity
        assertEquals(DebriefActivity::class.java.name, debrief.component?.className)
        assertEquals(a.id, debrief.getLongExtra(DebriefActivity.EXTRA_ALERT, -1))
        // The audio source is static, so it is cleared to keep it out of later tests.
        ShadowAudioRecord.clearSource()
    }

    @Test fun hardwareButtonBroadcastRaisesItsAlarmOnce() {
        linked()
        // Two identical short presses produce one alert frame.
        repeat(2) { app.sendBroadcast(Intent(VersityButtons.CUSTOM2).putExtra(Intent.EXTRA_TEXT, "shortpress")) }
        assertEquals("silent", frame("alert").getString("type"))
        later(1_000)
        assertEquals(1, room.received().count { it.optString("t") == "alert" })
    }

    @Test fun cancelWaitsBehindItsUnconfirmedAlarm() {
        linked()
        start("SOS")
        start("CANCEL")
        // Cancelling clears the local alarm at once, before the room has confirmed anything.
        assertFalse(Bus.state.alertActive)
        val cancel = frame("alert_cancel")
        val types = room.received().map { it.getString("t") }
        assertTrue(types.indexOf("alert") < types.indexOf("alert_cancel"))
        // The cancel carries the cid of the alert it follows.
        assertEquals(room.alerts().single().cids.single(), cancel.getString("cid"))
        until { room.alerts().single().status == "cancelled" }
        // A late ack and resolve of the cancelled alert open its debrief but leave a newer alarm standing, unacked.
        start("ASSIST")
        confirmed()
        room.ack(room.alerts().first().id)
        room.resolve(room.alerts().first().id)
        assertEquals(room.alerts().first().id, opened().getLongExtra(DebriefActivity.EXTRA_ALERT, -1))
        assertEquals("assist", Bus.state.alertType)
        assertFalse(Bus.state.alertAcked)
    }

    @Test fun testAlarmHeldOfflineThenSilentIgnoresAssistAndUpgradesToSos() {
        prefs.serverUrl = "ws://127.0.0.1:9"
        // Sent while nothing is listening, the test alarm is held. The RECONNECT then sends it to
        // the room.
        start("TEST")
        prefs.serverUrl = room.url
        start("RECONNECT")
        assertEquals("test", frame("alert").getString("type"))
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.test_sent) }
        // A test alarm never sets alertActive.
        assertFalse(Bus.state.alertActive)
        start("SILENT")
        confirmed()
        start("ASSIST")    // lower rank: ignored
        start("UPGRADE")
        frame("alert")    // the silent one
        val up = frame("alert")
        // upgradeOf names the silent alert's first cid.
        assertEquals(room.alerts().last().cids.first(), up.getString("upgradeOf"))
        assertEquals("sos", up.getString("type"))
        until { room.alerts().last().upgraded }
        // The upgrade turns the silent alert into sos at the room instead of adding a new alert.
        assertEquals(listOf("test", "sos"), room.alerts().map { it.type })
        assertEquals("sos", Bus.state.alertType)
        assertEquals(0, room.received().count { it.optString("type") == "assist" })
        assertEquals(app.getString(R.string.notif_duress_upgraded_text), shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(GuardianService.NOTIF_STATUS).extras.getString("android.text"))
    }

    @Test fun framesHeldOfflineGoOutOnReconnect() {
        linked()
        // The room drops the link, so the frames that follow are held.
        room.dropLink(prefs.deviceId)
        until { !Bus.state.connected }
        start("SOS")
        start("WELFARE_START")
        assertTrue(room.received().none { it.optString("t") == "alert" })
        later(1_500)    // the reconnect pause
        until { Bus.state.connected }
        assertEquals("sos", frame("alert").getString("type"))
        assertEquals("start", frame("welfare").getString("action"))
        confirmed()
    }

    @Test fun waitingAlarmIsRestoredAfterRestart() {
        prefs.serverUrl = "ws://127.0.0.1:9"    // nothing listens: offline
        start("MAN_DOWN")
        // Stopping the service and resetting Bus means the restored alarm must come from what the
        // service kept.
        stopService()
        Bus.update { Bus.State() }
        prefs.serverUrl = room.url
        linked()
        assertEquals("man_down", Bus.state.alertType)
        assertTrue(Bus.state.alertActive)
        assertEquals("man_down", frame("alert").getString("type"))
        confirmed()
    }

    @Test fun offlineAlarmGoesBySmsToTheFallbackNumber() {
        prefs.serverUrl = "ws://127.0.0.1:9"
        prefs.smsFallbackNumber = "+447700900123"
        // An SMS needs the telephony feature, a ready SIM and SEND_SMS, so all three are set.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimState(TelephonyManager.SIM_STATE_READY)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        start("SILENT")
        val sms = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        assertEquals("+447700900123", sms.destinationAddress)
        // There is no location, so the coordinates are sent as "-".
        assertTrue(sms.text, sms.text.startsWith("RB SILENT ${prefs.deviceId} - "))
        assertEquals("sending", Bus.state.smsState)
    }

    @Test fun debriefTypedPendingAndSkippedReachTheRoom() {
        linked()
        start("ASSIST")
        val a = confirmed()
        room.resolve(a.id)
        until { !Bus.state.alertActive }
        val form = shadowOf(app).nextStartedActivity
        val screen = Robolectric.buildActivity(DebriefActivity::class.java, form).setup().get()
        screen.findViewById<android.view.View>(R.id.dbType).performClick()
        screen.findViewById<EditText>(R.id.dbText).setText("Slipped on stairs, fine now")
        screen.findViewById<android.view.View>(R.id.dbSendText).performClick()
        until { a.debriefs == listOf("Slipped on stairs, fine now") }
        // A recording kept from an earlier try goes up once linked again.
        File(DebriefUploader.pendingDir(app), DebriefRequests.pendingName(a.id, System.currentTimeMillis())).writeBytes(ByteArray(900))
        start("RECONNECT")
        until { a.debriefs.size == 2 }
        assertEquals("audio:900", a.debriefs[1])
        screen.findViewById<android.view.View>(R.id.dbSkip).performClick()
        until { a.skipped }
        // Closed before its recorder starts, the screen gives back the microphone it asked the service to hold.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Robolectric.buildActivity(DebriefActivity::class.java, form).setup()
            .also { it.get().findViewById<android.view.View>(R.id.dbRecord).performClick() }.destroy()
        // Only MIC_ actions are kept, in the order they were started.
        assertEquals(listOf("MIC_HOLD", "MIC_RELEASE"), generateSequence { shadowOf(app).nextStartedService }
            .map { it.action.orEmpty().removePrefix(GuardianService.ACTION) }.filter { it.startsWith("MIC_") }.toList())
    }

    @Test fun enrolmentGivesTheTokenTheLinkThenUses() {
        room.requireEnrolment = true
        start()
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // A key of only spaces is rejected with a toast.
        screen.findViewById<EditText>(R.id.enrollKey).setText("   ")
        screen.findViewById<android.view.View>(R.id.enrollButton).performClick()
        assertEquals(app.getString(R.string.enroll_need_fields), ShadowToast.getTextOfLatestToast())
        screen.findViewById<EditText>(R.id.enrollKey).setText(room.enrollKey)
        screen.findViewById<android.view.View>(R.id.enrollButton).performClick()
        until { room.linked(prefs.deviceId) }
        // The token the room issued on enrolment is the one stored.
        assertEquals(room.device(prefs.deviceId)!!.token, prefs.deviceToken)
        until { Bus.state.connected }
    }

    @Test fun savedSettingsRelinkToTheNewServer() {
        linked()
        // The second room is shut down even if a wait fails.
        val other = ControlRoom().start()
        try {
            val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            screen.findViewById<EditText>(R.id.serverUrl).setText(other.url)
            screen.findViewById<android.view.View>(R.id.saveButton).performClick()
            until { other.linked(prefs.deviceId) }
            until { !room.linked(prefs.deviceId) }
        } finally { other.shutdown() }
    }
}
