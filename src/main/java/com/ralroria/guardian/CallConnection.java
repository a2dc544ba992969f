/*
 * Models one self-managed VoIP call for the Android telecom framework and reports its callbacks
 * through CallTelecom.INSTANCE.emit, tagged with the call id. The constructor fixes the caller
 * name and SIP address, then marks the connection ringing or dialing by direction.
 */
package com.ralroria.guardian;

import android.net.Uri;
import android.telecom.Connection;
import android.telecom.TelecomManager;

public final class CallConnection extends Connection {
    private final String callId;
    private final boolean incoming;

    /**
     * Answering with any video state is handled as a plain answer, so the same event is emitted.
     */
    @Override
    public void onAnswer(int videoState) {
        onAnswer();
    }

    public CallConnection(String callId, boolean incoming) {
        this.callId = callId;
        this.incoming = incoming;
        setConnectionProperties(PROPERTY_SELF_MANAGED);
        setAudioModeIsVoip(true);
        setCallerDisplayName("Northgate control room", TelecomManager.PRESENTATION_ALLOWED);
        setAddress(Uri.fromParts("sip", "control-room", null), TelecomManager.PRESENTATION_ALLOWED);
        if (incoming) {
            setRinging();
        } else {
            setDialing();
        }
    }

    public final String getCallId() {
        return this.callId;
    }

    @Override
    public void onAnswer() {
        // A null call id is sent as an empty string, so emit never receives null.
        CallTelecom.INSTANCE.emit("answer", this.callId == null ? "" : this.callId);
    }

    @Override
    public void onReject() {
        CallTelecom.INSTANCE.emit("reject", this.callId == null ? "" : this.callId);
    }

    @Override
    public void onDisconnect() {
        CallTelecom.INSTANCE.emit("disconnect", this.callId == null ? "" : this.callId);
    }

    @Override
    public void onAbort() {
        // Abort is reported under the same event name as disconnect, so listeners handle both
        // endings alike.
        CallTelecom.INSTANCE.emit("disconnect", this.callId == null ? "" : this.callId);
    }

    @Override
    public void onShowIncomingCallUi() {
        CallTelecom.INSTANCE.emit("show_ui", this.callId == null ? "" : this.callId);
    }
}
