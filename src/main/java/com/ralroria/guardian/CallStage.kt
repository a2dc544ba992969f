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

    private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries getEntries() {
        return $ENTRIES;
    }
}
