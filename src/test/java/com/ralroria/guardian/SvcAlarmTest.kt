package com.ralroria.guardian

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SvcAlarmTest : AppHarness() {
    @Test fun linksAndSaysHello() {
        linked()
        val hello = frame("hello")
        assertEquals(prefs.deviceId, hello.getString("deviceId"))
        assertEquals(prefs.deviceToken, hello.getString("token"))
        assertTrue(room.linked(prefs.deviceId))
        assertTrue(shadowOf(service).lastForegroundNotification != null)
    }
}
