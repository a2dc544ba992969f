package com.ralroria.guardian

import android.os.CountDownTimer

class VisitCountdownTimer(
    ms: Long,
    private val service: GuardianService
) : CountDownTimer(ms, 1000L) {

    /**
     * With 1000 ms ticks, the 55–60 second window should catch one tick, so the pattern plays
     * once.
     */
    override fun onTick(msLeft: Long) {
        // One extra pattern at the one-minute mark — vibration only.
        if (msLeft in 55_000..60_000) service.vibrate(longArrayOf(0, 300, 200, 300))
    }

    /**
     * Drops the service's reference before clearing, so the finished timer is not reused.
     */
    override fun onFinish() {
        service.visitCountdown = null
        service.clearVisitTimer()
    }
}
