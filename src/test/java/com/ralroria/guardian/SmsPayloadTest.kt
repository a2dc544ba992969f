package com.ralroria.guardian

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SmsPayloadTest {
    /**
     * Spaces around the id are trimmed and inner runs become "_". Coordinates are cut to five
     * decimals. A missing or NaN coordinate is written as "-", and a blank id as "unknown". assist
     * has no SMS form, so format returns null.
     */
    @Test fun formatTokenisesIdAndLocationAndParseInvertsIt() {
        val body = SmsPayload.format("man_down", " Guard  7\t", 51.507351, -0.1277583, 1_700_000_000)
        assertEquals("RB MANDOWN Guard_7 51.50735,-0.12776 1700000000", body)
        assertEquals(SmsPayload.Parsed("man_down", "Guard_7", 51.50735, -0.12776, 1_700_000_000), SmsPayload.parse(" $body\n"))
        assertEquals("RB SILENT unknown - 5", SmsPayload.format("silent", "  ", 1.0, null, 5))
        assertEquals("RB SOS d - 5", SmsPayload.format("sos", "d", Double.NaN, 2.0, 5))
        assertEquals(SmsPayload.Parsed("sos", "d", null, null, 5), SmsPayload.parse("RB SOS d - 5"))
        assertEquals(SmsPayload.Parsed("silent", "d", -9.5, 179.25, 5), SmsPayload.parse("RB SILENT d -9.5,179.25 5"))
        assertNull(SmsPayload.format("assist", "d", null, null, 5))
    }

    @Test fun parseRejectsMalformedBodies() {
        // In order: assist type, lowercase prefix, coordinates without decimals, latitude above
        // 90, no time, negative time, empty id.
        for (bad in listOf("RB ASSIST d - 5", "rb SOS d - 5", "RB SOS d 1,2 5", "RB SOS d 123.0,1.0 5", "RB SOS d 1.0,1.0", "RB SOS d - -5", "RB SOS  - 5"))
            assertNull(bad, SmsPayload.parse(bad))
    }
}
