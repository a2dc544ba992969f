package com.ralroria.guardian

import android.Manifest
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.util.UUID

/** The alert triggers and devices, each fed by its Robolectric shadow, through the service to the control room. */
class TriggerDevicesTest : AppHarness() {
    /**
     * Tests read this before linked(), so the accelerometer is already in the sensor manager when
     * the service starts.
     */
    private val accel by lazy {
        ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(it) }
    }

    /** Accelerometer samples as (ms, magnitude along z). */
    private fun shakeAt(vararg samples: Pair<Long, Float>) = samples.forEach { (ms, g) ->
        shadowOf(app.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(0f, 0f, g)).setTimestamp(ms * 1_000_000).build())
    }

    private fun noAlert() = assertFalse(Bus.state.alertActive)

    @Test fun fallOpensPreAlarmAndItsEndSendsManDown() {
        accel; linked()
        // Readings of 1 at 0 and 200 ms, 9.8 at 250 ms, an impact of 30 at 300 ms, then nine still
        // readings of 9.8 every 500 ms up to 4,800 ms. Timestamps are scaled from ms to ns.
        shakeAt(0L to 1f, 200L to 1f, 250L to 9.8f, 300L to 30f, *(1..9).map { 300L + it * 500 to 9.8f }.toTypedArray())
        val pre = opened()
        assertEquals(AlertActivity::class.java.name, pre.component?.className)
        // "I'm OK" stops the countdown; left alone, its end raises man down.
        Robolectric.buildActivity(AlertActivity::class.java, pre).setup().get().findViewById<android.view.View>(R.id.imOkButton).performClick()
        later(21_000); noAlert()
        // A free fall that ends in the impact itself is a fall too.
        shakeAt(30_000L to 1f, 30_200L to 1f, 30_250L to 30f, *(1..9).map { 30_250L + it * 500 to 9.8f }.toTypedArray())
        Robolectric.buildActivity(AlertActivity::class.java, opened()).setup()
        later(21_000)
        assertEquals("man_down", frame("alert").getString("type"))
    }

    @Test fun shakeRaisesSosWhileATimerRuns() {
        accel; linked()
        // Three peaks of 30, 200 ms apart, each followed by a 9.8 reading 50 ms later.
        val pattern = arrayOf(0L to 30f, 50L to 9.8f, 200L to 30f, 250L to 9.8f, 400L to 30f, 450L to 9.8f)
        // No timer is running, so the shake raises nothing.
        shakeAt(*pattern); later(100); noAlert()
        start("WELFARE_START")
        // The same pattern 10 seconds later, now while a welfare timer runs.
        shakeAt(*pattern.map { it.first + 10_000 to it.second }.toTypedArray())
        assertEquals("sos", frame("alert").getString("type"))
    }

    @Test fun fivePowerPressesRaiseSosWhenOn() {
        prefs.localPowerPress = false
        linked()
        // Five alternating screen-off and screen-on broadcasts, read as five power presses.
        val toggle = { repeat(5) { app.sendBroadcast(Intent(if (it % 2 == 0) Intent.ACTION_SCREEN_OFF else Intent.ACTION_SCREEN_ON)) }; later(100) }
        toggle(); noAlert()
        prefs.localPowerPress = true
        // The guard's setting is switched on before toggling again, and RECONNECT comes between
        // them.
        start("RECONNECT"); toggle()
        assertEquals("sos", frame("alert").getString("type"))
    }

    @Test fun spokenPhraseRaisesSosAndVoiceYieldsTheMic() {
        // The site allows the voice trigger and sets its phrase through hello_ok; the guard turned it on.
        room.triggers = org.json.JSONObject().put("hotword", true).put("hotwordPhrase", "red alert now")
        prefs.localHotword = true
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Registers a recognition service so that a SpeechRecognizer can be created.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "speech.Service" } })
        linked()
        val first = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        start("MIC_HOLD")
        // Holding the mic destroys the listening recognizer; releasing it creates the one fetched
        // below.
        assertTrue(shadowOf(first).isDestroyed)
        start("MIC_RELEASE")
        // "help me now" is not the phrase, but "red alert right now" matches "red alert now" with
        // one extra word. One matching result in the list is enough.
        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("help me now", "red alert right now")) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
        assertEquals("sos", frame("alert").getString("type"))
    }

    @Test fun wearableButtonConnectsAndLongPressRaisesSos() {
        val mac = "AA:BB:CC:DD:EE:01"
        prefs.buttonMac = mac; prefs.buttonName = "Clip"
        linked()
        val gatt = shadowOf(app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice(mac)).bluetoothGatts.last()
        // 0x2A4D is the HID Report characteristic and 0x2902 the standard notification descriptor.
        val report = BluetoothGattCharacteristic(UUID.fromString("00002a4d-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        report.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(ButtonLink.SERVICE_UUID, 0).apply { addCharacteristic(report) })
        shadowOf(gatt).notifyConnection(mac)
        until { Bus.state.buttonConnected && Bus.state.buttonName == "Clip" }
        // The third byte is nonzero while the key is held and 0 once it is released.
        val key = { down: Boolean -> shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, report, byteArrayOf(0, 0, if (down) 0x28 else 0)) }
        // A 300 ms press is released long before a long press, so nothing is raised.
        key(true); later(300); key(false); later(2_000); noAlert()
        // Holding for LONG_PRESS_MS raises sos without waiting for the release.
        key(true); later(ButtonLink.LONG_PRESS_MS)
        assertEquals("sos", frame("alert").getString("type"))
        shadowOf(gatt).notifyDisconnection(mac)
        until { !Bus.state.buttonConnected }
    }

    @Test fun quuppaTagRunsAndRtlsSelftestShowsZoneFailureOrNoReply() {
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        linked()
        until { Bus.state.quuppaActive }
        val result = { start("RTLS_SELFTEST"); until { !Bus.state.rtlsSelftestRunning }; Bus.state.rtlsSelftestResult }
        // The tag has not been heard yet, so the self-test fails with not_heard.
        assertEquals(app.getString(R.string.rtls_selftest_fail, app.getString(R.string.rtls_reason_not_heard)), result())
        // A tag heard within the room's 30-second freshness window passes.
        room.tagHeard(prefs.quuppaTagId, "Dock 2")
        assertEquals(app.getString(R.string.rtls_selftest_pass, "Dock 2"), result())
        room.rtlsHealth(prefs.deviceId)
        until { Bus.state.rtlsHealth == "covered" && Bus.state.rtlsZone == "Dock 2" && Bus.state.rtlsHeardAgeMs >= 0 }
        // Points the service at an unreachable port, so the self-test gets no reply within 15
        // seconds.
        prefs.serverUrl = "ws://127.0.0.1:1"
        start("RECONNECT"); start("RTLS_SELFTEST"); later(15_000)
        assertEquals(app.getString(R.string.rtls_selftest_noreply), Bus.state.rtlsSelftestResult)
    }
}
