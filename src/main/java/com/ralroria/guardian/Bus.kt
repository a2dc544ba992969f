package com.ralroria.guardian

import android.os.Handler
import android.os.Looper

/**
 * Single source of truth for app status. Immutable State swapped via copy().
 */
object Bus {
    data class State(
        val connected: Boolean = false,
        val alertActive: Boolean = false,
        val alertType: String? = null,
        val alertDelivered: Boolean = false,
        val alertAcked: Boolean = false,
        val alertNote: String = "",
        val welfareEndsAt: Long = 0,    // epoch ms, 0 = none
        val welfareSeconds: Int = 0,
        val streaming: Boolean = false,
        val cameraViewed: Boolean = false,
        val locationPolicy: String = "always",
        val talkback: Boolean = false,
        val zoneActive: String? = null,
        val buttonPaired: Boolean = false,
        val buttonConnected: Boolean = false,
        val buttonName: String = "",
        val quuppaActive: Boolean = false,
        val quuppaError: String = "",
        val quuppaStartedAt: Long = 0,    // positioning active since (epoch ms)
        val rtlsHealth: String = "",      // "" until first event
        val rtlsZone: String? = null,
        val rtlsHeardAgeMs: Long = -1,    // <0 means no beacon seen yet
        val rtlsSelftestRunning: Boolean = false,
        val rtlsSelftestResult: String = "",
        val smsState: String = "",
        val sharedDevices: Boolean = false,    // several wearers share one device
        val wearer: Wearer? = null,    // who is wearing the device right now
        val shiftChecking: Boolean = false,
        val shiftMsg: String = "",
        val shiftNote: String = "",
        val call: CallState = CallState(),
        val callMuted: Boolean = false,
        val callSpeaker: Boolean = false,
        val visit: Visit? = null,
        val visitLeftPlace: String? = null,
    ) {
        /** A shared device with no known wearer and no active alert must ask who is wearing it. */
        val needsShift: Boolean get() = sharedDevices && wearer == null && !alertActive
    }

    private val listeners = mutableSetOf<(State) -> Unit>()

    private val main = Handler(Looper.getMainLooper())
    /**
     * Volatile lets other threads read state without taking the lock; writes still go through
     * update.
     */
    @Volatile
    var state = State()
        private set

    /** Registers l and calls it right away with the current state. */
    @Synchronized
    fun listen(l: (State) -> Unit) {
        listeners.add(l)
        // This first call runs on the caller's thread while the lock is held, not on the main
        // thread.
        l(state)
    }

    @Synchronized
    fun unlisten(l: (State) -> Unit) {
        listeners.remove(l)
    }

    /**
     * Replaces the state via fn, then notifies a snapshot of the listeners
     * with the new state on the main thread.
     */
    @Synchronized
    fun update(fn: (State) -> State) {
        state = fn(state)
        // Captured under the lock so each posted notification carries the state this update
        // produced, even if a later update lands before it runs.
        val snapshot = state
        // Copying the set lets listeners be added or removed while callbacks run without a
        // ConcurrentModificationException.
        val callbacks = listeners.toList()
        // Listeners run later on the main thread, outside the lock, so a listener may call update
        // or unlisten without deadlock. A listener added after this call still gets the current
        // state from listen.
        main.post { notifyListeners(callbacks, snapshot) }
    }

    @JvmStatic
    fun notifyListeners(callbacks: List<(State) -> Unit>, s: State) =
        callbacks.forEach { it(s) }

}
