/*
 * Lets every MainActivity button share one listener class. Each instance stores the activity and
 * an action code, and onClick forwards the activity and clicked view to the matching static
 * handler. Codes 0 to 22 have their own cases, covering shift end, welfare, settings, intel,
 * messages, recent alerts, calls, zones and visits, and any other code goes to the speaker
 * handler.
 */
package com.ralroria.guardian;

import android.view.View;

// Click handler shared by the MainActivity buttons; action picks the handler.
public final class MainActivityClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                MainActivity.onShiftEndClick(this.activity, view);
                break;
            case 1:
                // The welfare 60, 15 and 30 buttons are spread over codes 1, 12 and 13, so the
                // code does not follow the number in the handler name.
                MainActivity.onWelfare60Click(this.activity, view);
                break;
            case 2:
                MainActivity.onWelfareCheckinClick(this.activity, view);
                break;
            case 3:
                MainActivity.onWelfareExtendClick(this.activity, view);
                break;
            case 4:
                MainActivity.onWelfareStopClick(this.activity, view);
                break;
            case 5:
                MainActivity.onSettingsClick(this.activity, view);
                break;
            case 6:
                MainActivity.onIntelClick(this.activity, view);
                break;
            case 7:
                MainActivity.onTestClick(this.activity, view);
                break;
            case 8:
                MainActivity.onMessagesClick(this.activity, view);
                break;
            case 9:
                MainActivity.onRecentRefreshClick(this.activity, view);
                break;
            case 10:
                MainActivity.onCallNumberClick(this.activity, view);
                break;
            case 11:
                MainActivity.onUpgradeClick(this.activity, view);
                break;
            case 12:
                MainActivity.onWelfare15Click(this.activity, view);
                break;
            case 13:
                MainActivity.onWelfare30Click(this.activity, view);
                break;
            case 14:
                // Codes 10, 14 and 19 lead to three different dial handlers, onCallNumberClick,
                // onCallDialClick and onDialClick, so pick the code whose handler matches the
                // button.
                MainActivity.onCallDialClick(this.activity, view);
                break;
            case 15:
                MainActivity.onSaveZoneClick(this.activity, view);
                break;
            case 16:
                // Visit buttons use codes 16 to 18 for toggle, out and still.
                MainActivity.onVisitToggleClick(this.activity, view);
                break;
            case 17:
                MainActivity.onVisitOutClick(this.activity, view);
                break;
            case 18:
                MainActivity.onVisitStillClick(this.activity, view);
                break;
            case 19:
                MainActivity.onDialClick(this.activity, view);
                break;
            case 20:
                // Codes 20 to 22 and the default cover in-call controls: answer, hang up, mute,
                // and speaker for any code from 23 up.
                MainActivity.onAnswerClick(this.activity, view);
                break;
            case 21:
                MainActivity.onHangUpClick(this.activity, view);
                break;
            case 22:
                MainActivity.onCallMuteClick(this.activity, view);
                break;
            default:
                MainActivity.onSpeakerClick(this.activity, view);
                break;
        }
    }
}
