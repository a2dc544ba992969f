package com.ralroria.guardian

import java.util.UUID

// Skeleton: the members its callers name; the link is filled in by its own issue.
class ButtonLink {
    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb")

        @JvmStatic fun connect(link: ButtonLink) {}
        @JvmStatic fun close(link: ButtonLink) {}
        @JvmStatic fun onPress(link: ButtonLink) {}
        @JvmStatic fun onRelease(link: ButtonLink) {}
        @JvmStatic fun onLongPress(link: ButtonLink) {}
    }
}
