/*
 * Click listener for MessagesActivity: action 0 routes to onComposeClick and any other value to
 * onInboxClick, each given the stored activity and the clicked view.
 */
package com.ralroria.guardian;

import android.view.View;

public final class MessagesClickListener implements View.OnClickListener {
    public final int action;
    public final MessagesActivity activity;

    public MessagesClickListener(MessagesActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                MessagesActivity.onComposeClick(this.activity, view);
                break;
            default:
                MessagesActivity.onInboxClick(this.activity, view);
                break;
        }
    }
}
