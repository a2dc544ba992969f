/*
 * Runnable that acts on a ToneGenerator when run, chosen by action: 0 releases it through CallUi
 * and 1 beeps through CommsTone. Codes 2 and 3 beep and release through GuardianService, and any
 * other value plays a tone there.
 */
package com.ralroria.guardian;

import android.media.ToneGenerator;

public final class ToneRunnable implements Runnable {
    public final int action;
    public final ToneGenerator tone;

    public ToneRunnable(ToneGenerator tone, int action) {
        this.action = action;
        this.tone = tone;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                CallUi.releaseTone(this.tone);
                break;
            case 1:
                CommsTone.playBeep(this.tone);
                break;
            case 2:
                GuardianService.playBeep(this.tone);
                break;
            case 3:
                GuardianService.releaseTone(this.tone);
                break;
            default:
                GuardianService.playTone(this.tone);
                break;
        }
    }
}
