package com.ralroria.guardian

// Extracts beacon identities (iBeacon, Quuppa, Eddystone-UID, MAC) from raw
// BLE advertisement data.
object BeaconParser {
    private const val AD_SERVICE_DATA_16 = 0x16
    private const val AD_MANUFACTURER = 0xFF
    private const val APPLE_COMPANY_ID = 0x4C
    private const val QUUPPA_COMPANY_ID = 0xC7
    private const val EDDYSTONE_UUID = 0xFEAA

    /** iBeacon: Apple 0x4C with proximity header 02 15. Returns "uuid:major:minor". */
    fun ibeacon(manufacturerData: ByteArray): String? {
        // Index 24 sits past the minor field; the 25-byte minimum keeps every read below in
        // bounds.
        if (manufacturerData.size < 25 || u16(manufacturerData, 0) != APPLE_COMPANY_ID) return null
        if (manufacturerData[2].toInt() and 0xFF != 0x02 ||
            manufacturerData[3].toInt() and 0xFF != 0x15) return null
        val uuid = hex(manufacturerData, 4, 16).let {
            "${it.substring(0, 8)}-${it.substring(8, 12)}-" +
            "${it.substring(12, 16)}-${it.substring(16, 20)}-" + it.substring(20, 32)
        }
        // Major and minor are big-endian.
        val major = ((manufacturerData[20].toInt() and 0xFF) shl 8) or (manufacturerData[21].toInt() and 0xFF)
        val minor = ((manufacturerData[22].toInt() and 0xFF) shl 8) or (manufacturerData[23].toInt() and 0xFF)
        return "$uuid:$major:$minor"
    }

    /** Quuppa: Company ID 0xC7 with frame type 0x01, verified by a CRC-8
     *  (polynomial 0x97) over bytes 3-10 that must equal byte 11, and
     *  identified by the 6 bytes at offset 5. */
    fun quuppa(manufacturerData: ByteArray): String? {
        if (manufacturerData.size < 12 ||
            u16(manufacturerData, 0) != QUUPPA_COMPANY_ID ||
            manufacturerData[2].toInt() and 0xFF != 0x01) return null
        // The running CRC-8 register, starting from zero.
        var crc = 0
        for (i in 3..10) {
            crc = crc xor (manufacturerData[i].toInt() and 0xFF)
            // Shifts one bit at a time, folding in 0x97 whenever the top bit was set, masked back
            // to 8 bits.
            repeat(8) { crc = ((crc shl 1) xor (if (crc and 0x80 != 0) 0x97 else 0)) and 0xFF }
        }
        // A CRC mismatch rejects the frame, so corrupted or unrelated 0xC7 data yields no
        // identity.
        if (crc != manufacturerData[11].toInt() and 0xFF) return null
        return "quuppa:" + hex(manufacturerData, 5, 6)
    }

    /** Eddystone-UID: FEAA frame type 0x00, 10-byte namespace + 6-byte instance. */
    fun eddystoneUid(serviceData: ByteArray): String? {
        // 2-byte UUID, frame type, TX power, 10-byte namespace and 6-byte instance total 20 bytes.
        if (serviceData.size < 20) return null
        if (u16(serviceData, 0) != EDDYSTONE_UUID) return null
        if (serviceData[2].toInt() and 0xFF != 0x00) return null
        return "eddystone:" + hex(serviceData, 4, 10) + ":" + hex(serviceData, 14, 6)
    }

    /** Walk the raw AD structures: [length][type][data...]. Truncated or
     *  zero-length structures end the walk instead of reading out of bounds. */
    fun adStructures(bytes: ByteArray): List<Pair<Int, ByteArray>> {
        val out = ArrayList<Pair<Int, ByteArray>>()
        var pos = 0
        while (pos < bytes.size) {
            val len = bytes[pos].toInt() and 0xFF
            // The length byte counts the type byte plus the data, so a structure spans 1 + len
            // bytes.
            if (len == 0 || pos + 1 + len > bytes.size) break
            out.add(Pair(bytes[pos + 1].toInt() and 0xFF,
                bytes.copyOfRange(pos + 2, pos + 1 + len)))
            pos += 1 + len
        }
        return out
    }

    /**
     * All recognizable identities broadcast in one advertisement: beacon IDs
     * found in the manufacturer/service data and the normalized MAC, without
     * duplicates.
     */
    fun identifiers(adData: ByteArray?, mac: String?): List<String> {
        // Keeps first-seen order while dropping duplicates, for example the same iBeacon repeated
        // in two structures.
        val out = LinkedHashSet<String>()
        adData?.let { data ->
            for (s in adStructures(data)) {
                when (s.first) {
                    AD_SERVICE_DATA_16 -> eddystoneUid(s.second)?.let { out.add(it) }
                    AD_MANUFACTURER -> {
                        // Both parsers see every manufacturer block; the company-ID checks mean at
                        // most one of them matches.
                        ibeacon(s.second)?.let { out.add(it) }
                        quuppa(s.second)?.let { out.add(it) }
                    }
                }
            }
        }
        // The MAC comes last, after any beacon IDs from the payload.
        normalizeMac(mac)?.let { out.add(it) }
        return out.toList()
    }

    /** Only a real colon-separated MAC passes — never arbitrary caller text. */
    fun normalizeMac(mac: String?): String? =
        mac?.trim()?.lowercase()?.takeIf { it.matches(Regex("^[0-9a-f]{2}(:[0-9a-f]{2}){5}$")) }

    // Little-endian 16-bit value at offset o.
    private fun u16(b: ByteArray, o: Int) =
        (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)

    private fun hex(b: ByteArray, o: Int, n: Int): String {
        val sb = StringBuilder(n * 2)
        for (i in o until o + n) sb.append("%02x".format(b[i].toInt() and 0xFF))
        return sb.toString()
    }
}
