package com.ralroria.guardian

import org.json.JSONObject

/**
 * One piece of comms attention: an alert needing response, or a call.
 */
data class CommsItem(
    val kind: Kind,
    /** Broadcast id, rollcall id, hazard external id, or the *peer* user id for a call. */
    val id: Long,
    val priority: String = "normal",
    val title: String = "",
    val body: String = "",
    val sender: String = "",
    val sentAt: Long = 0L,
    val expiresAt: Long = 0L,
    val timeoutSeconds: Int = 0,
    /** Who is calling, for a PEER item. */
    val peer: PeerInfo? = null,
) {
    enum class Kind { BROADCAST, ROLLCALL, HAZARD, PEER }

    /** Worst first: lower rank means more pressing. */
    val rank: Int
        get() = when {
            // A call ranks the same as an urgent hazard would. Its order tie-break then puts it
            // ahead of a rollcall at that rank.
            kind == Kind.PEER -> 1
            kind == Kind.HAZARD -> HazardRisk.rank(priority)
            kind == Kind.ROLLCALL -> 1
            priority == "emergency" -> 0
            priority == "urgent" -> 2
            else -> 3
        }

    /** Rank first; within the same rank a call comes before any other kind. */
    val order: Int get() = rank * 2 + if (kind == Kind.PEER) 0 else 1

    /** Broadcasts carry their own expiry; what has lapsed has nothing to say. */
    fun expired(serverNow: Long): Boolean =
        kind == Kind.BROADCAST && expiresAt > 0 && expiresAt < serverNow

    fun sameAs(kind: Kind, id: Long) = this.kind == kind && this.id == id

    companion object {
        /** A broadcast, rollcall or hazard frame; times are on the server's clock. */
        fun fromJson(kind: Kind, o: JSONObject) = CommsItem(
            kind = kind,
            id = o.optLong("id"),
            priority = o.optString("priority", "normal"),
            title = o.optString("title"),
            body = o.optString("body"),
            sender = o.optString("sender"),
            sentAt = o.optLong("sentAt"),
            expiresAt = o.optLong("expiresAt"),
            timeoutSeconds = o.optInt("timeoutSeconds"),
        )
    }
}
