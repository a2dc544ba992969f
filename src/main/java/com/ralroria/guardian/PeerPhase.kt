/*
 * Names the phases a peer can be in, from ASK to ENDED.
 */
package com.ralroria.guardian

enum class PeerPhase {
    ASK,
    SENDING,
    COMING,
    CANT,
    CLOSED,
    ENDED,
}
