package com.ralroria.guardian

import okhttp3.WebSocket
import org.json.JSONObject

// Skeleton: the members its callers name; the link is filled in by its own issue.
class WsLink {
    companion object {
        @JvmStatic fun enqueueOutbox(link: WsLink, frame: JSONObject) {}
        @JvmStatic fun resumeConnect(link: WsLink) {}
        @JvmStatic fun openAndFlush(link: WsLink, ws: WebSocket) {}
    }
}
