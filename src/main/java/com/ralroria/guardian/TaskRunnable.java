/*
 * Lets a single-argument call be posted as a Runnable. target is stored untyped and cast in run to
 * the type the chosen action needs, such as a CallConnection, a CommsTone, an activity, a
 * VoiceTrigger or a WsLink. Codes 0 to 9 have explicit cases, and any other value calls
 * WsLink.resumeConnect.
 */
package com.ralroria.guardian;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

// Posted task with one argument; action picks the target method.
public final class TaskRunnable implements Runnable {
    public final int action;
    public final Object target;

    public TaskRunnable(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                CallTelecom.activate((CallConnection) this.target);
                break;
            case 1:
                CommsTone.vibrateAlert((CommsTone) this.target);
                break;
            // Codes 2 and 3 reach two overloads of invokeFailureCallback, one taking a
            // two-argument and one a one-argument Kotlin function, so the code must match the
            // callback's arity.
            case 2:
                DebriefUploader.invokeFailureCallback((Function2) this.target);
                break;
            case 3:
                DebriefUploader.invokeFailureCallback((Function1) this.target);
                break;
            case 4:
                MainActivity.cancelAlert((MainActivity) this.target);
                break;
            case 5:
                MessagesActivity.onLoadMessages((MessagesActivity) this.target);
                break;
            case 6:
                SettingsActivity.stopScanTask((SettingsActivity) this.target);
                break;
            case 7:
                ShiftActivity.triggerSos((ShiftActivity) this.target);
                break;
            case 8:
                VisitRateActivity.resetAndRender((VisitRateActivity) this.target);
                break;
            case 9:
                VoiceTrigger.listenNow((VoiceTrigger) this.target);
                break;
            default:
                WsLink.resumeConnect((WsLink) this.target);
                break;
        }
    }
}
