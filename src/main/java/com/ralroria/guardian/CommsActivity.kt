package com.ralroria.guardian

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * The comms card: the most pressing broadcast, roll call, hazard or peer alert from the shared
 * queue in CommsStore, one at a time. Answers go out through the service, which drops the item
 * and moves the queue on; the card closes once nothing is left.
 */
class CommsActivity : AppCompatActivity() {
    private lateinit var root: View
    private lateinit var label: TextView
    private lateinit var title: TextView
    private lateinit var body: TextView
    private lateinit var meta: TextView
    private lateinit var primary: Button
    private lateinit var help: Button
    private lateinit var nav: Button
    private lateinit var more: TextView

    /** One stable instance, so unlisten removes what listen added. */
    private val listener: () -> Unit = { render() }

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(L10n.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Comes up over the lock screen, like the other alerting screens.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        setContentView(R.layout.activity_comms)
        root = findViewById(R.id.commsRoot)
        label = findViewById(R.id.commsLabel)
        title = findViewById(R.id.commsTitle)
        body = findViewById(R.id.commsBody)
        meta = findViewById(R.id.commsMeta)
        primary = findViewById(R.id.commsPrimary)
        help = findViewById(R.id.commsHelp)
        nav = findViewById(R.id.commsNav)
        more = findViewById(R.id.commsMore)
    }

    override fun onStart() { super.onStart(); CommsStore.listen(listener) }
    override fun onStop() { super.onStop(); CommsStore.unlisten(listener) }

    private fun render() {
        // Broadcasts lapse on the server's clock while the card is open.
        CommsStore.queue.dropExpired(CommsStore.serverNow())
        val item = CommsStore.queue.shown ?: run { finish(); return }
        val waiting = CommsStore.queue.waiting
        more.visibility = if (waiting > 0) View.VISIBLE else View.GONE
        more.text = getString(R.string.comms_more, waiting)
        root.setBackgroundColor(getColor(if (item.rank == 0) R.color.red_dark else R.color.bg))
        label.setTextColor(getColor(if (item.rank <= 1) R.color.red_text else R.color.amber))
        help.visibility = View.GONE
        nav.visibility = View.GONE
        primary.isEnabled = true
        help.isEnabled = true
        val from = item.sender.ifEmpty { getString(R.string.control_room_fallback) }
        when (item.kind) {
            CommsItem.Kind.BROADCAST -> {
                label.setText(when (item.priority) {
                    "emergency" -> R.string.bc_emergency
                    "urgent" -> R.string.bc_urgent
                    else -> R.string.bc_normal
                })
                title.text = item.title
                body.text = item.body
                meta.text = getString(R.string.bc_from, from)
                primary.setText(R.string.bc_ack)
                primary.setOnClickListener { reply(item, "ack") }
            }
            CommsItem.Kind.ROLLCALL -> {
                label.setText(R.string.rc_title)
                title.text = item.title.ifEmpty { getString(R.string.rc_question) }
                body.text = item.body
                meta.text = getString(R.string.rc_from, from)
                primary.setText(R.string.rc_safe)
                primary.setOnClickListener { reply(item, "safe") }
                help.setText(R.string.rc_help)
                help.visibility = View.VISIBLE
                help.setOnClickListener { reply(item, "help") }
            }
            CommsItem.Kind.HAZARD -> {
                // A high-risk card asks the reader to confirm they have read it.
                val high = item.rank <= 1
                label.setText(if (high) R.string.hazard_high else R.string.hazard_caution)
                title.text = item.title
                body.text = item.body.ifEmpty { getString(R.string.hazard_no_notes) }
                meta.text = getString(R.string.bc_from, from)
                primary.setText(if (high) R.string.hazard_reviewed else R.string.hazard_ack)
                primary.setOnClickListener { reply(item, "ack") }
            }
            CommsItem.Kind.PEER -> renderPeer(item.peer ?: return)
        }
    }

    private fun renderPeer(p: PeerInfo) {
        val ui = CommsStore.peers.ui(p.alertId)
        label.text = p.typeLabel.ifEmpty {
            getString(when {
                p.isSosLike -> R.string.peer_title_sos
                p.isAssist -> R.string.peer_title_assist
                else -> R.string.peer_title_other
            })
        }
        title.text = getString(R.string.peer_needs, p.who?.ifEmpty { null } ?: getString(R.string.colleague_fallback))
        val near = when (p.proximity) {
            "room" -> getString(R.string.peer_same_room)
            "ward" -> getString(R.string.peer_same_ward)
            "floor" -> getString(R.string.peer_same_floor)
            else -> p.distanceM?.let {
                getString(R.string.peer_dist,
                    if (it < 1000) getString(R.string.dist_m, it) else getString(R.string.dist_km, it / 1000.0))
            } ?: getString(R.string.peer_dist_unknown)
        }
        body.text = listOfNotNull(
            if (p.upgraded) getString(R.string.peer_upgraded) else null,
            p.place, near,
            p.rank?.takeIf { p.of > 0 }?.let { getString(R.string.peer_rank, it, p.of) },
        ).joinToString("\n")
        meta.text = listOfNotNull(
            when (ui.phase) {
                PeerPhase.SENDING -> getString(R.string.peer_sending)
                PeerPhase.COMING -> getString(R.string.peer_sent_coming)
                PeerPhase.CANT -> getString(R.string.peer_sent_cant)
                PeerPhase.CLOSED -> getString(R.string.peer_respond_closed)
                PeerPhase.ENDED -> getString(R.string.peer_ended)
                else -> null
            },
            ui.coming.takeIf { it.isNotEmpty() }?.let { getString(R.string.peer_others_coming, it.joinToString(", ")) },
        ).joinToString("\n")
        if (ui.phase == PeerPhase.ASK || ui.phase == PeerPhase.SENDING) {
            primary.setText(R.string.peer_coming)
            primary.setOnClickListener(CommsClickListener(this, p, 0))
            help.setText(R.string.peer_cant)
            help.setOnClickListener(CommsClickListener(this, p, 1))
            help.visibility = View.VISIBLE
            primary.isEnabled = ui.asking
            help.isEnabled = ui.asking
        } else {
            primary.setText(R.string.peer_close)
            primary.setOnClickListener(CommsClickListener(this, p, 2))
        }
        // Navigating is offered while the peer can still be reached.
        if (p.canNavigate && ui.phase != PeerPhase.ENDED && ui.phase != PeerPhase.CANT) {
            nav.visibility = View.VISIBLE
            nav.setOnClickListener(CommsClickListener(p, this))
        }
    }

    /** Hands the answer to the service, which sends it and moves the queue on. */
    private fun reply(item: CommsItem, reply: String) {
        GuardianService.start(this, GuardianService.intent(this, "com.ralroria.guardian.action.COMMS_REPLY")
            .putExtra("kind", item.kind.name).putExtra("id", item.id).putExtra("reply", reply))
    }

    /** The queued call for this peer alert, if it is still there. */
    private fun peerItem(peer: PeerInfo): CommsItem? =
        CommsStore.queue.all().firstOrNull { it.kind == CommsItem.Kind.PEER && it.peer?.alertId == peer.alertId }

    private fun respond(peer: PeerInfo, status: String) {
        val item = peerItem(peer) ?: return
        // Only one answer may be in flight; the card shows it as sending meanwhile.
        if (!CommsStore.peers.onRespond(peer.alertId)) return
        CommsStore.changed()
        reply(item, status)
    }

    companion object {
        @JvmStatic fun onPeerComing(a: CommsActivity, peer: PeerInfo, v: View) = a.respond(peer, "coming")
        @JvmStatic fun onPeerCant(a: CommsActivity, peer: PeerInfo, v: View) = a.respond(peer, "cant")
        @JvmStatic fun onPeerClose(a: CommsActivity, peer: PeerInfo, v: View) {
            a.peerItem(peer)?.let { a.reply(it, "close") }
        }

        /** Opens a maps app at the peer's last known position (kept current by CommsQueue.movePeer). */
        @JvmStatic fun onOpenMaps(a: CommsActivity, peer: PeerInfo, v: View) {
            val p = a.peerItem(peer)?.peer ?: peer
            if (!p.canNavigate) return
            try {
                a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:${p.lat},${p.lon}?q=${p.lat},${p.lon}")))
            } catch (_: Exception) { }
        }
    }
}
