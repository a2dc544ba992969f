package com.ralroria.guardian

import android.os.CountDownTimer

class VisitCountdownTimer(
    ms: Long,
    private val service: GuardianService
) : CountDownTimer(ms, 1000L) {

    /**
     * With 1000 ms ticks, the one-second window just below 60 seconds catches one tick, so the
     * pattern plays once.
     */
    override fun onTick(msLeft: Long) {
        // One extra pattern at the one-minute mark — vibration only.
        if (msLeft in 59_001..60_000) service.vibrate(longArrayOf(0, 300, 200, 300))
    }

    /**
     * Drops the service's reference before clearing, so the finished timer is not reused.
     */
    override fun onFinish() {
        service.visitCountdown = null
        service.clearVisitTimer()
    }
}
