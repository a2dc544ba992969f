package com.ralroria.guardian

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BeaconTest {
    /**
     * Takes ints so values such as 0xFF need no casts; anything above 127 becomes a negative byte.
     */
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    /**
     * The length byte counts the type byte plus the data, then comes the type, then the data.
     */
    private fun ad(type: Int, data: ByteArray) = b(data.size + 1, type) + data

    /**
     * 4 header bytes, a 16-byte id, two 2-byte numbers and one trailing byte: 25 bytes in all, so
     * copyOf(24) is one short.
     */
    private val ibeacon = b(0x4C, 0x00, 0x02, 0x15) + ByteArray(16) { (0xF0 + it).toByte() } + b(0x01, 0x02, 0xFF, 0xFE, 0xC5)
    /**
     * The 16 id bytes are printed as lowercase hex grouped 8-4-4-4-12; bytes 01 02 and FF FE read
     * big-endian give 258 and 65534.
     */
    private val ibeaconId = "f0f1f2f3-f4f5-f6f7-f8f9-fafbfcfdfeff:258:65534"
    private val quuppa = b(0xC7, 0x00, 0x01, 0x21, 0x30, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0xBB)
    private val eddystone = b(0xAA, 0xFE, 0x00, 0xEE) + ByteArray(10) { it.toByte() } + b(0xA1, 0xB2, 0xC3, 0xD4, 0xE5, 0xF6)

    @Test fun framesAreRecognisedOnlyWithTheirHeaderLengthAndCrc() {
        assertEquals(ibeaconId, BeaconParser.ibeacon(ibeacon))
        assertNull(BeaconParser.ibeacon(ibeacon.copyOf(24)))
        assertNull(BeaconParser.ibeacon(ibeacon.copyOf().also { it[3] = 0x16 }))
        assertNull(BeaconParser.ibeacon(ibeacon.copyOf().also { it[1] = 0x01 }))
        assertEquals("quuppa:112233445566", BeaconParser.quuppa(quuppa))
        // Only the final byte changes, and that alone must make the frame fail the check.
        assertNull(BeaconParser.quuppa(quuppa.copyOf().also { it[11] = 0xBA.toByte() }))
        assertNull(BeaconParser.quuppa(quuppa.copyOf().also { it[4] = 0x31 }))
        assertNull(BeaconParser.quuppa(quuppa.copyOf().also { it[2] = 0x02 }))
        assertNull(BeaconParser.quuppa(quuppa.copyOf(11)))
        assertEquals("eddystone:00010203040506070809:a1b2c3d4e5f6", BeaconParser.eddystoneUid(eddystone))
        assertNull(BeaconParser.eddystoneUid(eddystone.copyOf(19)))
        assertNull(BeaconParser.eddystoneUid(eddystone.copyOf().also { it[2] = 0x10 }))
        assertNull(BeaconParser.eddystoneUid(eddystone.copyOf().also { it[0] = 0xAB.toByte() }))
    }

    @Test fun identifiersWalkAdStructuresDedupedWithMacLast() {
        // The repeated ibeacon yields one entry and the 0x01 structure none; entries keep
        // first-seen order and the MAC comes last.
        val adv = ad(0x01, b(0x06)) + ad(0xFF, ibeacon) + ad(0x16, eddystone) + ad(0xFF, quuppa) + ad(0xFF, ibeacon)
        assertEquals(listOf(ibeaconId, "eddystone:00010203040506070809:a1b2c3d4e5f6", "quuppa:112233445566", "aa:bb:cc:dd:ee:ff"),
            BeaconParser.identifiers(adv, " AA:BB:CC:DD:EE:FF "))
        // A zero length byte ends the walk, so the Eddystone after it is never read; a MAC with
        // dashes is not added.
        assertEquals(listOf(ibeaconId), BeaconParser.identifiers(ad(0xFF, ibeacon) + b(0x00) + ad(0x16, eddystone), "aa-bb-cc-dd-ee-ff"))
        // A structure whose length runs past the end of the data is skipped, and a MAC without
        // separators is not added.
        assertEquals(listOf(ibeaconId), BeaconParser.identifiers(ad(0xFF, ibeacon) + ad(0x16, eddystone).copyOf(10), "aabbccddeeff"))
        // Null data gives an empty list, and a five-octet MAC adds nothing.
        assertEquals(emptyList<String>(), BeaconParser.identifiers(null, "aa:bb:cc:dd:ee"))
        assertNull(BeaconParser.normalizeMac("aa:bb:cc:dd:ee:fg"))
    }

    @Test fun aggregatorKeepsStrongestInRangeStrongestFirstUpToMax() {
        val agg = BeaconAggregator(max = 2)
        agg.add(ad(0xFF, quuppa), "aa:bb:cc:dd:ee:01", -80)
        // The same identifier seen again keeps its strongest reading, -60.
        agg.add(ad(0xFF, quuppa), null, -60)
        agg.add(null, "aa:bb:cc:dd:ee:02", -70)
        // A weaker repeat does not lower the -70 already kept.
        agg.add(null, "aa:bb:cc:dd:ee:02", -75)
        // 1 is out of range and dropped; 0 is kept (see below).
        agg.add(null, "aa:bb:cc:dd:ee:03", 1)
        // -128 is dropped, while -127 is kept.
        agg.add(null, "aa:bb:cc:dd:ee:04", -128)
        agg.add(null, "aa:bb:cc:dd:ee:05", -127)
        // With max 2, only the two strongest survive; -80 and -127 are cut.
        assertEquals(listOf(BeaconReading("quuppa:112233445566", -60), BeaconReading("aa:bb:cc:dd:ee:02", -70)), agg.result())
        val all = BeaconAggregator().apply { add(null, "aa:bb:cc:dd:ee:06", 0); add(null, "aa:bb:cc:dd:ee:07", -127) }
        assertEquals(listOf(0, -127), all.result().map { it.rssi })
        agg.clear()
        assertEquals(emptyList<BeaconReading>(), agg.result())
    }
}
