/*
 * Rebuilds a shot from concatenated packets, each a 4-byte sequence number, a type byte, a length
 * byte, header fields read only while still unset, and payload bytes. appendPacket stores those
 * header fields as section lengths and timing, then passes payload bytes one by one through parse
 * to the abstract per-type hooks, ending a packet's payload when its section is full. The full*
 * checks compare section list sizes with those lengths. When all six hold, parse emits a header
 * packet, the frames from getFrames and magnetometer frames into dataBuf, and short head sections
 * are zero-padded at the front.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.model.SensorDataTransformer;
import com.miletor.shared.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import recognition.SensorTracker;
import recognition.SensorTracker.SensorPacket;

public abstract class NewAbstractPFv2Parser {

    enum PacketType {
        HEAD((byte) 0x01),
        FLIGHT((byte) 0x02),
        MAG((byte) 0x04),
        TAIL((byte) 0x08);
        final byte type;

        PacketType(byte type) {
            this.type = type;
        }

        /**
         * Maps a type byte to a constant by its position in the sorted types array, which lines up
         * with the declaration order HEAD, FLIGHT, MAG, TAIL; any other byte gives null.
         */
        public static PacketType valueOf(byte b) {
            int idx = Arrays.binarySearch(types, b);

            if (idx < 0) {
                return null;
            }

            return PacketType.values()[idx];
        }
    }

    /**
     * Output packets in emission order; getData hands out this same list, so later additions show
     * through to callers.
     */
    private final List<SensorPacket> dataBuf = new ArrayList<>();

    /**
     * Lets the first HEAD packet skip its third header short when a FLIGHT packet has already set
     * flightXyzLen to 0.
     */
    private boolean firstHeadPacket = true;

    private static final byte[] types = {0x01, 0x02, 0x04, 0x08};
    protected final Decoder decoder = new Decoder(17, 8, 4);
    protected final SensorDataTransformer magTrans;
    protected final int begin;

    protected final String TAG = getClass().getSimpleName();

    /**
     * Section buffers and their header lengths; apart from zero padding this class only reads the
     * lists, so their growth comes from the abstract parse hooks, and a null length means that
     * header has not arrived yet.
     */
    protected final List<Integer> headTanRad = new ArrayList<>();
    protected Integer headRadTanLen;

    protected final List<Integer> headXyz = new ArrayList<>();
    protected Integer headXyzLen;

    protected final List<Integer> flightTot = new ArrayList<>();
    protected Integer flightXyzLen, flightStep, flightLen, end, rssi;

    protected final List<Float> mag = new ArrayList<>();
    protected Integer magBegin;
    protected Integer magLen;

    protected final List<Integer> tailTanRad = new ArrayList<>();
    protected Integer tailRadTanLen;

    protected final List<Integer> tailTot = new ArrayList<>();
    protected Integer tailTotLen;

    public NewAbstractPFv2Parser(int begin, SensorDataTransformer magTrans) {
        this.magTrans = magTrans;
        this.begin = begin;
    }

    protected abstract Stream<SensorPacket> getFrames(int begin, int end);


    /**
     * Hands one payload byte to the hook for its section with the count of bytes left after it;
     * flight and tail hooks also get their section lengths. Once every section is full it appends
     * a HEADER packet of begin, end, rssi and magBegin when known, then the frames getFrames gives
     * for begin..end, then one MAG frame per three mag values.
     */
    private void parse(byte b, int length, List<SensorPacket> dataBuf, PacketType type) {
        switch (type) {
            case HEAD:
                parseHead(b, length);
                break;
            case FLIGHT:
                parseFlight(b, flightLen, length);
                break;
            case MAG:
                parseMag(b);
                break;
            case TAIL:
                parseTail(b, tailTotLen, length);
                break;
        }

        if (isComplete()) {
            float[] magTrigger = magBegin != null ?
                    new float[]{begin, end, rssi, magBegin} :
                    new float[]{begin, end, rssi};
            Log.debug(TAG, "[" + begin + "] Head meta: " + Arrays.toString(magTrigger));

            dataBuf.add(new SensorPacket(SensorTracker.DataType.HEADER, magTrigger, 0));
            getFrames(begin, end).forEach(packet -> dataBuf.add(packet));

            // Example: with magBegin 2000 and six mag values, two MAG frames get times 2000 and
            // 2008.
            IntStream.range(0, mag.size() / 3)
                    .mapToObj(idx -> toFrame(SensorTracker.DataType.MAG, magBegin + 8 * idx, mag.subList(3 * idx, 3 * (idx + 1)).toArray(new Float[0])))
                    .forEach(packet -> dataBuf.add(packet));
        }
    }

    protected abstract void parseTail(byte b, int tailLength, int remainingBytes);

    protected abstract void parseFlight(byte b, int flightLength, int remainingBytes);

    protected abstract void parseMag(byte b);

    protected abstract void parseHead(byte b, int remainingBytes);

    public boolean isComplete() {
        return headTanRadFull()
                && headXyzFull()
                && flightTotFull()
                && magFull()
                && tailTanRadFull()
                && tailTotFull();
    }


    /**
     * Converts any numbers to a float array, e.g. Integer 3 to 3.0f, and wraps them with the type
     * and time.
     */
    protected static SensorPacket toFrame(SensorTracker.DataType type, Integer xtime, Number... data) {
        float[] floats = new float[data.length];
        IntStream.range(0, data.length).forEach(idx -> floats[idx] = data[idx].floatValue());
        return new SensorPacket(type, floats, xtime);
    }

    public void appendPacket(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        // Each pass reads one packet; a data array may hold several back to back.
        while (buffer.hasRemaining()) {
            int pktSeq = buffer.getInt();
            // An unknown type byte ends this call, dropping the rest of the array.
            PacketType type = PacketType.valueOf(buffer.get());

            if (type == null) {
                return;
            }

            // The length byte is read only to step past it; a payload ends where its section fills
            // or the array ends.
            short pktLen = buffer.get();

            switch (type) {
                case HEAD:
                    if (headRadTanLen == null) {
                        headRadTanLen = (int) buffer.getShort();
                    }

                    if (headXyzLen == null) {
                        headXyzLen = (int) buffer.getShort();
                    }

                    // If a FLIGHT packet came first, flightXyzLen is already 0, so the first HEAD
                    // packet's third short is read and discarded to keep later offsets aligned.
                    if (flightXyzLen == null) {
                        flightXyzLen = (int) buffer.getShort();
                    } else if (firstHeadPacket) {
                        int ignore = buffer.getShort();
                    }

                    firstHeadPacket = false;
                    break;

                case FLIGHT:
                    if (end == null) {
                        end = buffer.getInt();
                    }

                    if (flightStep == null) {
                        // A step of 0 ends the call before any division by zero, leaving
                        // flightStep null. Example: begin 1000, end 1500 and step 5 give flightLen
                        // 100.
                        int step = buffer.get();
                        if (step == 0) {
                            return;
                        }
                        flightStep = step;
                        flightLen = ((end - begin) / flightStep);
                    }

                    if (rssi == null) {
                        rssi = (int) buffer.get();
                    }

                    // Without a HEAD packet yet, flight data counts as having no xyz part, so
                    // flightTotFull can be evaluated before any HEAD packet arrives.
                    if (flightXyzLen == null) {
                        flightXyzLen = 0;
                    }
                    break;

                case MAG:
                    if (magBegin == null) {
                        magBegin = buffer.getInt();
                    }

                    if (magLen == null) {
                        magLen = (int) buffer.getShort();
                    }
                    break;

                case TAIL:
                    if (tailRadTanLen == null) {
                        tailRadTanLen = (int) buffer.getShort();
                    }

                    if (tailTotLen == null) {
                        tailTotLen = (int) buffer.getShort();
                    }

                    break;
            }

            // feed the payload bytes until the section of this packet type is full
            while (buffer.hasRemaining()) {
                // The section-full checks run before each byte, so bytes left after a full section
                // are read by the outer loop as the next packet's header.
                if (type == PacketType.HEAD) {
                    if (headTanRadFull() && headXyzFull()) {
                        break;
                    }
                }

                if (type == PacketType.FLIGHT) {
                    if (flightTotFull()) {
                        break;
                    }
                }

                if (type == PacketType.MAG) {
                    if (magFull()) {
                        break;
                    }
                }

                if (type == PacketType.TAIL) {
                    if (tailTanRadFull() && tailTotFull()) {
                        break;
                    }
                }

                parse(buffer.get(), buffer.remaining(), dataBuf, type);

                // Completion is checked after every byte so feeding stops right after the last
                // needed one, and padding then runs.
                if (isComplete()) {
                    Log.debug(TAG, "[" + begin + "] Parsing completed.");
                    padBeginningOfShot();
                    break;
                }
            }
        }
    }

    /**
     * Inserts zeros at the front until headXyz has 192 entries and headTanRad 384, so existing
     * samples keep their place at the end; before the shot is complete it does nothing.
     */
    void padBeginningOfShot() {
        if (isComplete() && (headXyz.size() < 192 || headTanRad.size() < 192 * 2)) {
            Log.debug(TAG, "Padding start of shot due to insufficient data.");

            while (headXyz.size() < 192) {
                headXyz.add(0, 0);
            }

            while (headTanRad.size() < 192 * 2) {
                headTanRad.add(0, 0);
            }
        }
    }

    public boolean tailTanRadFull() {
        // Tangential and radial values come in pairs, so a length of n needs 2n entries.
        return tailRadTanLen != null && tailTanRad.size() >= tailRadTanLen * 2;
    }

    public boolean headXyzFull() {
        // Example: headXyzLen 192 and flightXyzLen 0 need 576 entries, three per reading.
        return headXyzLen != null && flightXyzLen != null && headXyz.size() >= headXyzLen * 3 + flightXyzLen * 3;
    }

    public boolean headTanRadFull() {
        return headRadTanLen != null && headTanRad.size() >= headRadTanLen * 2;
    }

    public boolean flightTotFull() {
        // The expression works out to flightLen - 2 when flight xyz data exists: flightLen 100
        // with flightXyzLen 3 needs 98 entries, with 0 it needs 100.
        return flightXyzLen != null && flightLen != null && flightTot.size() >= flightLen - (flightXyzLen > 0 ? 1 : 0) * 2;
    }

    public boolean magFull() {
        return magLen != null && mag.size() >= magLen;
    }

    public boolean tailTotFull() {
        // tailRadTanLen is set in the same TAIL header read as tailTotLen, so it is not null here;
        // the needed count is tailTotLen minus tailRadTanLen, e.g. 150 and 50 need 100.
        return tailTotLen != null && tailTot.size() >= tailTotLen - tailRadTanLen;
    }

    public List<SensorPacket> getData() {
        return dataBuf;
    }

}
