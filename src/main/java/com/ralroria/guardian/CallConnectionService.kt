package com.ralroria.guardian

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle

/**
 * The Telecom service behind CallTelecom's phone account: builds the [CallConnection] for the
 * incoming call CallTelecom handed over or the outgoing call it placed, and keeps it in
 * CallTelecom.connection. Telecom's events then reach the app through CallTelecom.events.
 */
class CallConnectionService : ConnectionService() {

    override fun onCreateIncomingConnection(account: PhoneAccountHandle?, request: ConnectionRequest?): Connection {
        val id = request?.extras?.getString(CallTelecom.EXTRA_CALL_ID)
        // Only the call still pending gets a Connection: one ended meanwhile has no pending id.
        if (id == null || id != CallTelecom.pendingCallId) return refused()
        return CallConnection(id, true).also { CallTelecom.connection = it }
    }

    override fun onCreateOutgoingConnection(account: PhoneAccountHandle?, request: ConnectionRequest?): Connection {
        // Hung up while Telecom was still deciding.
        if (CallTelecom.endedEarly) return refused()
        return CallConnection(Bus.state.call.callId, false).also { CallTelecom.connection = it }
    }

    override fun onCreateIncomingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest?) {
        CallTelecom.emit("failed", request?.extras?.getString(CallTelecom.EXTRA_CALL_ID) ?: "")
    }

    override fun onCreateOutgoingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest?) {
        CallTelecom.emit("failed", Bus.state.call.callId ?: "")
    }

    private fun refused() = Connection.createCanceledConnection()
}
