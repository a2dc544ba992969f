/*
 * Names the stages a call can be in, from IDLE to ENDED.
 */
package com.ralroria.guardian

enum class CallStage {
    IDLE,
    RINGING_IN,
    DIALLING,
    CONNECTING,
    CONNECTED,
    ENDED,
}
