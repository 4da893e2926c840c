/*
 * Parses a little-endian binary table held in memory and maps a seven-digit mobile prefix to a
 * "region carrier" label. The constructor checks the header fields against the array size, then
 * reads the whole string table once into a list of joined region names. The fixed-size prefix
 * records stay in the byte buffer, and lookup binary-searches them by their leading int. Callers
 * run prefixOf on the raw number first and pass its non-null result to lookup.
 */
package com.elmeren.generator.data

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Little-endian "JPHN" index: header, sorted 12-byte prefix records, then the region string table. */
internal class MobileNumberRegionIndex(bytes: ByteArray) {
    private val data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    private val count: Int
    private val indexOffset: Int
    private val regions: List<String>

    init {
        require(bytes.size >= HEADER_BYTES && String(bytes, 0, 4, Charsets.US_ASCII) == "JPHN")
        require(data.getShort(4).toInt() == 3)
        count = data.getInt(8)
        indexOffset = data.getInt(12)
        val indexBytes = data.getInt(16)
        val stringOffset = data.getInt(20)
        val stringBytes = data.getInt(24)
        val regionCount = data.getInt(28)

        // The record block must be exactly count × 12 bytes, the string table must start after it,
        // and the table must end exactly at the end of the array. The Long arithmetic keeps an
        // oversized count or offset from wrapping around Int.
        require(
            count > 0 &&
                indexOffset >= HEADER_BYTES &&
                indexBytes.toLong() == count.toLong() * RECORD_BYTES &&
                stringOffset.toLong() >= indexOffset.toLong() + indexBytes &&
                stringBytes >= 0 &&
                stringOffset.toLong() + stringBytes == bytes.size.toLong()
        )
        // Each region entry holds two strings, and each string carries a two-byte length, so at
        // most stringBytes / 4 entries can fit.
        require(regionCount in 1..(stringBytes / 4))

        val strings = data.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        strings.position(stringOffset)
        fun readString(): String {
            val length = strings.getShort().toInt() and 0xffff
            require(length <= strings.remaining())
            val start = strings.position()
            strings.position(start + length)
            return String(bytes, start, length, Charsets.UTF_8).trim()
        }
        regions = buildList(regionCount) {
            repeat(regionCount) {
                val province = readString()
                val region = readString()
                add(if (region.startsWith(province)) region else "$province$region")
            }
        }
        // The region strings must use up the whole table, so any leftover bytes reject the file.
        require(!strings.hasRemaining())
    }

    fun lookup(prefix: Int): String? {
        var low = 0
        var high = count - 1
        var recordOffset = -1
        while (low <= high) {
            // The unsigned shift halves the sum without going negative, even if low + high
            // overflows Int.
            val middle = (low + high) ushr 1
            val candidateOffset = indexOffset + middle * RECORD_BYTES
            val candidate = data.getInt(candidateOffset)
            when {
                candidate < prefix -> low = middle + 1
                candidate > prefix -> high = middle - 1
                else -> {
                    recordOffset = candidateOffset
                    break
                }
            }
        }
        if (recordOffset < 0) return null

        // Bytes 4–7 of a record hold the region index. An index outside the list gives an empty
        // name, and the blank filter below drops it.
        val region = regions.getOrElse(data.getInt(recordOffset + 4)) { "" }
        val service = data.getShort(recordOffset + 8)
        val specialService = data.getShort(recordOffset + 10)
        // Service codes 1–4 pick a carrier directly. Any other value falls back to the
        // special-service field, and a code outside 0–4 gives no carrier.
        val isp = carrierNames.getOrElse(
            if (service in 1..4) service.toInt() else specialService.toInt()
        ) { "" }
        return listOf(region, isp)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .takeIf { it.isNotEmpty() }
    }

    companion object {
        private const val HEADER_BYTES = 36
        private const val RECORD_BYTES = 12
        private val carrierNames = listOf("", "移动", "联通", "电信", "广电")

        fun prefixOf(raw: String): Int? {
            var number = raw.trim().filterNot { char ->
                char.isWhitespace() || char in "-()"
            }
            // Bare "86" and "0086" are stripped only when the total length fits an 11-digit
            // number, e.g. 8613912345678 (13 digits) becomes 13912345678.
            number = when {
                number.startsWith("+86") -> number.drop(3)
                number.length == 13 && number.startsWith("86") -> number.drop(2)
                number.length == 15 && number.startsWith("0086") -> number.drop(4)
                else -> number
            }
            // Only 11-digit numbers whose second digit is 3–9 pass, and the first seven digits
            // form the key, e.g. 13912345678 gives 1391234.
            if (number.length != 11 || number[0] != '1' || number[1] !in '3'..'9') return null
            if (number.any { it !in '0'..'9' }) return null
            return number.take(7).toInt()
        }
    }
}
