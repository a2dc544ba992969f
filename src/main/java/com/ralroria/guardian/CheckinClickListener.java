/*
 * Click listener for CheckinActivity buttons: action 0 routes the click to onConfirmClick and any
 * other value to onNeedHelpClick, each receiving the stored activity and the clicked view.
 */
package com.ralroria.guardian;

import android.view.View;

public final class CheckinClickListener implements View.OnClickListener {
    public final int action;
    public final CheckinActivity activity;

    public CheckinClickListener(CheckinActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                CheckinActivity.onConfirmClick(this.activity, view);
                break;
            default:
                CheckinActivity.onNeedHelpClick(this.activity, view);
                break;
        }
    }
}
