/*
 * Click listener bound to one peer in CommsActivity. Action picks whether the click goes to
 * onPeerComing, onPeerCant, onPeerClose or onOpenMaps, and the activity and peer are passed
 * through to that handler.
 */
package com.ralroria.guardian;

import android.view.View;

public final class CommsClickListener implements View.OnClickListener {
    public final int action;
    public final CommsActivity activity;
    public final PeerInfo peer;

    public CommsClickListener(CommsActivity activity, PeerInfo peer, int action) {
        this.action = action;
        this.activity = activity;
        this.peer = peer;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                CommsActivity.onPeerComing(this.activity, this.peer, view);
                break;
            case 1:
                CommsActivity.onPeerCant(this.activity, this.peer, view);
                break;
            case 2:
                CommsActivity.onPeerClose(this.activity, this.peer, view);
                break;
            default:
                CommsActivity.onOpenMaps(this.activity, this.peer, view);
                break;
        }
    }

    /**
     * Shorthand for the maps action: code 3 has no case of its own and falls to the default
     * branch, which calls onOpenMaps.
     */
    public CommsClickListener(PeerInfo peer, CommsActivity activity) {
        this.action = 3;
        this.peer = peer;
        this.activity = activity;
    }
}
