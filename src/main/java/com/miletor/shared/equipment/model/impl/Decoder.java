/*
 * Keeps a bit queue that bytes are appended to and values are read from, least significant bit
 * first. Most reads return null and leave the queue unchanged when too few bits are buffered. The
 * static readers fit Mode, so references such as Decoder::felacs can be passed to run, put or puto
 * to try one decode after each appended byte. FELACS reading keeps block state that resetFelacs
 * clears.
 */
package com.miletor.shared.equipment.model.impl;

import java.util.BitSet;
import java.util.Optional;

/**
 * Decodes bit-packed values (binary, unary, varbyte and FELACS coded).
 */
public class Decoder {

    private final BitArray buf;

    public Decoder() {
        // Defaults are a 16-bit raw first value, blocks of 8 values and a 4-bit coding parameter.
        this.buf = new BitArray(16, 8, 4);
    }

    public Decoder(int numberSizeBits, int blockSize, int optimumParameterBits) {
        this.buf = new BitArray(numberSizeBits, blockSize, optimumParameterBits);
    }

    public static Byte rawByte(BitArray buf) {
        Integer tmp = buf.readBinary(8);
        if (tmp == null) return null;
        else return tmp.byteValue();
    }

    public static Short rawShort(BitArray buf) {
        Integer tmp = buf.readBinary(16);
        if (tmp == null) return null;
        else return tmp.shortValue();
    }

    public static Integer rawUshort(BitArray buf) {
        Integer tmp = buf.readBinary(16);
        if (tmp == null) return null;
        else return Short.toUnsignedInt(tmp.shortValue());
    }

    public static Integer toUshort(short i) {
        // Maps a signed short into 0..65535, for example -1 becomes 65535.
        if(i < 0) return i + 65536;
        else return (int) i;
    }

    public static Integer rawInt(BitArray buf) {
        return buf.readBinary(32);
    }

    public static Long toUint(int i) {
            // Keeps the low 32 bits unsigned, for example -1 becomes 4294967295.
            return (long) i & 0xffffffffL;
    }

    public static Integer felacs(BitArray buf) {
        return buf.read_felacs();
    }

    public void put(Byte value) {
        this.buf.put(value);
    }

    public static Integer varByte(BitArray buf) {
        return buf.readVarbyte();
    }

    public void resetFelacs() {
        this.buf.resetFelacs();
    }

    public <O> O run(Mode<O> mode) {
        return mode.from(buf);
    }

    public void setBits(int bits) {
        this.buf.set_bits(bits);
    }

    public <O> Optional<O> puto(Byte b, Mode<O> mode) {
        // An empty result means too few bits so far, or a null from the mode.
        buf.put(b);
        O val = mode.from(buf);
        return val != null ? Optional.of(val) : Optional.empty();
    }

    public <O> O put(Byte b, Mode<O> mode) {
        buf.put(b);
        return mode.from(buf);
    }

    public void topUpFelacs() {
        this.buf.topUpFelacs();
    }

    /**
     * startIdx to endIdx is the unread region; both only move forward, except the rewind in
     * read_felacs.
     */
    class BitArray {
        private final BitSet bs = new BitSet();
        private int startIdx = 0;
        private int endIdx = 0;
        /**
         * The counter value at which the parameter was last read, so a retry after a null first
         * value does not read the parameter again.
         */
        private int lastOptUpdate = -1;
        private int felacsCounter = 0;
        private Integer optimumParameter = 0;

        private int NUMBER_SIZE_BITS;
        private final int BLOCK_SIZE;
        private final int OPTIMUM_PARAMETER_BITS;

        public BitArray(int numberSizeBits, int blockSize, int optimumParameterBits) {
            this.NUMBER_SIZE_BITS = numberSizeBits;
            this.BLOCK_SIZE = blockSize;
            this.OPTIMUM_PARAMETER_BITS = optimumParameterBits;
        }

        public void put(Byte value) {
            for(int i = 0; i < 8; i++) {
                // Bit i of the byte goes to position endIdx+i.
                bs.set(endIdx + i, (value & (1 << i)) != 0x00);
            }
            endIdx +=8;
        }

        public Integer readBinary(int len) {
            // Too few bits leaves startIdx unchanged.
            if(endIdx - startIdx < len) return null;
            int out = 0;
            for(int i = 0; i < len; i++) {
                out |= bs.get(startIdx+i) ? 1 << i : 0;
            }
            startIdx += len;
            return out;
        }

        public Integer readUnary() {
            int idx = 0;
            // Counts zero bits up to the first one bit and consumes them plus that one bit; with
            // no one bit buffered it returns null and consumes nothing.
            while(!bs.get(startIdx + idx)) {
                if(startIdx + idx >= endIdx) return null;
                idx++;
            }
            int out = idx;
            startIdx += idx + 1;
            return out;
        }

        public Integer readVarbyte() {
            int i = startIdx;
            int out = 0;
            while(i + 8 <= endIdx) {
                byte el = 0x00;
                for(int j = 0; j < 8; j++) {
                    el |= bs.get(i+j) ? 1 << j : 0;
                }
                // Each byte adds its low 7 bits at the next 7-bit position, and a clear high bit
                // ends the value.
                out |= (el & 0x7f) << (i - startIdx)/8 * 7;
                if ((el & 0x80) == 0) { // last byte
                    // Sign-extends from the top of the 7*n bits read: the single byte 0x7F gives
                    // 127 with bit 6 set, so -1, while the bytes 0x80 then 0x01 give 128.
                    int signBit = 1 << ((i-startIdx)/8+1) * 7 - 1;
                    if ((out & signBit) != 0) {
                        out |= -signBit; // sign extend out
                    }
                    startIdx = i+8;
                    return out;
                } else {
                    i+=8;
                }
            }

            // An unfinished sequence consumes nothing.
            return null;
        }

        public Integer read_felacs() {
            // At counter 0, 8, 16 and so on (default block size), a new parameter of
            // OPTIMUM_PARAMETER_BITS comes before the value.
            if(felacsCounter % BLOCK_SIZE == 0){
                if(felacsCounter != lastOptUpdate) {
                    optimumParameter = readBinary(OPTIMUM_PARAMETER_BITS);
                    if (optimumParameter == null) return null;
                    lastOptUpdate = felacsCounter;
                }
            }
            // The first value after a reset is stored raw in NUMBER_SIZE_BITS bits.
            if(felacsCounter == 0) {
                Integer out = readBinary(NUMBER_SIZE_BITS);
                if (out != null) felacsCounter++;
                return out;
            }

            Integer unary = readUnary();
            if(unary == null){
                return null;
            }else{
                Integer binary = readBinary(optimumParameter);
                if(binary == null){
                    // Rewinds the unary bits so that a retry after more bytes arrive rereads the
                    // whole value.
                    startIdx -= (unary + 1);
                    return null;
                }else{
                    felacsCounter++;
                    // Computes quotient times 2^k plus remainder, then zigzags to a signed value:
                    // with k=2, unary 1 and remainder 3, value 7 is odd and gives -4, while 6
                    // would give 3.
                    int value = (unary * (1 << optimumParameter)) + binary;
                    if (value % 2 == 0) {
                        return (value / 2);
                    }
                    else {
                        return (-(value + 1) / 2);
                    }
                }
            }
        }

        public void resetFelacs() {
            // The next read starts a new block with a fresh parameter and a raw first value.
            felacsCounter = 0;
            lastOptUpdate = -1;
            optimumParameter = 0;
        }

        public void set_bits(int bits) {
            NUMBER_SIZE_BITS = bits;
        }

        public void topUpFelacs() {
            // Discards every unread bit without touching the FELACS counter.
            startIdx = endIdx;
        }
    }

    /**
     * One decoding strategy; returns null when it cannot yet produce a value.
     */
    public interface Mode<T> {
        T from(BitArray buf);
    }

}
