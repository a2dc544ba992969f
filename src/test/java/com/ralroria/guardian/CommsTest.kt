package com.ralroria.guardian

import android.app.NotificationManager
import android.os.Vibrator
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Comms, messages and ask: the stand-in's operator, the service and the screens. */
class CommsTest : AppHarness() {
    private val dev get() = prefs.deviceId

    @Before fun emptyComms() {
        // CommsStore is process-wide, so the queue is emptied before each test.
        CommsStore.queue.all().forEach { CommsStore.queue.drop(it.kind, it.id) }
        CommsStore.messagesVisible = false
    }

    /** The comms card the service opened once something reached the front of the queue. */
    private fun card(): CommsActivity {
        // The card opens only after the item is queued, so the queue is waited on before the
        // started activity is read.
        until { CommsStore.queue.shown != null }
        val i = shadowOf(app).nextStartedActivity
        assertEquals(CommsActivity::class.java.name, i.component?.className)
        return Robolectric.buildActivity(CommsActivity::class.java, i).setup().get()
    }

    private fun CommsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The click may start service intents; pump hands them over.
     */
    private fun CommsActivity.tap(id: Int) { findViewById<View>(id).performClick(); pump() }

    @Test fun broadcastsByRankShownAndAcked() {
        linked()
        // A negative TTL means already expired, so only two of the three broadcasts are queued.
        room.broadcast(dev, "urgent", "Lapsed", ttlMs = -60_000)
        room.broadcast(dev, "normal", "Canteen closed")
        val id = room.broadcast(dev, "emergency", "Evacuate", "Use the east stairs", ttlMs = 60_000)
        until { CommsStore.queue.size == 2 }
        val card = card()
        assertEquals("Emergency broadcast", card.text(R.id.commsLabel))
        assertEquals("Evacuate", card.text(R.id.commsTitle))
        // Counts the items waiting behind the one shown.
        assertEquals("+1 more", card.text(R.id.commsMore))
        assertArrayEquals(longArrayOf(0, 600, 200, 600, 400), shadowOf(app.getSystemService(Vibrator::class.java)).pattern)
        card.tap(R.id.commsPrimary)
        assertEquals(id, frame("broadcast_ack").getLong("id"))
        // After an ack, the next item by rank takes over the same card.
        until { card.text(R.id.commsTitle) == "Canteen closed" }
        card.tap(R.id.commsPrimary)
        frame("broadcast_ack")
        // The last ack empties the queue and the card closes.
        until { card.isFinishing }
    }

    @Test fun rollcallNeedHelpRaisesAssist() {
        linked()
        val id = room.rollcall(dev, "Fire alarm in block B")
        val card = card()
        assertEquals("Fire alarm in block B", card.text(R.id.commsTitle))
        card.tap(R.id.commsHelp)
        assertEquals("help", frame("rollcall_reply").getString("status"))
        assertEquals("help", room.reply("rollcall", id))
        // A "help" reply also raises an assist alert.
        assertEquals("assist", frame("alert").getString("type"))
        assertTrue(Bus.state.alertActive && Bus.state.alertType == "assist")
    }

    @Test fun hazardAckedIsNotShownAgainWithinReackTime() {
        linked()
        room.hazard(dev, 42, "high", "Chemical spill")
        val card = card()
        assertEquals("High risk", card.text(R.id.commsLabel))
        // The body shown when a hazard has no notes.
        assertEquals("No further notes.", card.text(R.id.commsBody))
        card.tap(R.id.commsPrimary)
        assertEquals(42, frame("hazard_ack").getLong("id"))
        until { card.isFinishing }
        room.hazard(dev, 42, "high", "Chemical spill")
        room.broadcast(dev, "normal", "After the hazard")
        // The repeated hazard falls within the re-ack time and is not queued; only the broadcast
        // is.
        until { CommsStore.queue.size == 1 }
        assertEquals(CommsItem.Kind.BROADCAST, CommsStore.queue.shown?.kind)
        // Once the re-ack time has passed on the server's clock, the card comes back.
        CommsStore.clockSkewMs += CommsQueue.HAZARD_REACK_MS
        room.hazard(dev, 42, "high", "Chemical spill")
        until { CommsStore.queue.shown?.kind == CommsItem.Kind.HAZARD }
    }

    @Test fun peerAlertComingNavigateEndedClose() {
        linked()
        room.peerAlert(dev, 77, 5, JSONObject().put("type", "sos").put("from", "Alex").put("where", "Ward 3")
            .put("lat", 51.5).put("lon", -0.12).put("distanceM", 40).put("rank", 1).put("of", 3))
        val card = card()
        assertEquals("Alex needs help", card.text(R.id.commsTitle))
        // Body lines: where, distance, and rank among the nearest responders.
        assertEquals("Ward 3\n40 m away\nYou are number 1 of 3 nearest", card.text(R.id.commsBody))
        card.tap(R.id.commsPrimary)
        assertEquals("coming", frame("peer_respond").getString("status"))
        // The meta line reflects this device's own reply.
        until { card.text(R.id.commsMeta) == "Sent: you are on your way" }
        room.colleagueComing(77, "Jo")
        until { card.text(R.id.commsMeta).endsWith("Also coming: Jo") }
        room.peerMoved(dev, 5, 51.6, -0.2)
        // The move updates the location held by the queued call.
        until { CommsStore.queue.find(CommsItem.Kind.PEER, 5)?.peer?.lat == 51.6 }
        card.tap(R.id.commsNav)
        // The map link uses the latest position, both as centre and as query.
        assertEquals("geo:51.6,-0.2?q=51.6,-0.2", shadowOf(card).nextStartedActivity.dataString)
        room.peerEnded(77)
        until { card.text(R.id.commsMeta).startsWith("This alert has ended") }
        card.tap(R.id.commsPrimary)
        until { card.isFinishing }
        // The colleague's next alert comes up although their last call was closed.
        room.peerAlert(dev, 78, 5, JSONObject().put("type", "assist").put("from", "Alex").put("beacon", "Bay 2"))
        until { CommsStore.queue.shown?.peer?.alertId == 78L }
        // With no position, the beacon name stands in for "where" and the distance is unknown.
        assertEquals("Bay 2\nDistance unknown", card().text(R.id.commsBody))
    }

    @Test fun messagesSyncNotifyReadAndSend() {
        linked()
        // The app asks for a sync once linked.
        frame("msg_sync")
        room.message(dev, "Please call in")
        until { CommsStore.thread.messages().any { it.text == "Please call in" && it.unread } }
        val nm = app.getSystemService(NotificationManager::class.java)
        assertNotNull(shadowOf(nm).getNotification(GuardianService.NOTIF_MESSAGE))
        // What the control room wrote while the link was down comes with the next sync.
        room.dropLink(dev)
        until { !Bus.state.connected }
        room.message(dev, "While you were away")
        // Moves the app's clock on so timers waiting on the main looper can run before the sync is
        // awaited.
        later(1_000)
        until { CommsStore.thread.messages().any { it.text == "While you were away" } }
        // At least the two unread messages; the sync may bring more.
        assertTrue(CommsStore.thread.unreadCount() >= 2)    // the main screen's badge count
        val screen = Robolectric.buildActivity(MessagesActivity::class.java).setup()
        pump()
        // Opening the messages screen marks everything read, both here and in the control room.
        frame("msg_read")
        assertEquals(0, CommsStore.thread.unreadCount())
        assertTrue(room.thread(dev).none { it.isNull("readAt") })
        screen.get().findViewById<EditText>(R.id.msgInput).setText("On my way")
        screen.get().findViewById<View>(R.id.msgSend).performClick()
        pump()
        assertEquals("On my way", frame("msg_send").getString("text"))
        // The sent message joins the thread as not from the control room.
        until { CommsStore.thread.messages().any { it.text == "On my way" && !it.fromControlRoom } }
        screen.pause().stop()
    }

    @Test fun askShowsAnswerOrFailure() {
        linked()
        room.askAnswer = "By the main reception"
        val a = Robolectric.buildActivity(IntelActivity::class.java).setup().get()
        val answer = a.findViewById<TextView>(R.id.answerText)
        a.findViewById<EditText>(R.id.questionInput).setText("Where is the defibrillator?")
        a.findViewById<View>(R.id.askButton).performClick()
        // The placeholder appears at once, before any answer arrives.
        assertEquals("Asking…", answer.text.toString())
        until { answer.text.toString() == "By the main reception" }
        assertEquals(listOf("Where is the defibrillator?"), room.questions())
        // With no answer set, the control room fails the ask and the screen shows the failure
        // text.
        room.askAnswer = null
        a.findViewById<View>(R.id.askButton).performClick()
        until { answer.text.toString() == a.getString(R.string.ask_failed) }
    }
}
