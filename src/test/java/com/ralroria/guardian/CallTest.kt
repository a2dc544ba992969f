package com.ralroria.guardian

import android.app.NotificationManager
import android.telecom.Connection
import android.telecom.TelecomManager
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Calls and the stream against the stand-in control room. WebRTC's native library cannot load
 * here, so every call ends "failed" once its media is set up, and a stream ends at once.
 */
class CallTest : AppHarness() {
    private val telecom get() = shadowOf(app.getSystemService(TelecomManager::class.java))
    private val stages = mutableListOf<CallStage>()
    /**
     * Appends only when the stage changes, so the list holds transitions, not every state update.
     */
    private val record: (Bus.State) -> Unit = { if (stages.lastOrNull() != it.call.stage) stages += it.call.stage }

    /**
     * Bus is process-wide; a listener left behind would keep recording into a later test.
     */
    @After fun unlisten() = Bus.unlisten(record)

    @Test fun incomingCall() {
        linked()
        Bus.listen(record)
        val id = room.ring(prefs.deviceId, "Dee")
        until { Bus.state.call.stage == CallStage.RINGING_IN }
        // Telecom takes the call and asks for the ringing UI: notification and call screen.
        val conn = telecom.allowIncomingCall(telecom.lastIncomingCall) as CallConnection
        assertSame(conn, CallTelecom.connection)
        conn.onShowIncomingCallUi()
        until { shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(CallUi.NOTIF_CALL_IN) != null }
        assertEquals(IncomingCallActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // The notification's answer action opens the screen with answer = true.
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, IncomingCallActivity.intent(app, true)).setup().get()
        assertEquals(id, frame("call_answer").getString("callId"))
        assertEquals("failed", frame("call_end").getString("why"))
        until { screen.isFinishing }
        assertEquals(listOf(CallStage.IDLE, CallStage.RINGING_IN, CallStage.CONNECTING, CallStage.ENDED), stages)
        assertEquals(Connection.STATE_DISCONNECTED, conn.state)
        // An incoming call that never connected offers no help.
        assertFalse(Bus.state.call.offersHelp)

        // Declined from the call screen.
        val id2 = room.ring(prefs.deviceId)
        until { Bus.state.call.callId == id2 }
        val screen2 = Robolectric.buildActivity(IncomingCallActivity::class.java, IncomingCallActivity.intent(app)).setup().get()
        assertEquals(View.VISIBLE, screen2.findViewById<View>(R.id.callNotice).visibility)
        screen2.findViewById<View>(R.id.callDecline).performClick()
        assertEquals("declined", frame("call_end").getString("why"))
        // The decline also ends the call on the control room's side.
        until { room.call(id2)!!.state == "ended" }

        // The control room hangs up before it is answered; Telecom's hang-up is a no-op then.
        val id3 = room.ring(prefs.deviceId)
        until { Bus.state.call.callId == id3 }
        val conn3 = telecom.allowIncomingCall(telecom.lastIncomingCall) as CallConnection
        room.hangUp(id3, "missed", "Missed call")
        until { conn3.state == Connection.STATE_DISCONNECTED }
        // The status line shows the text the control room sent with its hang-up.
        assertEquals("Missed call", CallUi.statusLine(app, Bus.state.call))
        conn3.onDisconnect()
        // Within 5 s of ending, the call goes back to IDLE.
        later(5_000)
        assertEquals(CallStage.IDLE, Bus.state.call.stage)

        // Hung up before Telecom built the Connection: Telecom gets none for it.
        room.hangUp(room.ring(prefs.deviceId))
        until { Bus.state.call.stage == CallStage.ENDED }
        // A call that has already ended gets no CallConnection, and none is left in CallTelecom.
        assertFalse(telecom.allowIncomingCall(telecom.lastIncomingCall) is CallConnection)
        assertEquals(null, CallTelecom.connection)
    }

    @Test fun outgoingCallOffersHelpWhenItFails() {
        linked()
        Bus.listen(record)
        start("CALL_DIAL")
        val id = frame("call_ring").getString("callId")
        val conn = telecom.allowOutgoingCall(telecom.lastOutgoingCall) as CallConnection
        // The Connection Telecom built for the dial carries the id from call_ring.
        assertEquals(id, conn.callId)
        start("CALL_SPEAKER")
        assertTrue(Bus.state.callSpeaker)
        room.answerCall(id, "Dee")
        until { Bus.state.call.stage == CallStage.ENDED }
        assertEquals(listOf(CallStage.IDLE, CallStage.DIALLING, CallStage.CONNECTING, CallStage.ENDED), stages)
        assertEquals("Dee", Bus.state.call.by)
        assertEquals("failed", frame("call_end").getString("why"))
        assertTrue(Bus.state.call.offersHelp)
        // Speaker mode is turned off when the call ends.
        assertFalse(Bus.state.callSpeaker)

        // Nobody answers: no_answer after the dial timeout, which also offers help.
        start("CALL_DIAL")
        val id2 = frame("call_ring").getString("callId")
        // The dial timeout is at most 60 s of the app's clock.
        later(60_000)
        assertEquals("no_answer", frame("call_end").getString("why"))
        // The ended call stays in the state under its id, so the help offer refers to it.
        assertEquals(id2, Bus.state.call.callId)
        assertTrue(Bus.state.call.offersHelp)
    }

    @Test fun streamRequestAndTalkback() {
        linked()
        room.askStream(prefs.deviceId)
        assertEquals("failed", frame("stream_end").getString("why"))
        // A failed stream leaves stream audio off.
        assertFalse(Rtc.streamAudio)
        assertFalse(Bus.state.streaming)
        room.talkback(prefs.deviceId, true)
        until { Bus.state.talkback }
        assertNotNull(room.stream(prefs.deviceId))
        room.talkback(prefs.deviceId, false)
        until { !Bus.state.talkback }
    }
}
