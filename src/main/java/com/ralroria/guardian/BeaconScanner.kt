package com.ralroria.guardian

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Runs BLE scans and turns the raw advertisements into readings via
 * [BeaconAggregator]; this class only owns the platform scan callbacks, the
 * settle handler, and the cached last scan.
 */

@SuppressLint("MissingPermission")
class BeaconScanner(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private var running = false

    // The aggregator does the work; this class feeds it from the platform
    // scan callback.
    private val agg = BeaconAggregator()

    /** Last completed scan, so readings can be attached without scanning inline. */
    val cache = BeaconCache()

    // Callbacks waiting on the in-flight scan to settle.
    private val waiters = ArrayList<(List<BeaconReading>) -> Unit>()

    // Stops a running scan when its results are wanted, caches non-empty
    // results and hands them to every waiter.
    private fun finish(useResults: Boolean) {
        // Drops the delayed finish, so that of a scan that failed early cannot cut a later one short.
        handler.removeCallbacks(scanEnd)
        if (useResults && running) {
            try {
                val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                adapter?.bluetoothLeScanner?.stopScan(callback)
            } catch (e: Exception) { /* ignore */ }
        }
        running = false
        // Takes the result before clearing, since the aggregator is reused by the next scan.
        val out = agg.result(); agg.clear()
        if (out.isNotEmpty()) cache.put(out, System.currentTimeMillis()) // never clear good data on an empty retry
        // Copied before calling, so a waiter that starts a new scan adds to a fresh list rather
        // than the one being iterated.
        val w = waiters.toList(); waiters.clear()
        w.forEach { it(out) }
    }

    private val scanEnd = BeaconScanRunnable(this, 0)

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) = record(result)
        override fun onBatchScanResults(results: MutableList<ScanResult>) = results.forEach { record(it) }
        override fun onScanFailed(errorCode: Int) {
            // Settle on the handler thread.
            Log.w(TAG, "scan failed: $errorCode")
            // Posted because the callback may arrive off the main thread, where waiters and
            // running are owned.
            handler.post { finish(false) }
        }
    }

    private fun record(result: ScanResult) =
        agg.add(result.scanRecord?.bytes, result.device?.address, result.rssi)

    /**
     * Scan nearby beacons for about [durationMs], stop, and deliver the
     * aggregated readings. Requires [canScan]; yields empty if unavailable.
     */
    fun scan(durationMs: Long, highPower: Boolean, done: (List<BeaconReading>) -> Unit) {
        handler.post {
            waiters.add(done)
            // A scan already in flight serves this caller too; the waiter is added first so it
            // still gets that result.
            if (running) return@post
            val scanner = if (!canScan(context)) null else try {
                val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                if (adapter?.isEnabled == true) adapter.bluetoothLeScanner else null
            } catch (e: Exception) { null }
            // Settling right away delivers an empty list to every waiter instead of leaving them
            // queued.
            if (scanner == null) { finish(false); return@post }

            // Clears leftovers from an earlier session so this scan's result holds only what it
            // hears.
            agg.clear()
            // Low latency when highPower is asked for, balanced otherwise.
            val settings = ScanSettings.Builder()
                .setScanMode(if (highPower) ScanSettings.SCAN_MODE_LOW_LATENCY else ScanSettings.SCAN_MODE_BALANCED)
                .setReportDelay(0)
                .build()
            try {
                scanner.startScan(null, settings, callback)   // unfiltered
                // Set only after startScan returns, so a throwing start never leaves running true.
                running = true
                // Stop and deliver after durationMs; stop() removes this from the queue.
                handler.postDelayed(scanEnd, durationMs)
            } catch (e: Exception) {
                Log.w(TAG, "startScan threw", e)
                finish(false)
            }
        }
    }

    /**
     * Drop pending handler messages and waiting callbacks, then stop any
     * in-flight scan, caching what it heard.
     */
    fun stop() {
        // Also cancels the delayed finish(true), so it cannot fire again after this stop.
        handler.removeCallbacksAndMessages(null)
        // Cleared before finish, so stopped callers are never called back, yet the results are
        // still cached.
        waiters.clear()
        // Called directly, not posted, so stop() must run on the main thread to stay in step with
        // the handler.
        if (running) finish(true)
    }

    companion object {
        private const val TAG = "BeaconScanner"

        /** True when ACCESS_FINE_LOCATION is granted and, on Android 12+, BLUETOOTH_SCAN too. */
        fun canScan(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED)

        /** The end of the scan window: stop and deliver what was heard. */
        @JvmStatic fun finishScan(scanner: BeaconScanner) = scanner.finish(true)

        /** A failed scan settles with an empty result. */
        @JvmStatic fun failScan(scanner: BeaconScanner) = scanner.finish(false)
    }
}
