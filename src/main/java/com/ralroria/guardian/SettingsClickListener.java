/*
 * Click listener for SettingsActivity buttons that passes the activity and the clicked view on:
 * action 0 calls onScanButtonClick and 1 calls onForgetClick.
 */
package com.ralroria.guardian;

import android.view.View;

public final class SettingsClickListener implements View.OnClickListener {
    public final int action;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                SettingsActivity.onScanButtonClick(this.activity, view);
                break;
            case 1:
                SettingsActivity.onForgetClick(this.activity, view);
                break;
            // Every code from 2 up runs onSelftestClick.
            default:
                SettingsActivity.onSelftestClick(this.activity, view);
                break;
        }
    }
}
