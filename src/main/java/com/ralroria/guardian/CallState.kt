package com.ralroria.guardian

/**
 * What the phone is doing with a call at any moment: a single stage plus the
 * call's identity, direction, who it is with and how it ended.
 */
data class CallState(
    val stage: CallStage = CallStage.IDLE,
    val callId: String? = null,
    val outgoing: Boolean = false,
    val by: String = "",
    val notice: Boolean = false,
    val connectedAt: Long = 0,
    val endWhy: String = "",
    val endText: String = ""
) {
    /** The microphone is in use while connecting or connected. */
    val holdsMic: Boolean get() = stage == CallStage.CONNECTING || stage == CallStage.CONNECTED

    /** A call worth answering / cancelling / timing out. */
    val live: Boolean get() = when (stage) {
        // ENDED and IDLE are the only stages that are not live, so nothing is left to answer,
        // cancel or time out.
        CallStage.RINGING_IN, CallStage.DIALLING, CallStage.CONNECTING, CallStage.CONNECTED -> true
        else -> false
    }

    /** Worth offering help after the call ended: an outgoing call that failed
     *  in one of [HELP_WHYS], or a call that dropped after it had connected. */
    val offersHelp: Boolean get() = when (stage) {
        // A failed outgoing call offers help for any reason in HELP_WHYS. An incoming call offers
        // help only when it dropped with connectedAt set, so an unanswered incoming call offers
        // none.
        CallStage.ENDED -> (outgoing && endWhy in HELP_WHYS) || (endWhy == "dropped" && connectedAt > 0)
        else -> false
    }

    companion object {
        /**
         * These are compared with endWhy exactly, so a reason spelled any other way never offers
         * help.
         */
        val HELP_WHYS = setOf("no_answer", "missed", "dropped", "failed")
    }
}
