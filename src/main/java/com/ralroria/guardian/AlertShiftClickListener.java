/*
 * Serves as the click listener for two activities. Action 0 casts the stored activity to
 * AlertActivity and acknowledges, and any other value casts it to ShiftActivity and submits. A
 * mismatched pairing shows up as ClassCastException only on click.
 */
package com.ralroria.guardian;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public final class AlertShiftClickListener implements View.OnClickListener {
    public final int action;
    public final AppCompatActivity activity;

    public AlertShiftClickListener(AppCompatActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                AlertActivity.onAcknowledgeClick((AlertActivity) this.activity, view);
                break;
            default:
                ShiftActivity.onSubmitClick((ShiftActivity) this.activity, view);
                break;
        }
    }
}
