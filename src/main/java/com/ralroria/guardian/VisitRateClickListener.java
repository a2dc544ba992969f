/*
 * Click listener for VisitRateActivity buttons: action 0 picks safe, 1 picks unsafe, and 2
 * dismisses the prompt. Each handler gets the activity and the clicked view.
 */
package com.ralroria.guardian;

import android.view.View;

public final class VisitRateClickListener implements View.OnClickListener {
    public final int action;
    public final VisitRateActivity activity;

    public VisitRateClickListener(VisitRateActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                VisitRateActivity.pickSafe(this.activity, view);
                break;
            case 1:
                VisitRateActivity.pickUnsafe(this.activity, view);
                break;
            case 2:
                VisitRateActivity.dismissPromptClick(this.activity, view);
                break;
            // Codes from 3 up all reach sendClick.
            default:
                VisitRateActivity.sendClick(this.activity, view);
                break;
        }
    }
}
