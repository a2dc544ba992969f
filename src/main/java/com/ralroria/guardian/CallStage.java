package com.ralroria.guardian;

/**
 * Declaration order sets each constant's ordinal and the order of the entries list.
 */
public enum CallStage {
    IDLE,
    RINGING_IN,
    DIALLING,
    CONNECTING,
    CONNECTED,
    ENDED;

    private static final c1.a_2 $ENTRIES = V0.a_2.n(values());

    public static c1.a_2 getEntries() {
        return $ENTRIES;
    }
}
