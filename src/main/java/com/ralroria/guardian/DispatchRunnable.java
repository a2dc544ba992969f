/*
 * Lets code in many classes post a two-argument call as a single Runnable. first and second are
 * stored untyped and cast in run according to action, so each code fixes the expected types of
 * both slots. Codes 0 to 11 have explicit cases, and any other value runs WsLink.openAndFlush.
 */
package com.ralroria.guardian;

import android.media.AudioRecord;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import okhttp3.WebSocket;

import org.json.JSONObject;
import org.webrtc.PeerConnection;

// Posted task with two arguments; action picks the target method.
public final class DispatchRunnable implements Runnable {
    public final int action;
    public final Object first;
    public final Object second;

    public DispatchRunnable(Object first, int action, Object second) {
        this.action = action;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                Bus.notifyListeners((List) this.first, (Bus.State) this.second);
                break;
            case 1:
                CallTelecom.dispatchEvent((String) this.first, (String) this.second);
                break;
            // The callback sits in second and the list in first, but invokeAlertsCallback takes
            // them in the reverse order; the two-argument constructor fills the slots this way.
            case 2:
                DebriefUploader.invokeAlertsCallback((Function1) this.second, (List) this.first);
                break;
            case 3:
                GuardianService.onServerVisitDeferred((GuardianService) this.first, (Visit) this.second);
                break;
            case 4:
                IntelActivity.showAnswer((TextView) this.first, (String) this.second);
                break;
            case 5:
                MainActivity.runHoldFire((Function0) this.first, (MainActivity) this.second);
                break;
            case 6:
                MainActivity.fillField((EditText) this.first, (String) this.second);
                break;
            case 7:
                RingBuffer.recordLoop((RingBuffer) this.first, (AudioRecord) this.second);
                break;
            case 8:
                SettingsActivity.showMessage((SettingsActivity) this.first, (String) this.second);
                break;
            case 9:
                ShiftActivity.handleTagResult((String) this.first, (ShiftActivity) this.second);
                break;
            case 10:
                VoiceCall.flushEarlyOnSet((VoiceCall) this.first, (PeerConnection) this.second);
                break;
            case 11:
                WsLink.enqueueOutbox((WsLink) this.first, (JSONObject) this.second);
                break;
            // Every code outside 0 to 11 ends here, so the slots must then hold a WsLink and a
            // WebSocket.
            default:
                WsLink.openAndFlush((WsLink) this.first, (WebSocket) this.second);
                break;
        }
    }

    /**
     * Builds an action 2 task from a callback and a list, placing each in the slot that case 2
     * reads it from, so callers need not track the swapped order.
     */
    public DispatchRunnable(Function1 callback, List list) {
        this.action = 2;
        this.second = callback;
        this.first = list;
    }
}
