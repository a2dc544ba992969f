package com.ralroria.guardian

import android.view.View
import androidx.appcompat.app.AppCompatActivity

// Skeleton: the members its callers name; the screen is filled in by its own issue.
class CommsActivity : AppCompatActivity() {
    companion object {
        @JvmStatic fun onPeerComing(a: CommsActivity, peer: PeerInfo, v: View) {}
        @JvmStatic fun onPeerCant(a: CommsActivity, peer: PeerInfo, v: View) {}
        @JvmStatic fun onPeerClose(a: CommsActivity, peer: PeerInfo, v: View) {}
        @JvmStatic fun onOpenMaps(a: CommsActivity, peer: PeerInfo, v: View) {}
    }
}
