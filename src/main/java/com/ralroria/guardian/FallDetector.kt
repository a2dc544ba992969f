package com.ralroria.guardian

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Detects a probable fall via accelerometer: free-fall phase (near-zero g for at least 120ms)
 * → impact spike → prolonged stillness. Invokes [onFall] when enabled and all phases match.
 */
class FallDetector(context: Context, private val onFall: () -> Unit) : SensorEventListener {

    enum class Phase { IDLE, FREEFALL, IMPACT, STILL_CHECK }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    var enabled = false                    // only react while Guardian is armed

    private var phase = Phase.IDLE
    private var phaseStart = 0L
    private val stillSamples = ArrayList<Float>(64)

    fun start() {
        accel?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    fun stop() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Disarming resets to IDLE, so a half-finished sequence never completes after re-arming.
        if (!enabled) { phase = Phase.IDLE; return }
        // Uses the FloatArray component operators so the first three values unpack as x, y, z.
        val (x, y, z) = event.values
        val m = sqrt(x * x + y * y + z * z)   // ~9.8 at rest, ~0 in free-fall
        // Sensor timestamps are nanoseconds; dividing by 1,000,000 gives milliseconds, so
        // 150,000,000 ns becomes 150 ms.
        val now = event.timestamp / 1_000_000

        when (phase) {
            Phase.IDLE -> if (m < FREEFALL_G) { phase = Phase.FREEFALL; phaseStart = now }
            Phase.FREEFALL -> {
                // Each sample still below 3 g keeps FREEFALL open; the duration is only checked
                // once magnitude rises again.
                if (m < FREEFALL_G) return
                // A free fall shorter than 120 ms counts as noise and drops back to IDLE without
                // needing an impact. The sample that ends a long enough one may be the impact itself.
                if (now - phaseStart >= FREEFALL_MIN_MS) {
                    phase = Phase.IMPACT; phaseStart = now
                    if (m > IMPACT_G) { phase = Phase.STILL_CHECK; stillSamples.clear() }
                } else phase = Phase.IDLE
            }
            // If no spike above 24 g arrives within 1000 ms of free fall ending, the sequence is
            // abandoned.
            Phase.IMPACT -> if (m > IMPACT_G) { phase = Phase.STILL_CHECK; phaseStart = now; stillSamples.clear() }
                            else if (now - phaseStart > IMPACT_WINDOW_MS) phase = Phase.IDLE
            Phase.STILL_CHECK -> {
                stillSamples.add(m)
                if (now - phaseStart > STILL_WINDOW_MS) {
                    // At least one sample is always present here, because each STILL_CHECK event
                    // adds one before the window test.
                    val mean = stillSamples.sum() / stillSamples.size
                    // The mean absolute deviation around the mean.
                    val deviation = stillSamples.map { abs(it - mean) }.average()
                    phase = Phase.IDLE
                    // Prolonged stillness (low deviation around ~1g) → fall event.
                    if (deviation < STILL_DEVIATION && abs(mean - 9.81f) < 2.5f) onFall()
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    companion object {
        private const val FREEFALL_G = 3.0f
        private const val IMPACT_G = 24.0f
        private const val FREEFALL_MIN_MS = 120L
        private const val IMPACT_WINDOW_MS = 1000L
        private const val STILL_WINDOW_MS = 4000L     // must stay still this long post-impact
        private const val STILL_DEVIATION = 0.8
    }
}
