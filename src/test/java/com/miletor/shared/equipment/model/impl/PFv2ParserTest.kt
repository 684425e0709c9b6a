/*
 * Encodes one shot's sensor samples in two layouts, fixed 16-bit words and signed varbyte deltas.
 * Each payload is cut into indexed packets that are delivered out of order, and the test checks
 * that both parsers complete only on the last packet and decode identical frames. Out is the
 * little-endian writer for both layouts. rawPayload and deltaPayload write the same lists in the
 * same section order: head tan, head xyz, meta, flight, magnetometer, tail. The expected counts
 * and values below are worked out from those lists.
 */
package com.miletor.shared.equipment.model.impl

import com.miletor.shared.equipment.model.SensorDataTransformer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import recognition.SensorTracker.DataType
import java.io.ByteArrayOutputStream

class PFv2ParserTest {
    // One shot's samples: begin 1000, end 1010 (two flight levels), 235 - 64 = 171 tail levels.
    private val headTan = List(192) { intArrayOf(30000 + 100 * it, 50 - 3 * it) }   // first unsigned, second signed
    /**
     * Samples are (10i − 300, 7i, −i); the last, i = 63, gives (330, 441, −63), the frame expected
     * at index 256.
     */
    private val headXyz = List(64) { intArrayOf(10 * it - 300, 7 * it, -it) }
    private val flight = intArrayOf(40000, 123)
    private val mag = intArrayOf(11, -12, 13, 21, -22, 23)
    private val tailTan = List(64) { intArrayOf(1000 + it, -it) }
    /**
     * Runs from 500 to 670, so the last tail frame holds 670.
     */
    private val tailTot = IntArray(171) { 500 + it }

    private class Out : ByteArrayOutputStream() {
        /**
         * Low byte first; only the low 16 bits of v are written.
         */
        fun u16(v: Int) = apply { write(v and 0xff); write(v shr 8 and 0xff) }
        /**
         * Two 16-bit words, low half first: four little-endian bytes.
         */
        fun i32(v: Int) = apply { u16(v and 0xffff); u16(v ushr 16) }
        /** A signed varbyte: 7 bits a byte, low group first, the top bit marking more. */
        fun varByte(value: Int) = apply {
            var v = value
            while (true) {
                val b = v and 0x7f
                v = v shr 7
                // Stops once the remaining bits only repeat bit 6's sign. For example, 100 (0x64)
                // has bit 6 set with v = 0, so it writes 0xE4 and then 0x00 to stay positive,
                // while −3 ends at once as 0x7D.
                if (v == 0 && b and 0x40 == 0 || v == -1 && b and 0x40 != 0) { write(b); return@apply }
                write(b or 0x80)
            }
        }
        /** Varbyte deltas, each from the previous value, starting from [base]; returns the last value. */
        fun deltas(values: List<Int>, base: Int): Int { var last = base; values.forEach { varByte(it - last); last = it }; return last }
    }

    /**
     * 1010 as 32 bits, then a single byte −60 (write keeps the low 8 bits); frame 0 gives both
     * back.
     */
    private fun meta(out: Out) = out.i32(1010).apply { write(-60) }

    /**
     * A length prefix in bytes (6 values × 2 = 12), then the 32-bit 990, then the six 16-bit
     * values.
     */
    private fun magBlock(out: Out) = out.u16(mag.size * 2).i32(990).apply { mag.forEach { u16(it) } }

    /** Raw layout: 16-bit words, samples interleaved. */
    private fun rawPayload() = Out().apply {
        headTan.forEach { u16(it[0]); u16(it[1]) }; headXyz.forEach { s -> s.forEach { u16(it) } }
        meta(this); flight.forEach { u16(it) }; magBlock(this)
        tailTan.forEach { u16(it[0]); u16(it[1]) }; tailTot.forEach { u16(it) }
    }.toByteArray()

    /** Delta layout: the same samples component by component, each a varbyte delta. */
    private fun deltaPayload() = Out().apply {
        // Both tan components share one delta chain, all first components and then all second
        // ones. The chain's last value seeds the xyz chain, while flight and tail restart from 0.
        val last = deltas(headTan.map { it[0] } + headTan.map { it[1] }, 0)
        deltas((0..2).flatMap { c -> headXyz.map { it[c] } }, last)
        meta(this); deltas(flight.toList(), 0); magBlock(this)
        deltas(tailTan.map { it[0] } + tailTan.map { it[1] } + tailTot.toList(), 0)
    }.toByteArray()

    /** Cuts a payload into 20-byte packets (4 bytes, 16-bit index, 14 bytes of data) and hands them over with 1 and 2 swapped. */
    private fun feed(parser: DataParser, payload: ByteArray) {
        // Each packet is a 32-bit 0, a 16-bit index, then up to 14 payload bytes; the last chunk
        // may be shorter.
        val packets = payload.toList().chunked(14).mapIndexed { i, part -> (Out().i32(0).u16(i).toByteArray() + part.toByteArray()) }.toMutableList()
        // removeAt(2) followed by add(1, …) swaps the second and third packets, so each parser has
        // to order packets by their index.
        packets.add(1, packets.removeAt(2))
        packets.forEachIndexed { i, p -> assertFalse("complete early at $i", parser.isComplete); parser.appendPacket(p) }
        assertTrue(parser.isComplete)
    }

    @Test
    fun rawAndDeltaCodedShotsDecodeToTheSameFrames() {
        // Passes values through unchanged, so the frames hold exactly what was encoded.
        val identity = SensorDataTransformer { SensorDataTransformer.noTransform(it) }
        val raw = PFv2Parser(1000, identity).also { feed(it, rawPayload()) }.data
        val delta = PFv2ParserDeltaEnc(1000, identity).also { feed(it, deltaPayload()) }.data

        // 1 header frame, 192 head tan, 64 xyz, 2 flight, 64 tail tan, 171 tot and 2 magnetometer
        // frames: 496 in all.
        assertEquals(1 + 192 + 64 + 2 + 64 + 171 + 2, raw.size)
        assertArrayEquals(floatArrayOf(1000f, 1010f, -60f, 990f), raw[0].values, 0f)
        fun frame(i: Int) = raw[i].let { Triple(it.type, it.count, it.values.toList()) }
        // Head counts rise by one per sample and finish at begin: tan runs 745..936 and xyz
        // 937..1000.
        assertEquals(Triple(DataType.TAN_RAD, 745, listOf(30000f, 50f)), frame(1))
        // 49100 = 30000 + 100 × 191 and −523 = 50 − 3 × 191.
        assertEquals(Triple(DataType.TAN_RAD, 936, listOf(49100f, -523f)), frame(192))
        assertEquals(Triple(DataType.XYZ, 937, listOf(-300f, 0f, 0f)), frame(193))
        assertEquals(Triple(DataType.XYZ, 1000, listOf(330f, 441f, -63f)), frame(256))
        // The two flight frames lie between begin and end, the second exactly at end 1010.
        assertEquals(Triple(DataType.TOT, 1005, listOf(40000f)), frame(257))
        assertEquals(Triple(DataType.TOT, 1010, listOf(123f)), frame(258))
        // Tail counts continue from end + 1: tan runs 1011..1074, then tot runs 1075..1245.
        assertEquals(Triple(DataType.TAN_RAD, 1011, listOf(1000f, 0f)), frame(259))
        assertEquals(Triple(DataType.TOT, 1075, listOf(500f)), frame(323))
        assertEquals(Triple(DataType.TOT, 1245, listOf(670f)), frame(493))
        // The magnetometer frames start at the block's 990 and come 8 counts apart.
        assertEquals(Triple(DataType.MAG, 990, listOf(11f, -12f, 13f)), frame(494))
        assertEquals(Triple(DataType.MAG, 998, listOf(21f, -22f, 23f)), frame(495))

        // Every frame of the delta decode must equal its raw counterpart in type, count and
        // values.
        assertEquals(raw.map { Triple(it.type, it.count, it.values.toList()) }, delta.map { Triple(it.type, it.count, it.values.toList()) })
    }
}
