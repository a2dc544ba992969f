package com.ralroria.guardian

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

/**
 * GATT link to the paired wearable alarm button ([Prefs.buttonMac]). The button sends its key as
 * input reports under [SERVICE_UUID]: a report with a key down is a press, an empty one the
 * release. Held for [LONG_PRESS_MS] it is a long press, which calls [onAlarm]; a tap does nothing,
 * like the other hold-to-alarm buttons. [onConnection] hears each connect and drop; after a drop
 * the link reconnects until [stop].
 */
@SuppressLint("MissingPermission")
class ButtonLink(
    private val context: Context,
    val mac: String,
    private val onAlarm: () -> Unit,
    private val onConnection: (Boolean) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val longPress = ButtonLinkRunnable(this, 4)
    private var gatt: BluetoothGatt? = null
    private var wanted = false
    private var down = false

    fun start() {
        wanted = true
        connect(this)
    }

    fun stop() {
        wanted = false
        handler.removeCallbacksAndMessages(null)
        close(this)
    }

    // GATT callbacks arrive on a binder thread; the link's own work is posted to the main thread.
    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                onConnection(true)
                g.discoverServices()
            } else {
                onConnection(false)
                handler.post(ButtonLinkRunnable(this@ButtonLink, 1))
                handler.postDelayed(ButtonLinkRunnable(this@ButtonLink, 0), RECONNECT_MS)
            }
        }

        @Suppress("DEPRECATION")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val report = g.getService(SERVICE_UUID)?.getCharacteristic(REPORT_UUID) ?: return
            g.setCharacteristicNotification(report, true)
            val cccd = report.getDescriptor(CCCD_UUID) ?: return
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(cccd)
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
            val pressed = value.any { it != 0.toByte() }
            handler.post(ButtonLinkRunnable(this@ButtonLink, if (pressed) 2 else 3))
        }

        @Deprecated("Before API 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) =
            onCharacteristicChanged(g, ch, ch.value ?: ByteArray(0))
    }

    companion object {
        /** HID over GATT: the service the button advertises (the pairing scan filters on it). */
        val SERVICE_UUID: UUID = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb")
        /** The HID report characteristic and its notification switch (CCCD). */
        private val REPORT_UUID: UUID = UUID.fromString("00002a4d-0000-1000-8000-00805f9b34fb")
        private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val LONG_PRESS_MS = 1_200L
        private const val RECONNECT_MS = 5_000L

        @JvmStatic fun connect(link: ButtonLink) {
            if (!link.wanted || link.gatt != null) return
            val adapter = (link.context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            // A bad address, Bluetooth off or no BLUETOOTH_CONNECT: try again later.
            link.gatt = try {
                adapter?.getRemoteDevice(link.mac)?.connectGatt(link.context, false, link.callback)
            } catch (_: Exception) { null }
            if (link.gatt == null) link.handler.postDelayed(ButtonLinkRunnable(link, 0), RECONNECT_MS)
        }

        @JvmStatic fun close(link: ButtonLink) {
            onRelease(link)
            try { link.gatt?.close() } catch (_: Exception) {}
            link.gatt = null
        }

        @JvmStatic fun onPress(link: ButtonLink) {
            // Repeated key-down reports while held do not restart the hold.
            if (link.down) return
            link.down = true
            link.handler.postDelayed(link.longPress, LONG_PRESS_MS)
        }

        @JvmStatic fun onRelease(link: ButtonLink) {
            link.down = false
            link.handler.removeCallbacks(link.longPress)
        }

        @JvmStatic fun onLongPress(link: ButtonLink) = link.onAlarm()
    }
}
