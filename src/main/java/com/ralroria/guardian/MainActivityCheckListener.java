/*
 * Forwards switch changes from MainActivity to one of four static handlers, passing the activity,
 * the switch and its new checked state. Action 0 handles silent mode, 1 man-down and 2 the
 * pre-alert.
 */
package com.ralroria.guardian;

import android.widget.CompoundButton;

// Switch handler shared by the MainActivity toggles; action picks the handler.
public final class MainActivityCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int action;
    public final MainActivity activity;

    public MainActivityCheckListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.action) {
            case 0:
                MainActivity.onSilentModeChanged(this.activity, compoundButton, isChecked);
                break;
            case 1:
                MainActivity.onManDownChanged(this.activity, compoundButton, isChecked);
                break;
            case 2:
                MainActivity.onPrealertChanged(this.activity, compoundButton, isChecked);
                break;
            // Codes above 2 all land here, so auto check-in is the fallback toggle.
            default:
                MainActivity.onAutoCheckinChanged(this.activity, compoundButton, isChecked);
                break;
        }
    }
}
