// Stand-in for the control-room server the app links to (its own server cannot be had): one
// port on 127.0.0.1 serves the device WebSocket (hello, alerts, acks, resolves, check-ins,
// visits, shifts), the device HTTP API (/api/enroll, /api/device/..., /api/visit-place) and a
// loopback operator interface (/operator/..., the same as the Kotlin methods below) that does
// what a control-room operator does. It keeps real state; nothing is canned. Test code only.
package controlroom

import java.net.InetAddress
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class ControlRoom(val enrollKey: String = "enroll-key") {
    class Device(val id: String, var token: String, var name: String) {
        @Volatile var ws: WebSocket? = null
        var shared = false
        var wearer: Staff? = null
        var welfare: JSONObject? = null        // the last welfare frame
        var visit: Visit? = null
        var refuseVisits: String? = null       // reason while check-ins are refused
    }

    class Alert(val id: Long, val deviceId: String, var type: String, val createdAt: Long) {
        val cids = mutableListOf<String>()
        var frame = JSONObject()
        var status = "open"                    // open | acked | cancelled | resolved
        var upgraded = false
        var resolvedAt: Long? = null
        val debriefs = mutableListOf<String>() // text, or "audio:<bytes>"
        var skipped = false
        var prealert: ByteArray? = null
        val canDebrief get() = status == "resolved" && !skipped
    }

    class Staff(val staffId: String, val name: String, val pin: String, val nfcUid: String?)

    class Visit(val id: Long, val place: String, val startedAt: Long, val timerSeconds: Int) {
        var welfareEndsAt: Long? = null
        fun json(): JSONObject = JSONObject().put("id", id).put("place", place).put("startedAt", startedAt)
            .put("timerSeconds", timerSeconds).put("welfareEndsAt", welfareEndsAt ?: JSONObject.NULL)
    }

    private val server = MockWebServer()
    private val devices = LinkedHashMap<String, Device>()
    private val alerts = LinkedHashMap<Long, Alert>()
    private val byCid = HashMap<String, Alert>()
    private val staff = HashMap<String, Staff>()
    private val places = mutableListOf<Triple<String, Double, Double>>()
    private val ruoks = LinkedHashMap<Long, Pair<String, Boolean>>()         // id -> device, answered
    private val prompts = LinkedHashMap<String, Pair<String, String?>>()     // id_str -> device, rating
    private val frames = mutableListOf<JSONObject>()
    private val taken = mutableSetOf<Int>()

    /** Number sent to devices for their SMS fallback. */
    @Volatile var smsNumber = ""
    /** The site's trigger settings sent with hello_ok (powerPress, shake, hotword, hotwordPhrase); none when null. */
    @Volatile var triggers: JSONObject? = null
    /** When set, a hello from a device that never enrolled is refused. */
    @Volatile var requireEnrolment = false

    val url: String get() = "ws://127.0.0.1:${server.port}"

    fun start(): ControlRoom {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun shutdown() {
        synchronized(this) { devices.values.forEach { it.ws?.close(1001, null) } }
        server.shutdown()
    }

    // ------------------------------------------------------------- what tests read

    @Synchronized fun received(): List<JSONObject> = frames.toList()

    /** The first frame of type [t] not yet handed out by this method, waiting up to [timeoutMs]. */
    fun awaitFrame(t: String, timeoutMs: Long = 5000): JSONObject {
        val until = System.currentTimeMillis() + timeoutMs
        synchronized(this) {
            while (true) {
                val i = frames.indices.firstOrNull { it !in taken && frames[it].optString("t") == t }
                if (i != null) { taken.add(i); return frames[i] }
                val left = until - System.currentTimeMillis()
                if (left <= 0) throw AssertionError("no '$t' frame within $timeoutMs ms; got ${frames.map { it.optString("t") }}")
                (this as Object).wait(left)
            }
        }
    }

    @Synchronized fun device(id: String): Device? = devices[id]
    @Synchronized fun alert(id: Long): Alert? = alerts[id]
    @Synchronized fun alerts(): List<Alert> = alerts.values.toList()
    @Synchronized fun linked(deviceId: String): Boolean = devices[deviceId]?.ws != null

    // ------------------------------------------------------------ operator actions

    fun send(deviceId: String, msg: JSONObject) {
        val ws = synchronized(this) { devices[deviceId]?.ws } ?: throw IllegalStateException("$deviceId not linked")
        ws.send(msg.toString())
    }

    /** Closes a device's link, as a server restart would. */
    fun dropLink(deviceId: String) {
        synchronized(this) { devices[deviceId]?.ws }?.close(1012, "restart")
    }

    fun ack(alertId: Long, by: String = "Control room") {
        val a = synchronized(this) { alerts.getValue(alertId).also { if (it.status == "open") it.status = "acked" } }
        send(a.deviceId, JSONObject().put("t", "ack").put("alertId", a.id).put("cid", a.cids.last()).put("by", by))
    }

    fun resolve(alertId: Long) {
        val a = synchronized(this) {
            alerts.getValue(alertId).also { it.status = "resolved"; it.resolvedAt = System.currentTimeMillis() }
        }
        send(a.deviceId, JSONObject().put("t", "resolve").put("alertId", a.id).put("cid", a.cids.last())
            .put("type", a.type).put("canDebrief", a.canDebrief))
    }

    /** "Are you OK?" from [by]; returns its id. */
    fun ruok(deviceId: String, by: String, grace: Int = 120): Long {
        val id = synchronized(this) { nextId++.also { ruoks[it] = deviceId to false } }
        send(deviceId, JSONObject().put("t", "ruok").put("id", id).put("by", by).put("grace", grace))
        return id
    }

    @Synchronized fun ruokAnswered(id: Long): Boolean = ruoks[id]?.second == true

    /** Refuse the device's site check-ins with [reason] from now on; null allows them again. */
    @Synchronized fun refuseVisits(deviceId: String, reason: String?) { devices.getValue(deviceId).refuseVisits = reason }

    /** Sends the device its current visit (or none). */
    fun visitSnapshot(deviceId: String) {
        val v = synchronized(this) { devices.getValue(deviceId).visit }
        send(deviceId, JSONObject().put("t", "visit_state").put("visit", v?.json() ?: JSONObject.NULL))
    }

    /** Asks whether the device has left the site of its visit. */
    fun askLeftSite(deviceId: String) {
        val v = synchronized(this) { devices.getValue(deviceId).visit } ?: throw IllegalStateException("no visit")
        send(deviceId, JSONObject().put("t", "visit_left_q").put("place", v.place).put("visitId", v.id))
    }

    /** Asks the device to rate a visited place; returns the prompt id. */
    fun ratePrompt(deviceId: String, zone: String, address: String = "", zoneId: Long? = null): String {
        val id = "rp-" + UUID.randomUUID().toString().take(8)
        synchronized(this) { prompts[id] = deviceId to null }
        send(deviceId, JSONObject().put("t", "visit_rate").put("id_str", id).put("zone", zone)
            .put("address", address).put("zoneId", zoneId ?: JSONObject.NULL))
        return id
    }

    @Synchronized fun rating(promptId: String): String? = prompts[promptId]?.second

    @Synchronized fun setShared(deviceId: String, shared: Boolean) { devices.getValue(deviceId).shared = shared }

    @Synchronized fun addStaff(staffId: String, name: String, pin: String, nfcUid: String? = null) {
        staff[staffId] = Staff(staffId, name, pin, nfcUid)
    }

    /** Ends the shift on the device (reason auto, control_room, moved, wearer_removed...). */
    fun endShift(deviceId: String, reason: String = "control_room") {
        synchronized(this) { devices.getValue(deviceId).wearer = null }
        send(deviceId, JSONObject().put("t", "shift_ended").put("reason", reason))
    }

    @Synchronized fun addPlace(name: String, lat: Double, lon: Double) { places.add(Triple(name, lat, lon)) }

    // ------------------------------------------ comms: broadcasts, roll calls, hazards, peers, messages, ask

    class PeerAlert(val id: Long, val to: MutableSet<String> = mutableSetOf()) {
        var ended = false
        val coming = LinkedHashMap<String, String>()   // device or colleague -> name
    }

    /** Answers devices gave: "broadcast:7" -> "ack", "rollcall:8" -> "help", "hazard:42" -> "ack". */
    private val replies = HashMap<String, String>()
    private val threads = HashMap<String, MutableList<JSONObject>>()
    private val peerAlerts = HashMap<Long, PeerAlert>()
    private val questions = mutableListOf<String>()
    /** What the ask endpoint answers; null makes it fail. */
    @Volatile var askAnswer: String? = null

    @Synchronized fun reply(kind: String, id: Long): String? = replies["$kind:$id"]
    @Synchronized fun thread(deviceId: String): MutableList<JSONObject> = threads.getOrPut(deviceId) { mutableListOf() }
    @Synchronized fun questions(): List<String> = questions.toList()

    private fun chat(id: Long, dir: String, sender: String, text: String) = JSONObject().put("id", id)
        .put("ts", System.currentTimeMillis()).put("dir", dir).put("sender", sender).put("text", text).put("readAt", JSONObject.NULL)

    /** Broadcast to a device, lapsing [ttlMs] after now on this server's clock (0: never); returns its id. */
    fun broadcast(deviceId: String, priority: String, title: String, body: String = "", ttlMs: Long = 0,
                  sender: String = "Control room"): Long {
        val id = synchronized(this) { nextId++ }
        val now = System.currentTimeMillis()
        send(deviceId, JSONObject().put("t", "broadcast").put("id", id).put("priority", priority).put("title", title)
            .put("body", body).put("sender", sender).put("sentAt", now).put("expiresAt", if (ttlMs != 0L) now + ttlMs else 0))
        return id
    }

    fun rollcall(deviceId: String, title: String = "", sender: String = "Control room", timeoutSeconds: Int = 300): Long {
        val id = synchronized(this) { nextId++ }
        send(deviceId, JSONObject().put("t", "rollcall").put("id", id).put("title", title).put("sender", sender)
            .put("sentAt", System.currentTimeMillis()).put("timeoutSeconds", timeoutSeconds))
        return id
    }

    /** A hazard card under its external [id] (caution, high, urgent, emergency). */
    fun hazard(deviceId: String, id: Long, priority: String, title: String, body: String = "") =
        send(deviceId, JSONObject().put("t", "hazard").put("id", id).put("priority", priority).put("title", title)
            .put("body", body).put("sender", "Control room").put("sentAt", System.currentTimeMillis()))

    /** Tells a device about a colleague's alert: [peer] holds PeerInfo's fields, [peerId] names the colleague. */
    fun peerAlert(deviceId: String, alertId: Long, peerId: Long, peer: JSONObject) {
        synchronized(this) { peerAlerts.getOrPut(alertId) { PeerAlert(alertId) }.to.add(deviceId) }
        send(deviceId, JSONObject(peer.toString()).put("t", "peer_alert").put("alertId", alertId).put("peerId", peerId))
    }

    fun peerMoved(deviceId: String, peerId: Long, lat: Double, lon: Double) =
        send(deviceId, JSONObject().put("t", "peer_move").put("peerId", peerId).put("lat", lat).put("lon", lon))

    /** Another colleague answers that they are coming. */
    fun colleagueComing(alertId: Long, name: String) {
        synchronized(this) { peerAlerts.getValue(alertId).coming[name] = name }
        peerStatus(alertId)
    }

    fun peerEnded(alertId: Long) {
        val to = synchronized(this) { peerAlerts.getValue(alertId).also { it.ended = true }.to.toList() }
        to.forEach { send(it, JSONObject().put("t", "peer_end").put("alertId", alertId)) }
    }

    /** Each device told of the alert hears who else is coming. */
    private fun peerStatus(alertId: Long) {
        val pa = synchronized(this) { peerAlerts.getValue(alertId) }
        pa.to.forEach { dev ->
            val others = synchronized(this) { pa.coming.filterKeys { it != dev }.values.toList() }
            send(dev, JSONObject().put("t", "peer_status").put("alertId", alertId).put("coming", JSONArray(others)))
        }
    }

    private fun peerRespond(d: Device, m: JSONObject): JSONObject {
        val pa = peerAlerts[m.optLong("alertId")]
        val ok = pa != null && !pa.ended
        val status = m.optString("status")
        if (ok && status == "coming") { pa!!.coming[d.id] = d.name; peerStatus(pa.id) }
        return JSONObject().put("t", "peer_respond_result").put("alertId", m.optLong("alertId")).put("ok", ok).put("status", status)
    }

    /** A control-room message into the device's thread, delivered now when linked; returns its id. */
    fun message(deviceId: String, text: String, sender: String = "Control room"): Long {
        val msg = synchronized(this) { chat(nextId++, "out", sender, text).also { thread(deviceId).add(it) } }
        if (linked(deviceId)) send(deviceId, JSONObject(msg.toString()).put("t", "msg"))
        return msg.optLong("id")
    }

    // ------------------------------------------------- calls and the camera stream
    // Media itself goes peer to peer: the room only relays the signalling (call_rtc, stream_rtc),
    // which tests read through received()/awaitFrame().

    class Call(val id: String, val deviceId: String, val fromDevice: Boolean) {
        var state = "ringing"                  // ringing | answered | ended
        var why = ""
    }

    private val calls = LinkedHashMap<String, Call>()
    /** Per device: "asked" after askStream, "stopped", or "ended:<why>" from the device. */
    private val streams = HashMap<String, String>()

    @Synchronized fun call(id: String): Call? = calls[id]
    @Synchronized fun calls(): List<Call> = calls.values.toList()
    @Synchronized fun stream(deviceId: String): String? = streams[deviceId]

    /** An operator rings the device; returns the call id. */
    fun ring(deviceId: String, by: String = "Control room", notice: Boolean = true): String {
        val id = "call-" + UUID.randomUUID().toString().take(8)
        synchronized(this) { calls[id] = Call(id, deviceId, false) }
        send(deviceId, JSONObject().put("t", "call_ring").put("callId", id).put("by", by).put("notice", notice))
        return id
    }

    /** An operator answers the call the device placed. */
    fun answerCall(callId: String, by: String = "Control room") {
        val c = synchronized(this) { calls.getValue(callId).also { it.state = "answered" } }
        send(c.deviceId, JSONObject().put("t", "call_answer").put("callId", callId).put("by", by).put("notice", true))
    }

    /** The operator's end of a call (hangup, missed, no_answer...), with an optional text to show. */
    fun hangUp(callId: String, why: String = "hangup", text: String = "") {
        val c = synchronized(this) { calls.getValue(callId).also { it.state = "ended"; it.why = why } }
        send(c.deviceId, JSONObject().put("t", "call_end").put("callId", callId).put("why", why).put("text", text))
    }

    fun askStream(deviceId: String) {
        synchronized(this) { streams[deviceId] = "asked" }
        send(deviceId, JSONObject().put("t", "stream_start"))
    }

    fun stopStream(deviceId: String) {
        synchronized(this) { streams[deviceId] = "stopped" }
        send(deviceId, JSONObject().put("t", "stream_stop"))
    }

    /** The operator's talkback (speaking to the device over the stream) is on or off. */
    fun talkback(deviceId: String, on: Boolean) = send(deviceId, JSONObject().put("t", "talkback").put("on", on))

    /** A device's call or stream frame, under the lock. */
    private fun callFrame(d: Device, m: JSONObject): JSONObject? {
        val id = m.optString("callId")
        when (m.optString("t")) {
            "call_ring" -> calls[id] = Call(id, d.id, true)
            "call_answer" -> calls[id]?.state = "answered"
            "call_end" -> calls[id]?.let { it.state = "ended"; it.why = m.optString("why") }
            "stream_end" -> streams[d.id] = "ended:" + m.optString("why")
        }
        return null
    }

    // ------------------------------------------------------------ positioning (RTLS)

    /** Whether this site has a positioning system at all. */
    @Volatile var rtlsConfigured = true
    private val tagsHeard = HashMap<String, Pair<String, Long>>()   // tag id -> zone, when heard
    private val deviceTags = HashMap<String, String>()              // device id -> its tag id

    /** The positioning system hears tag [tagId] in [zone] now. */
    @Synchronized fun tagHeard(tagId: String, zone: String) { tagsHeard[tagId.lowercase()] = zone to System.currentTimeMillis() }

    /** Sends the device how the positioning system hears its tag (the one it tested, or [tagId]). */
    fun rtlsHealth(deviceId: String, tagId: String? = null) {
        val msg = synchronized(this) {
            val heard = (tagId ?: deviceTags[deviceId])?.let { tagsHeard[it.lowercase()] }
            val age = heard?.let { System.currentTimeMillis() - it.second }
            JSONObject().put("t", "rtls_health")
                .put("health", when { !rtlsConfigured -> "error"; age == null -> "never"; age <= rtlsFreshMs -> "covered"; else -> "stale" })
                .put("zone", heard?.first ?: JSONObject.NULL).put("heardAgeMs", age ?: JSONObject.NULL)
        }
        send(deviceId, msg)
    }

    private fun rtlsSelftest(d: Device, m: JSONObject): JSONObject {
        val tag = m.optString("tagId").lowercase()
        if (tag.isNotEmpty()) deviceTags[d.id] = tag
        val heard = tagsHeard[tag]?.takeIf { System.currentTimeMillis() - it.second <= rtlsFreshMs }
        val reason = when { tag.isEmpty() -> "no_tag"; !rtlsConfigured -> "unconfigured"; heard == null -> "not_heard"; else -> null }
        return JSONObject().put("t", "rtls_selftest_result").put("ok", reason == null)
            .put("zone", heard?.first ?: JSONObject.NULL).put("reason", reason ?: JSONObject.NULL)
    }

    private val rtlsFreshMs = 30_000L

    // ------------------------------------------------------------------ the link

    private inner class Link : WebSocketListener() {
        var device: Device? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = try { JSONObject(text) } catch (_: Exception) { return }
            synchronized(this@ControlRoom) { frames.add(m); (this@ControlRoom as Object).notifyAll() }
            if (m.optString("t") == "hello") hello(webSocket, m)
            else device?.let { frame(it, m) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(ws: WebSocket) = synchronized(this@ControlRoom) { if (device?.ws === ws) device?.ws = null }

        private fun hello(ws: WebSocket, m: JSONObject) {
            val id = m.optString("deviceId")
            val token = m.optString("token")
            val d = synchronized(this@ControlRoom) {
                val known = devices[id]
                when {
                    id.isEmpty() -> null
                    known != null -> known.takeIf { it.token == token }
                    requireEnrolment -> null
                    else -> Device(id, token, m.optString("name")).also { devices[id] = it }
                }?.also { it.ws = ws; device = it }
            }
            if (d == null) {
                ws.send(JSONObject().put("t", "hello_err").put("error", "unknown device or bad token").toString())
                ws.close(4001, "unauthorised")
                return
            }
            val ok = synchronized(this@ControlRoom) {
                JSONObject().put("t", "hello_ok").put("serverTime", System.currentTimeMillis())
                    .put("smsNumber", smsNumber).put("sharedDevices", d.shared).putOpt("triggers", triggers)
                    .put("wearer", d.wearer?.let { JSONObject().put("staffId", it.staffId).put("name", it.name) } ?: JSONObject.NULL)
            }
            ws.send(ok.toString())
            if (d.visit != null) visitSnapshot(d.id)
        }
    }

    /** A frame from a linked device. */
    private fun frame(d: Device, m: JSONObject) {
        val reply: JSONObject? = synchronized(this) {
            when (m.optString("t")) {
                "alert" -> alertFrame(d, m)
                "alert_cancel" -> {
                    val a = m.optString("cid").ifEmpty { null }?.let { byCid[it] }
                        ?: alerts.values.lastOrNull { it.deviceId == d.id && it.status in setOf("open", "acked") }
                    if (a != null && a.status != "resolved") a.status = "cancelled"
                    null
                }
                "welfare" -> { d.welfare = m; null }
                "ruok_ok" -> { val id = m.optLong("id"); ruoks[id]?.let { ruoks[id] = it.first to true }; null }
                "visit" -> visitFrame(d, m)
                "visit_rating" -> {
                    val id = m.optString("id_str")
                    val p = prompts[id]
                    val status = m.optString("status")
                    val result = when {
                        p == null || p.first != d.id || p.second != null -> "expired"
                        status == "safe" -> "saved"
                        m.optString("text").isEmpty() -> "saved_unsafe"
                        else -> "saved_raised"
                    }
                    if (result != "expired") prompts[id] = d.id to status
                    JSONObject().put("t", "visit_rating_ok").put("id_str", id).put("result", result)
                }
                "shift_start" -> shiftFrame(d, m)
                "shift_end" -> { d.wearer = null; JSONObject().put("t", "shift_ended").put("reason", "handset") }
                "broadcast_ack", "hazard_ack" -> { replies[m.optString("t").removeSuffix("_ack") + ":" + m.optLong("id")] = "ack"; null }
                "rollcall_reply" -> { replies["rollcall:" + m.optLong("id")] = m.optString("status"); null }
                "peer_respond" -> peerRespond(d, m)
                "msg_send" -> chat(nextId++, "in", d.name, m.optString("text")).also { thread(d.id).add(it) }
                    .let { JSONObject(it.toString()).put("t", "msg") }
                "msg_sync" -> JSONObject().put("t", "msg_sync").put("messages", JSONArray(thread(d.id).map { JSONObject(it.toString()) }))
                "msg_read" -> { val now = System.currentTimeMillis(); thread(d.id).filter { it.optString("dir") == "out" && it.isNull("readAt") }.forEach { it.put("readAt", now) }; null }
                "call_ring", "call_answer", "call_end", "stream_end" -> callFrame(d, m)
                "rtls_selftest" -> rtlsSelftest(d, m)
                else -> null
            }
        }
        reply?.let { d.ws?.send(it.toString()) }
    }

    private fun alertFrame(d: Device, m: JSONObject): JSONObject {
        val cid = m.optString("cid")
        val a = byCid[cid] ?: (m.optString("upgradeOf").ifEmpty { null }?.let { byCid[it] }?.also {
            it.type = m.optString("type"); it.upgraded = true
        } ?: Alert(nextId++, d.id, m.optString("type"), System.currentTimeMillis()).also { alerts[it.id] = it })
        if (cid !in a.cids) { a.cids.add(cid); a.frame = m }
        byCid[cid] = a
        return JSONObject().put("t", "alert_ok").put("cid", cid).put("alertId", a.id)
    }

    private fun visitFrame(d: Device, m: JSONObject): JSONObject {
        val now = System.currentTimeMillis()
        val v = d.visit
        when (m.optString("action")) {
            "in" -> {
                val refusal = d.refuseVisits ?: if (v != null) "already checked in at ${v.place}" else null
                if (refusal != null) return JSONObject().put("t", "visit_refused").put("reason", refusal)
                val secs = m.optInt("timerSeconds")
                d.visit = Visit(nextId++, m.optString("place"), now, secs).also {
                    if (secs > 0) it.welfareEndsAt = now + secs * 1000L
                }
            }
            "out" -> d.visit = null
            "still_here" -> v?.let { if (it.timerSeconds > 0) it.welfareEndsAt = now + it.timerSeconds * 1000L }
        }
        return JSONObject().put("t", "visit_state").put("visitId", v?.id ?: d.visit?.id ?: JSONObject.NULL)
            .put("visit", d.visit?.json() ?: JSONObject.NULL)
    }

    private fun shiftFrame(d: Device, m: JSONObject): JSONObject {
        if (!d.shared) return JSONObject().put("t", "shift_denied").put("reason", "disabled")
        val uid = m.optString("nfcUid")
        val s = if (uid.isNotEmpty()) staff.values.firstOrNull { it.nfcUid == uid }
                else staff[m.optString("staffId")]?.takeIf { it.pin == m.optString("pin") }
        s ?: return JSONObject().put("t", "shift_denied").put("reason", "bad")
        // The wearer moves off any other device.
        devices.values.filter { it !== d && it.wearer === s }.forEach { it.wearer = null }
        d.wearer = s
        return JSONObject().put("t", "shift_ok").put("wearer", JSONObject().put("staffId", s.staffId).put("name", s.name))
    }

    // ------------------------------------------------------------------ HTTP

    private fun route(r: RecordedRequest): MockResponse {
        if (r.getHeader("Upgrade").equals("websocket", ignoreCase = true)) return MockResponse().withWebSocketUpgrade(Link())
        val url = r.requestUrl ?: return json(400, JSONObject().put("error", "bad request"))
        val path = url.encodedPath
        val q = { k: String -> url.queryParameter(k) }
        return try {
            when {
                path == "/api/enroll" && r.method == "POST" -> enroll(JSONObject(r.body.readUtf8()))
                path.startsWith("/api/device/") -> deviceApi(r, path.removePrefix("/api/device/"), q("deviceId").orEmpty())
                path == "/api/visit-place" -> visitPlace(r, q("lat")?.toDouble(), q("lon")?.toDouble())
                path.startsWith("/operator/") -> operator(path.removePrefix("/operator/"), q, r)
                else -> json(404, JSONObject().put("error", "not found"))
            }
        } catch (e: NoSuchElementException) {
            json(404, JSONObject().put("error", e.message ?: "not found"))
        } catch (e: Exception) {
            json(400, JSONObject().put("error", e.toString()))
        }
    }

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString())

    @Synchronized private fun enroll(b: JSONObject): MockResponse {
        if (b.optString("enrollKey") != enrollKey) return json(403, JSONObject().put("error", "bad enroll key"))
        val id = b.optString("deviceId").ifEmpty { return json(400, JSONObject().put("error", "no deviceId")) }
        val token = UUID.randomUUID().toString()
        devices.getOrPut(id) { Device(id, token, "") }.apply { this.token = token; name = b.optString("name") }
        return json(200, JSONObject().put("token", token).put("deviceId", id))
    }

    private fun deviceApi(r: RecordedRequest, rest: String, deviceId: String): MockResponse = synchronized(this) {
        val d = devices[deviceId]
        if (d == null || d.token != r.getHeader("x-device-token")) return json(401, JSONObject().put("error", "unauthorised"))
        if (rest == "ask") {
            questions.add(JSONObject(r.body.readUtf8()).optString("question"))
            return askAnswer?.let { json(200, JSONObject().put("answer", it)) } ?: json(503, JSONObject().put("error", "no answer"))
        }
        if (rest == "recent-alerts") {
            val arr = JSONArray()
            alerts.values.filter { it.deviceId == d.id }.reversed().forEach {
                arr.put(JSONObject().put("id", it.id).put("type", it.type).put("status", it.status)
                    .put("created_at", it.createdAt).put("resolved_at", it.resolvedAt ?: JSONObject.NULL)
                    .put("debriefs", it.debriefs.size).put("skipped", it.skipped).put("canDebrief", it.canDebrief))
            }
            return json(200, JSONObject().put("alerts", arr))
        }
        val m = Regex("""alerts/(\d+)/(debrief|debrief-skip|prealert)""").matchEntire(rest)
            ?: return json(404, JSONObject().put("error", "not found"))
        val a = alerts[m.groupValues[1].toLong()]?.takeIf { it.deviceId == d.id }
            ?: return json(404, JSONObject().put("error", "no such alert"))
        when (m.groupValues[2]) {
            "debrief" -> {
                if (a.status != "resolved") return json(409, JSONObject().put("error", "alert not resolved"))
                a.debriefs.add(if (r.getHeader("Content-Type").orEmpty().startsWith("application/json"))
                    JSONObject(r.body.readUtf8()).optString("text") else "audio:${r.bodySize}")
            }
            "debrief-skip" -> a.skipped = true
            "prealert" -> a.prealert = r.body.readByteArray()
        }
        json(200, JSONObject().put("ok", true))
    }

    @Synchronized private fun visitPlace(r: RecordedRequest, lat: Double?, lon: Double?): MockResponse {
        if (devices.values.none { it.token == r.getHeader("x-device-token") }) return json(401, JSONObject().put("error", "unauthorised"))
        if (lat == null || lon == null) return json(400, JSONObject().put("error", "lat and lon needed"))
        // Nearest known place within about 300 m (flat-earth distance is plenty at this range).
        val near = places.map { it to Math.hypot((it.second - lat) * 111_320, (it.third - lon) * 111_320 * Math.cos(Math.toRadians(lat))) }
            .filter { it.second <= 300 }.minByOrNull { it.second }?.first?.first
        return json(200, JSONObject().put("place", near ?: JSONObject.NULL))
    }

    /** The loopback operator interface: /operator/<what>?device=..&alert=.. */
    private fun operator(what: String, q: (String) -> String?, r: RecordedRequest): MockResponse {
        val dev = { q("device") ?: throw NoSuchElementException("device needed") }
        val alert = { q("alert")?.toLong() ?: throw NoSuchElementException("alert needed") }
        val out = JSONObject().put("ok", true)
        when (what) {
            "state" -> return json(200, state())
            "ack" -> ack(alert(), q("by") ?: "Control room")
            "resolve" -> resolve(alert())
            "ruok" -> out.put("id", ruok(dev(), q("by") ?: "Control room", q("grace")?.toInt() ?: 120))
            "visit-snapshot" -> visitSnapshot(dev())
            "visit-refuse" -> refuseVisits(dev(), q("reason"))
            "left-site" -> askLeftSite(dev())
            "rate" -> out.put("id_str", ratePrompt(dev(), q("zone").orEmpty(), q("address").orEmpty(), q("zoneId")?.toLong()))
            "shared" -> setShared(dev(), q("on") != "false")
            "staff" -> addStaff(q("staffId")!!, q("name").orEmpty(), q("pin").orEmpty(), q("nfcUid"))
            "shift-end" -> endShift(dev(), q("reason") ?: "control_room")
            "place" -> addPlace(q("name")!!, q("lat")!!.toDouble(), q("lon")!!.toDouble())
            "sms-number" -> smsNumber = q("number").orEmpty()
            "triggers" -> triggers = JSONObject(r.body.readUtf8())
            "send" -> send(dev(), JSONObject(r.body.readUtf8()))
            "broadcast" -> out.put("id", broadcast(dev(), q("priority") ?: "normal", q("title").orEmpty(), q("body").orEmpty(), q("ttlMs")?.toLong() ?: 0))
            "rollcall" -> out.put("id", rollcall(dev(), q("title").orEmpty()))
            "hazard" -> hazard(dev(), q("id")!!.toLong(), q("priority") ?: "caution", q("title").orEmpty(), q("body").orEmpty())
            "peer-alert" -> peerAlert(dev(), alert(), q("peer")!!.toLong(), JSONObject(r.body.readUtf8()))
            "peer-move" -> peerMoved(dev(), q("peer")!!.toLong(), q("lat")!!.toDouble(), q("lon")!!.toDouble())
            "peer-coming" -> colleagueComing(alert(), q("name").orEmpty())
            "peer-end" -> peerEnded(alert())
            "message" -> out.put("id", message(dev(), q("text").orEmpty()))
            "ask-answer" -> askAnswer = q("text")
            "ring" -> out.put("callId", ring(dev(), q("by") ?: "Control room", q("notice") != "false"))
            "call-answer" -> answerCall(q("call")!!, q("by") ?: "Control room")
            "call-end" -> hangUp(q("call")!!, q("why") ?: "hangup", q("text").orEmpty())
            "stream" -> askStream(dev())
            "stream-stop" -> stopStream(dev())
            "talkback" -> talkback(dev(), q("on") != "false")
            "tag-heard" -> tagHeard(q("tag")!!, q("zone").orEmpty())
            "rtls-health" -> rtlsHealth(dev(), q("tag"))
            else -> return json(404, JSONObject().put("error", "unknown operator action"))
        }
        return json(200, out)
    }

    @Synchronized private fun state(): JSONObject = JSONObject()
        .put("devices", JSONArray().apply {
            devices.values.forEach { d ->
                put(JSONObject().put("id", d.id).put("name", d.name).put("linked", d.ws != null).put("shared", d.shared)
                    .put("wearer", d.wearer?.staffId ?: JSONObject.NULL).put("welfare", d.welfare ?: JSONObject.NULL)
                    .put("visit", d.visit?.json() ?: JSONObject.NULL))
            }
        })
        .put("alerts", JSONArray().apply {
            alerts.values.forEach { a ->
                put(JSONObject().put("id", a.id).put("device", a.deviceId).put("type", a.type).put("status", a.status)
                    .put("upgraded", a.upgraded).put("debriefs", JSONArray(a.debriefs)).put("skipped", a.skipped)
                    .put("prealertBytes", a.prealert?.size ?: 0))
            }
        })

    companion object {
        /** Ids run on across restarts of the stand-in, as a server's database sequence does. */
        private var nextId = 1L
    }
}

/** Runs the stand-in by itself until stopped, printing where it listens. */
fun main() {
    val room = ControlRoom().start()
    println("control room: ${room.url}  operator: ${room.url.replace("ws://", "http://")}/operator/state  enroll key: ${room.enrollKey}")
    Thread.currentThread().join()
}
