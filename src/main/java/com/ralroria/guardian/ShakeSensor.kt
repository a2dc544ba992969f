/*
 * Forwards each accelerometer reading to a ShakeDetector and calls onShake whenever the detector
 * reports a completed pattern; start registers the listener, stop unregisters it.
 */
package com.ralroria.guardian

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Shake-SOS detector. On a deliberate shake pattern (see [ShakeDetector] for the thresholds) it
 * fires [onShake] once.
 */
class ShakeSensor(context: Context, private val onShake: () -> Unit) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val detector = ShakeDetector()
    var running = false
        private set

    fun start() {
        if (running || accel == null) return
        // Clears strikes and cooldown left from an earlier session so they cannot count toward a
        // new pattern.
        detector.reset()
        // A failed registration leaves running false, so start can be retried.
        running = sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME)
    }

    fun stop() {
        if (!running) return
        sensorManager.unregisterListener(this)
        running = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Event timestamps are nanoseconds; 2,500,000,000 ns becomes 2500 ms, the unit
        // ShakeDetector expects.
        if (detector.onSample(event.timestamp / 1_000_000, event.values[0], event.values[1], event.values[2])) onShake()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
