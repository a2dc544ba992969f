package com.ralroria.guardian

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.CallAudioState
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/**
 * The seam between Telecom and the rest of the app: the self-managed phone
 * account, the current Connection, and the event callback that Telecom's
 * events are passed on to on the main thread.
 */
object CallTelecom {

    const val EXTRA_CALL_ID = "com.willowcreek.mobile.CALL_ID"
    const val CALLER = "Brightvale control room"

    private const val ACCOUNT_ID = "willowcreek-control-room"
    /**
     * Every Connection call and event delivery is posted to this main-thread handler, whichever
     * thread called in.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Receives events from the Telecom side, always on the main thread. */
    @Volatile var events: ((event: String, detail: String) -> Unit)? = null

    @Volatile var connection: CallConnection? = null
        internal set

    /** The id of the incoming call handed to Telecom and not yet ended. */
    @Volatile internal var pendingCallId: String? = null

    /** Set when the call was ended before its Connection existed. */
    @Volatile internal var endedEarly = false

    /** False until the account has been handed to Telecom. */
    @Volatile var registered = false
        private set

    /**
     * Posting means the callback runs later. A callback swapped in before then gets the event, and
     * a null one drops it.
     */
    @JvmName("emit")
    internal fun emit(event: String, detail: String) {
        main.post { events?.invoke(event, detail) }
    }

    /** The posted half of emit(): hands the event to whatever callback is set by then. */
    @JvmStatic fun dispatchEvent(event: String, detail: String) {
        events?.invoke(event, detail)
    }

    /**
     * registered records the result, and incoming() and outgoing() refuse to start anything until
     * it is true.
     */
    fun register(ctx: Context): Boolean {
        return try {
            val tm = telecom(ctx) ?: return false
            tm.registerPhoneAccount(
                PhoneAccount.builder(handle(ctx), CALLER)
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
                    .build()
            )
            true
        } catch (_: Exception) { false }.also { registered = it }
    }

    fun handle(ctx: Context) = PhoneAccountHandle(
        ComponentName(ctx, CallConnectionService::class.java), ACCOUNT_ID
    )

    private fun telecom(ctx: Context) =
        ctx.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager

    /** Hand the device an incoming call. Returns whether Telecom took it. */
    fun incoming(ctx: Context, callId: String): Boolean {
        if (!registered) return false
        return try {
            // This is set before Telecom is asked so that the service can match the request to
            // this id. endedEarly is cleared so a previous call's early end does not carry over.
            pendingCallId = callId
            endedEarly = false
            val extras = Bundle().apply {
                putString(EXTRA_CALL_ID, callId)
                // The id is also passed inside the incoming-call extras so the
                // connection service can read it from the request.
                val request = Bundle().apply { putString(EXTRA_CALL_ID, callId) }
                putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, request)
            }
            // The result is true when a TelecomManager was found and the call returned without
            // throwing. Telecom's acceptance comes later through the service.
            telecom(ctx)?.addNewIncomingCall(handle(ctx), extras) != null
        } catch (_: Exception) {
            // On failure no incoming call is pending, so a later end() has no id to clear.
            pendingCallId = null
            false
        }
    }

    /** Ask Telecom to place the outgoing call; the service builds the
     *  Connection when Telecom agrees. */
    fun outgoing(ctx: Context): Boolean {
        if (!registered) return false
        return try {
            // An outgoing call has no incoming id, so any stale one is cleared.
            pendingCallId = null
            endedEarly = false
            val extras = Bundle().apply {
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle(ctx))
            }
            // No number: the call always goes to the control room.
            val uri = Uri.fromParts(PhoneAccount.SCHEME_SIP, "control-room", null)
            // As with incoming(), this only reports that the request was handed over.
            telecom(ctx)?.placeCall(uri, extras) != null
        } catch (_: Exception) { false }
    }

    /** Marks the current Connection active, if there is one. */
    fun setActive() {
        // The Connection is captured now. If it is replaced before the post runs, the old one is
        // still the one made active.
        connection?.let { main.post(TaskRunnable(0, it)) }
    }

    /** The posted half of setActive(). */
    @JvmStatic fun activate(c: CallConnection) {
        try { c.setActive() } catch (_: Exception) {}
    }

    /** Disconnects and destroys the current Connection on the main thread.
     *  Without a Connection yet, only records that the call ended early. */
    fun end(cause: Int) {
        // The id is cleared first so that an incoming request arriving after this end is not
        // treated as pending.
        pendingCallId = null
        val c = connection
        // With no Connection, the service is expected to look at endedEarly when one appears.
        if (c == null) { endedEarly = true; return }
        // The field is cleared at once, before the posted disconnect runs, so a second end()
        // records an early end instead of disconnecting twice.
        connection = null
        main.post {
            try {
                // The cause must be one of DisconnectCause's codes. Disconnect comes before
                // destroy, as Telecom requires.
                c.setDisconnected(DisconnectCause(cause))
                c.destroy()
            } catch (_: Exception) {}
        }
    }

    /** False when there is no Connection or the platform refused. */
    fun setSpeaker(on: Boolean): Boolean {
        val c = connection ?: return false
        // Turning the speaker off sends audio to the wired headset when one is plugged in,
        // otherwise to the earpiece.
        val route = if (on) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_WIRED_OR_EARPIECE
        return try { c.setAudioRoute(route); true } catch (_: Exception) { false }
    }
}
