/*
 * Parses shot packets received over L2CAP on top of the delta-encoded PFv2 parser. Each packet
 * starts with a 7-byte little-endian header of type, size and begin offset. MAG and END headers
 * fill in the base parser's magnetometer and flight fields, while ACC supplies defaults for
 * whatever hasn't arrived yet. The remaining bytes are then fed one by one to the inherited parse
 * until it signals completion.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.model.SensorDataTransformer;
import com.miletor.shared.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class PFL2CAPParser extends PFv2ParserDeltaEnc {

    /**
     * Record whether this parser has seen a MAG or END packet, so that a later ACC packet keeps
     * their values instead of overwriting them with defaults.
     */
    private boolean isMagSet = false;
    private boolean isEndSet = false;

    enum PacketType {
        ACC(types[0]),
        MAG(types[1]),
        END(types[2]);

        final byte type;

        PacketType(byte t) {
            type = t;
        }

        public static PacketType valueOf(byte type) {
            // binarySearch needs types sorted, and the index found must match the enum's
            // declaration order for values()[idx] to be right.
            int idx = Arrays.binarySearch(types, type);
            if(idx < 0) {
                return null;
            }
            return PacketType.values()[idx];
        }
    }

    private static final byte[] types = new byte[] { 10, 11, 12 };
    private static final String TAG = PFL2CAPParser.class.getSimpleName();

    public PFL2CAPParser(int rate, SensorDataTransformer magDataTransformer) {
        super(rate, magDataTransformer, 192, 72, 7);
    }

    @Override
    public boolean isComplete() {
        return super.isComplete();
    }

    @Override
    public void appendPacket(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        byte p = data.length > 0 ? b.get() : 0;
        PacketType type = PacketType.valueOf(p);
        // The type byte is read before the length check; an empty packet yields type 0, which
        // isn't in types.
        if(type == null || data.length < 7) {
            Log.warn(TAG, "Could not parse packet of " + data.length + " bytes, type " + String.format("%02X ", p));
            return;
        }
        int sz = Decoder.toUshort(b.getShort());
        Integer begin = Decoder.toUint(b.getInt()).intValue();
        switch(type) {
            case MAG:
                isMagSet = true;
                magB = begin;
                // Example: sz 100 gives magLen (100 - 4) / 2 = 48.
                magLen = (sz - 4)/2;
                break;
            case ACC:
                if(end == null) {
                    end = 0;
                }
                if(rssi == null) {
                    rssi = -127;
                }
                if(!isMagSet) {
                    magB = magLen = null;
                }
                if(!isEndSet) {
                    nflight = Integer.MAX_VALUE;
                }
                break;
            case END:
                isEndSet = true;
                end = Decoder.toUint(b.getInt()).intValue();
                // Uses the field this.begin, not the header's begin. Example: begin 1000 and end
                // 1500 give nflight 100 and nrem 137.
                nflight = (end - this.begin)/5;
                nrem = 237 - nflight;
                rssi = b.get();
                Log.debug(TAG, "END: end: " + end + ", nflight: " + nflight + ", nrem: " + nrem + ", rssi: " + rssi);
            default: break;
        }
        while(b.hasRemaining()) {
            // Each byte is passed with the count still left; parsing stops at the first byte that
            // completes the shot, and any later bytes are ignored.
            if(parse(b.get(), b.remaining(), buf)) {
                complete = true;
                Log.debug(TAG, "[" + this.begin + "] Parse completed.");
                break;
            }
        }
    }
}
