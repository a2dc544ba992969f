/*
 * Routes a click to one of two static handlers chosen by action, with first and second carrying
 * that handler's arguments. Action 0 expects a MainActivity and a RecentAlert, and any other value
 * expects a String and a ShiftActivity.
 */
package com.ralroria.guardian;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final Object first;
    public final Object second;

    public ActionClickListener(Object first, int action, Object second) {
        this.action = action;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                MainActivity.onRecentAlertClick((MainActivity) this.first, (RecentAlert) this.second, view);
                break;
            default:
                ShiftActivity.handleKeyPress((String) this.first, (ShiftActivity) this.second, view);
                break;
        }
    }
}
