/*
 * Checks that PacketDecoder holds back a stream batch whose bytes arrive in two packets. When the
 * continuation packet completes it, the callback gets a single batch holding all four bytes in
 * order.
 */
package sensor.stream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder

class PacketDecoderTest {
    /**
     * A packet is two little-endian ints, the header word and then the key word, followed by the
     * data bytes.
     */
    private fun packet(header: Int, key: Int, vararg data: Byte): ByteArray =
        ByteBuffer.allocate(8 + data.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(header).putInt(key).put(data).array()

    @Test
    fun rssiBatchSplitOverTwoPacketsIsDeliveredOnceComplete() {
        val header = (1 shl 29) or 7                       // STREAM, value 7
        val first = (0x10 shl 24) or 4                      // RSSI, 4 bytes, offset 0
        // The length field stays 4, the whole batch. The offset 2 places this packet's two bytes
        // after the first packet's two.
        val rest = (1 shl 31) or (0x10 shl 24) or (2 shl 12) or 4 // continuation from byte 2
        val batches = mutableListOf<Pair<FrameHeader, BufferGroup>>()
        val decoder = PacketDecoder()

        decoder.decode(packet(header, first, 5, -2)) { h, b -> batches.add(h to b) }
        assertTrue(batches.isEmpty())
        decoder.decode(packet(header, rest, 9, 1)) { h, b -> batches.add(h to b) }

        assertEquals(1, batches.size)
        assertEquals(FrameHeader.HeaderType.STREAM, batches[0].first.type)
        assertEquals(7, batches[0].first.value)
        assertEquals(listOf(5, -2, 9, 1), batches[0].second.buffers.values.single().values)
    }
}
