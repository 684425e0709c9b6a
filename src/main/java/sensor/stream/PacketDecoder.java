/*
 * Reassembles sensor sample blocks that may be split across packets and hands each finished frame
 * to a callback. Each packet starts with a little-endian header word that selects a BufferGroup
 * kept in batches. Each following key word either starts a new buffer sized to its end or
 * continues an earlier buffer with the same type and end. When no buffer in the group is short of
 * bytes, the callback runs, and the group leaves batches only if the callback returns true. A
 * continuation fails if its initial block has not arrived.
 */
package sensor.stream;

import com.miletor.shared.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiPredicate;

public class PacketDecoder {
    private static final String TAG = "k";
    private final Map<FrameHeader, BufferGroup> batches;
    private final PackedIntDecoder decoder;

    public PacketDecoder(){
        batches = new HashMap<>();
        decoder = new PackedIntDecoder();
    }

    // Top 3 bits: header type, low 29 bits: value.
    private FrameHeader parseHeader(int packed) {
        FrameHeader.HeaderType type =
                FrameHeader.HeaderType.fromCode((packed >> 29) & 0x7);

        int value = packed & 0x1FFFFFFF;


        return new FrameHeader(type, value);
    }
    // Bit 31: continuation flag, bits 24-30: sensor type, bits 12-23: offset, bits 0-11: end.
    private SampleKey parseSampleKey(int packed) {
        // >> on a negative int keeps the sign, so the shifted value is -1 or 0; only the test
        // against zero matters.
        boolean continuation = (packed >> 31) != 0;

        SampleKey.SensorType type =
                SampleKey.SensorType.fromCode((packed >> 24) & 0x7F);

        int offset = (packed >> 12) & 0xFFF;
        int end = packed & 0xFFF;


        return new SampleKey(
                type,
                continuation,
                offset,
                end
        );
    }

    public void decode(byte[] data, BiPredicate<FrameHeader, BufferGroup> onBatch){
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        int packedHeader = buf.getInt();

        final FrameHeader header = this.parseHeader(packedHeader);
        BufferGroup batch = this.batches.computeIfAbsent(header, PacketDecoder::newBufferGroup);

        while(buf.hasRemaining()){
            int sensorKeyPack = buf.getInt();

            SampleKey key = this.parseSampleKey(sensorKeyPack);
            // Only a continuation can fail this check, because a new block always has base offset
            // 0. On failure the rest of this packet is skipped, but bytes already copied from it
            // stay in their buffers.
            if(key.getBaseOffset() > key.getEnd()){
                Log.error(TAG, "Received batch with offset beyond its end!");
                return;
            }
            SensorBuffer buffer;
            if(key.isContinuation()){
                buffer = batch.getBuffers().entrySet().stream()
                        .filter(entry -> matchesKey(key, entry))
                        .map(Map.Entry::getValue)
                        .findFirst()
                        .orElse(null);

                if(buffer == null){
                    Log.error(TAG, "Received continuation batch before initial batch!");
                    return;
                }
            } else {
                // A new block replaces any buffer stored under an equal key.
                buffer = new SensorBuffer(key.getEnd());
                batch.getBuffers().put(key, buffer);
            }
            // If the packet holds the whole span from base offset to end, the buffer is filled and
            // all of its data is decoded, including parts from earlier packets. For example, with
            // offset 0, end 300 and only 120 bytes left, 120 bytes are copied, the loop ends
            // because the packet is used up, and the buffer stays incomplete until a continuation
            // fills it.
            if(key.getEnd()-key.getBaseOffset() <= buf.remaining()) {
                buffer.fill(buf, key.getBaseOffset(), key.getEnd()-key.getBaseOffset());
                if(key.getType() == SampleKey.SensorType.RSSI){
                    buffer.setValues(this.decoder.bytesToList(buffer.getData()));
                } else {
                    buffer.setValues(this.decoder.decode(buffer.getData()));
                }
            } else {
                buffer.fill(buf, key.getBaseOffset(), buf.remaining());
            }
        }

        // The callback sees the group only once every buffer in it has received its full byte
        // count.
        if(!batch.hasIncomplete()){
            if(onBatch.test(header, batch)){
                batches.remove(header);
            }
        }
    }

    private static BufferGroup newBufferGroup(FrameHeader header) {
        return new BufferGroup();
    }

    private static boolean matchesKey(SampleKey key, Map.Entry<SampleKey, SensorBuffer> entry) {
        return key.matchesChannel(entry.getKey());
    }
    
}
