package com.ralroria.guardian

import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log

/**
 * Emulates a Quuppa BLE tag: advertises the tag's packet as manufacturer data under company id
 * 0x00C7 (199) and switches between the stationary and moving state from the accelerometer.
 */
class QuuppaEmulator(private val context: Context, val tagId: String) : SensorEventListener {
    private companion object {
        const val TAG = "QuuppaEmulator"

        // Packet layout:
        //   byte0 = 0x01 (fixed), byte1 = 0x21 (fixed), byte2 = 0x18 (stationary) | 0x19 (moving),
        //   bytes3..8 = tag id, byte9 = CRC-8 poly 0x97 init 0x00 (no reflection, no final XOR)
        //   over bytes[1..9), bytes10..23 = this DF field.
        val DF_FIELD = byteArrayOf(
            0x67, 0xF7.toByte(), 0xDB.toByte(), 0x34, 0xC4.toByte(), 0x03, 0x8E.toByte(),
            0x5C, 0x0B, 0xAA.toByte(), 0x97.toByte(), 0x30, 0x56, 0xE6.toByte(),
        )
        const val QUUPPA_COMPANY_ID = 0x00C7
        const val SHAKE_THRESHOLD = 0.30
        const val STATIONARY_AFTER_MS = 20_000L
        const val WATCHDOG_MS = 15_000L
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val handler = Handler(Looper.getMainLooper())

    private var wakeLock: PowerManager.WakeLock? = null
    private var advertisingSet: AdvertisingSet? = null
    private var starting = false
    private var wantRun = false

    /** Why the transmitter could not be started, if it could not (null when running or not asked). */
    var lastError: String? = null
        private set
    var running = false
        private set

    /** Whether the device counts as moving; selects the state byte of the packet. */
    private var moving = false
    private var lastMovedMs = 0L
    private var filteredDelta = 0.0
    private var lastMag = 0.0

    /** Start advertising and begin sensing. */
    fun start() {
        wantRun = true
        // The wake lock is not reference counted and is only created when absent, so repeated
        // start calls hold one lock and a single release frees it.
        if (wakeLock == null) {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "guardian:quuppa")
                .apply { setReferenceCounted(false); acquire() }
        }
        accel?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
        startAdvertisingSet()
        // Every start queues another watchdog; stop removes all pending callbacks on the handler,
        // which clears them all.
        handler.postDelayed(watchdog, WATCHDOG_MS)
    }

    /** Stop advertising and release sensors. */
    fun stop() {
        wantRun = false
        // Removing every callback also drops any watchdog still queued, so it cannot restart
        // advertising after stop.
        handler.removeCallbacksAndMessages(null)
        sensorManager.unregisterListener(this)
        stopAdvertisingSet()
        wakeLock?.release(); wakeLock = null
        setError(null)
    }

    /** Build the advertise payload; tx power level and device name are left out of it. */
    private fun buildAdvertiseData(): AdvertiseData {
        return AdvertiseData.Builder()
            .setIncludeTxPowerLevel(false)
            .setIncludeDeviceName(false)
            .addManufacturerData(QUUPPA_COMPANY_ID, buildPacket(moving))
            .build()
    }

    /** Raw 24-byte manufacturer-data body. */
    private fun buildPacket(isMoving: Boolean): ByteArray {
        val b = ByteArray(24)
        b[0] = 0x01 // fixed
        b[1] = 0x21 // fixed
        b[2] = if (isMoving) 0x19.toByte() else 0x18.toByte() // movement encoded here
        // tagId must hold at least 12 hex digits; each pair becomes one byte, so "0A1B2C3D4E5F"
        // gives 0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F. A shorter id throws from substring and a
        // non-hex pair throws from toInt.
        for (i in 0 until 6) b[3 + i] = tagId.substring(2 * i, 2 * i + 2).toInt(16).toByte()
        // The CRC covers bytes 1..8 only, so it must run after the state byte and tag id are
        // written and before DF_FIELD is copied in.
        b[9] = crc8(b.copyOfRange(1, 9))
        DF_FIELD.copyInto(b, 10) // bytes 10..23
        return b
    }

    /** CRC-8 poly 0x97, init 0x00, no reflection, no final XOR. */
    private fun crc8(data: ByteArray): Byte {
        var crc = 0
        for (b in data) {
            crc = crc xor (b.toInt() and 0xFF)
            for (i in 0 until 8) {
                // Masking with 0xFF after each shift keeps crc within one byte, so the top bit
                // tested next round is the real bit 7.
                crc = if ((crc and 0x80) != 0) ((crc shl 1) xor 0x97) and 0xFF else (crc shl 1) and 0xFF
            }
        }
        return crc.toByte()
    }

    /**
     * A null message is published to Bus as an empty string.
     */
    private fun setError(msg: String?) { lastError = msg; Bus.update { it.copy(quuppaError = msg ?: "") } }
    private fun startAdvertisingSet() {
        // Both running and starting guard against a double start; starting stays true until
        // onAdvertisingSetStarted or a thrown exception clears it.
        if (!wantRun || running || starting) return
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (adapter == null || !adapter.isEnabled) { setError("Bluetooth is off"); return }
        val advertiser = adapter.bluetoothLeAdvertiser
        if (advertiser == null) { setError("handset does not allow BLE advertising"); return }
        val params = AdvertisingSetParameters.Builder()
            .setLegacyMode(true).setConnectable(true).setScannable(true)
            .setInterval(AdvertisingSetParameters.INTERVAL_LOW)
            .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
            .build()
        // This is set before the call so a callback that arrives early finds it already true and
        // clears it.
        starting = true
        try {
            advertiser.startAdvertisingSet(params, buildAdvertiseData(), null, null, null, 0, 0, setCallback)
        } catch (e: Exception) {
            starting = false
            setError(e.message ?: "advertise failed")
            Log.w(TAG, "startAdvertisingSet threw", e)
        }
    }

    private val setCallback = object : AdvertisingSetCallback() {
        override fun onAdvertisingSetStarted(set: AdvertisingSet?, txPower: Int, status: Int) {
            starting = false
            if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                advertisingSet = set; running = true; setError(null)
                Bus.update { it.copy(quuppaActive = true, quuppaStartedAt = System.currentTimeMillis()) }
                Log.i(TAG, "advertising set started, txPower=$txPower, moving=$moving")
            } else {
                advertisingSet = null; running = false
                setError(statusMessage(status))
                Bus.update { it.copy(quuppaActive = false, quuppaStartedAt = 0L) }
                Log.w(TAG, "advertising set failed to start: status=$status")
            }
        }
        override fun onAdvertisingSetStopped(set: AdvertisingSet?) {
            advertisingSet = null; running = false
            Bus.update { it.copy(quuppaActive = false) }
            // If we didn't ask it to stop, the stack stopped it; the watchdog restarts it.
            if (wantRun) Log.w(TAG, "advertising set stopped by the stack, watchdog will restart")
        }
    }

    /** Watchdog: restarts advertising if it stopped and drops back to stationary after a quiet period. */
    private val watchdog = object : Runnable {
        override fun run() {
            if (!wantRun) return
            // Movement only turns off here, so the return to stationary can lag
            // STATIONARY_AFTER_MS by up to one watchdog period, about 35 s in all.
            if (moving && System.currentTimeMillis() - lastMovedMs > STATIONARY_AFTER_MS) setMoving(false)
            // The starting check keeps a second start from being issued while the first callback
            // is still pending.
            if (!running && !starting) startAdvertisingSet()
            handler.postDelayed(this, WATCHDOG_MS)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values
        val mag = Math.sqrt((x * x + y * y + z * z).toDouble())
        // A zero magnitude is taken as "no sample yet": the first reading only primes lastMag, so
        // no delta is computed against zero.
        if (lastMag == 0.0) { lastMag = mag; return }
        val d = mag - lastMag
        lastMag = mag
        // Leaky sum: each delta adds in and the old total decays by 10% per sample, so steady
        // gravity cancels out while repeated jolts build up. Deltas of 0.1 per sample settle near
        // 1.0 and pass the 0.30 threshold.
        filteredDelta = filteredDelta * 0.9 + d
        if (filteredDelta > SHAKE_THRESHOLD) {
            lastMovedMs = System.currentTimeMillis()
            if (!moving) setMoving(true)
        }
    }

    /** Republish the advertising data when the movement state flips (no-op until running). */
    private fun setMoving(value: Boolean) {
        if (value == moving) return
        moving = value
        // Before the set has started, only the flag changes; the next buildAdvertiseData picks up
        // the new state.
        advertisingSet?.let {
            try {
                it.setAdvertisingData(buildAdvertiseData())
                Log.d(TAG, "moving -> $moving")
            } catch (e: Exception) {
                Log.w(TAG, "setAdvertisingData failed, forcing restart", e)
                // After a failed update, stopping the set clears running, so the next watchdog
                // tick restarts advertising with the current state.
                stopAdvertisingSet()
            }
        }
    }

    private fun statusMessage(status: Int): String = when (status) {
        AdvertisingSetCallback.ADVERTISE_FAILED_DATA_TOO_LARGE -> "advertise failed: data too large"
        AdvertisingSetCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> "advertise failed: no free advertising slot (another app/service is using the BLE advertiser)"
        AdvertisingSetCallback.ADVERTISE_FAILED_ALREADY_STARTED -> "advertise failed: already started"
        AdvertisingSetCallback.ADVERTISE_FAILED_INTERNAL_ERROR -> "advertise failed: Bluetooth internal error"
        AdvertisingSetCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "advertise failed: not supported by this handset"
        else -> "advertise failed (code $status)"
    }

    private fun stopAdvertisingSet() {
        try {
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            adapter?.bluetoothLeAdvertiser?.stopAdvertisingSet(setCallback)
        } catch (_: Exception) {}
        // State is reset here even if the stop call throws, so a later start is not blocked by
        // stale flags.
        advertisingSet = null; starting = false; running = false
        Bus.update { it.copy(quuppaActive = false) }
    }
}
