/*
 * Forwards SettingsActivity switch changes to one of four static handlers with the activity, the
 * switch and its new state. Codes 0, 1 and 2 each have their own handler.
 */
package com.ralroria.guardian;

import android.widget.CompoundButton;

public final class SettingsCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int action;
    public final SettingsActivity activity;

    public SettingsCheckListener(SettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.action) {
            case 0:
                SettingsActivity.onQuuppaToggled(this.activity, compoundButton, isChecked);
                break;
            case 1:
                SettingsActivity.onPowerPressToggled(this.activity, compoundButton, isChecked);
                break;
            case 2:
                SettingsActivity.onShakeToggled(this.activity, compoundButton, isChecked);
                break;
            // Codes from 3 up all reach onVoiceToggled.
            default:
                SettingsActivity.onVoiceToggled(this.activity, compoundButton, isChecked);
                break;
        }
    }
}
