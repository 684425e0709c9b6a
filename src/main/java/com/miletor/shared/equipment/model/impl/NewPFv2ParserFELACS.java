/*
 * Decodes a delta-coded sensor stream one byte at a time into head, flight, mag and tail lists,
 * then turns those lists into numbered sensor packets. Each parse method feeds its byte into the
 * shared decoder and pulls out as many values as it can. Each decoded difference is added to the
 * section's last value, so a section left incomplete resumes on its next byte. On a section's
 * first byte the decoder is topped up and then reset, once per section index: 0 head, 1 flight, 2
 * mag, 3 tail. getFrames reads the filled lists and places packets around startPacketNumber and
 * endPacketNumber.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.model.SensorDataTransformer;
import com.miletor.shared.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import recognition.SensorTracker;

public class NewPFv2ParserFELACS extends NewAbstractPFv2Parser {

    public NewPFv2ParserFELACS(int calculationBufferSize, SensorDataTransformer tailTotSDT) {
        super(calculationBufferSize, tailTotSDT);
    }

    // per-section start/end state and one-shot logging flags
    private final List<Boolean> starting = Arrays.asList(true, true, true, true);
    private final List<Boolean> ending = Arrays.asList(true, true, true, true);
    private final List<Boolean> loggingFlags = Arrays.asList(true, true, true, true, true);

    /**
     * Acts only on the first call for the given section index; every later byte of that section
     * skips the reset, so decoder state carries across bytes within the section.
     */
    private void clearFelacsAtStart(Integer field) {
        if (starting.get(field)) {
            starting.set(field, false);
            // clear previous stream
            this.decoder.resetFelacs();
        }
    }

    /**
     * Pulls decoded differences until target holds expectedSize values or the decoder returns
     * null. Each value is stored as a running sum: with last 10 and decoded 3 then -2, target
     * gains 13 then 11. Returns true once the size is reached, and at once if target is already
     * that long. Returns false when input runs out first; the caller then waits for the next byte.
     */
    private boolean decodeUntilFail(Integer last, List<Integer> target, Integer expectedSize) {
        while (target.size() < expectedSize) {
            Integer res = this.decoder.run(Decoder::felacs);
            if (res != null) {
                target.add(last + res);
                last = last + res;
            }
            else
                return target.size() >= expectedSize;
        }
        return true;
    }

    /**
     * Runs only on the first call per section index. Every parse method calls it before
     * clearFelacsAtStart, so on a section's first byte the top-up comes before the reset.
     */
    private void topUpAtEnd(Integer field) {
        if (ending.get(field)) {
            ending.set(field, false);
            this.decoder.topUpFelacs();
        }
    }

    @Override
    protected Stream<SensorTracker.SensorPacket> getFrames(int startPacketNumber, int endPacketNumber) {
        // The last 64 head xyz samples stay XYZ frames, and the samples before them become TAN_RAD
        // frames. For headXyzLen 80 this index is 16: xyz samples 0 to 15 become TAN_RAD, 16 to 79
        // stay XYZ, and stored tan/rad entries 0 to 15 are skipped.
        int headTanRadIdx = headXyzLen - 64;
        // Channels are stored in blocks: tan at i and rad at headRadTanLen + i, and x, y, z at i,
        // headXyzLen + i and 2*headXyzLen + i. Converted xyz samples use sqrt(x² + y²) as tan and
        // z as rad. Packet numbers count from startPacketNumber minus (headRadTanLen + headXyzLen
        // - 1).
        Stream<SensorTracker.SensorPacket> headPackets =
                Stream.concat(
                        IntStream.range(headTanRadIdx, headRadTanLen)
                                .mapToObj(i -> toFrame(SensorTracker.DataType.TAN_RAD, startPacketNumber - (headRadTanLen + headXyzLen - 1) + (i - headTanRadIdx), headTanRad.get(i), headTanRad.get(headRadTanLen + i))),
                        Stream.concat(
                                IntStream.range(0, headTanRadIdx)
                                        .mapToObj(i -> toFrame(SensorTracker.DataType.TAN_RAD, startPacketNumber - (headRadTanLen + headXyzLen - 1) + headRadTanLen + (i - headTanRadIdx), (float) Math.sqrt(Math.pow(headXyz.get(i), 2) +  Math.pow(headXyz.get(headXyzLen + i), 2)), headXyz.get(headXyzLen * 2 + i))),
                                IntStream.range(headTanRadIdx, headTanRadIdx + 64)
                                        .mapToObj(i -> toFrame(SensorTracker.DataType.XYZ, startPacketNumber + headRadTanLen - (headRadTanLen + headXyzLen - 1) + (i), headXyz.get(i), headXyz.get(headXyzLen + i), headXyz.get(headXyzLen * 2 + i)))));
        // When flight xyz data exists, one extra TOT frame is added at packet startPacketNumber +
        // 4, holding the magnitude sqrt(x² + y² + z²) of head xyz sample 4. The flight tot frames
        // then start at flightStep - 1 instead of flightStep.
        boolean frame1Exists = flightXyzLen > 0;
        Stream<SensorTracker.SensorPacket> flightPackets =
                Stream.concat(
                        IntStream.range(0, frame1Exists ? 1 : 0).mapToObj(i -> toFrame(SensorTracker.DataType.TOT, startPacketNumber + flightStep * i + (frame1Exists ? 1 : 0) * 4, (float) Math.sqrt(Math.pow(headXyz.get(i + 4), 2) +  Math.pow(headXyz.get(headXyzLen + i + 4), 2) + Math.pow(headXyz.get(headXyzLen * 2 + i + 4), 2)))),
                        IntStream.range(0, flightTot.size()).mapToObj(i -> toFrame(SensorTracker.DataType.TOT, startPacketNumber + ((frame1Exists) ? flightStep - 1 : flightStep) + flightStep * i, flightTot.get(i))));
        // Tail frames follow endPacketNumber directly: tan/rad pairs at endPacketNumber + 1 + i,
        // then the tail tot values right after the last pair.
        Stream<SensorTracker.SensorPacket> tailPackets =
                Stream.concat(
                        IntStream.range(0, tailRadTanLen)
                                .mapToObj(i -> toFrame(SensorTracker.DataType.TAN_RAD, endPacketNumber + 1 + i, tailTanRad.get(i), tailTanRad.get(tailRadTanLen + i))),
                        IntStream.range(0, tailTot.size())
                                .mapToObj(i -> toFrame(SensorTracker.DataType.TOT, endPacketNumber + 1 + tailRadTanLen + i, tailTot.get(i))));

        return Stream.concat(headPackets, Stream.concat(flightPackets, tailPackets));
    }

    @Override
    protected void parseFlight(byte b, int buffer, int remaining) {
        topUpAtEnd(1);
        clearFelacsAtStart(1);
        int expectedSize = buffer;
        if (this.flightTotFull()) return;
        if (loggingFlags.get(2)) {
            Log.debug(TAG, "[" + begin + "] Flight tot parsing start expecting " + expectedSize + ", remaining: " + remaining);
            loggingFlags.set(2, false);
        }
        this.decoder.put(b);
        // The reduce keeps only the last element, or 0 for an empty list, so decoding resumes from
        // the last flight tot value.
        Integer last = flightTot.stream().reduce(0, (prev, next) -> next);
        // With flight xyz present, two fewer values are decoded than buffer: buffer 50 expects 48.
        decodeUntilFail(last, flightTot, expectedSize - (flightXyzLen > 0 ? 1 : 0) * 2);
        if (flightTotFull())
            Log.debug(TAG, "[" + begin + "] Flight tot fully parsed (" + flightTot.size() + "), remaining: " + remaining);
        else if (remaining == 0)
            Log.debug(TAG, "[" + begin + "] Flight tot parsed paused with " + flightTot.size() + " parsed.");
    }

    @Override
    protected void parseHead(byte b, int remaining) {
        topUpAtEnd(0);
        clearFelacsAtStart(0);
        if (this.headTanRadFull() && this.headXyzFull())
            return;
        this.decoder.put(b);
        // One delta chain runs through tan/rad and on into xyz. The starting value is the last
        // element of headXyz if it has any, otherwise the last of headTanRad, otherwise 0.
        Integer last = Stream.concat(headTanRad.stream(), headXyz.stream()).reduce(0, (prev, next) -> next);
        if (loggingFlags.get(0)) {
            Log.debug(TAG, "[" + begin + "] Head tan rad parsing start with " + String.format("%02X", b) + ", last " + last + ", remaining: " + remaining);
            loggingFlags.set(0, false);
        }
        // Tan and rad arrive as two blocks of headRadTanLen each. xyz decoding starts only once
        // both blocks are complete.
        if (decodeUntilFail(last, headTanRad, headRadTanLen * 2 )) {
            if (loggingFlags.get(1)) {
                Log.debug(TAG, "[" + begin + "] Head tan rad fully parsed (" + headTanRad.size() + "), remaining: " + remaining);
                Log.debug(TAG, "[" + begin + "] Head xyz parsing start with " + String.format("%02X", b) + ", remaining: " + remaining);
                loggingFlags.set(1, false);
            }
            last = Stream.concat(headTanRad.stream(), headXyz.stream()).reduce(0, (prev, next) -> next);
            // Three axes for head plus flight samples: headXyzLen 80 and flightXyzLen 10 expect
            // 270 values.
            decodeUntilFail(last, headXyz, (headXyzLen * 3) + (flightXyzLen * 3));
            if (headXyzFull())
                Log.debug(TAG, "[" + begin + "] Head xyz parsed, remaining: " + remaining);
            else if (remaining == 0)
                Log.debug(TAG, "[" + begin + "] Head xyz parsing paused with " + headXyz.size() + " parsed");
        }
    }

    @Override
    protected void parseMag(byte b) {
        topUpAtEnd(2);
        clearFelacsAtStart(2);
        // Mag values are not delta-coded. Each completed raw short is transformed by magTrans and
        // appended; while the short is still incomplete the result is empty and nothing is added.
        if (magFull()) return;
        // read single raw value as short
        decoder.puto(b, Decoder::rawShort).map(magTrans::transform).ifPresent(mag::add);
    }

    @Override
    protected void parseTail(byte b, int expectedTot, int remaining) {
        topUpAtEnd(3);
        clearFelacsAtStart(3);
        if (tailTanRadFull() && tailTotFull())
            return;
        this.decoder.put(b);
        // As in the head, one delta chain spans tan/rad and tot.
        Integer last = Stream.concat(tailTanRad.stream(), tailTot.stream()).reduce(0, (prev, next) -> next);
        if (decodeUntilFail(last, tailTanRad, tailRadTanLen * 2)) {
            if (loggingFlags.get(3)) {
                Log.debug(TAG, "[" + begin + "] Tail tan rad parsed, remaining: " + remaining);
                loggingFlags.set(3, false);
            }
            last = Stream.concat(tailTanRad.stream(), tailTot.stream()).reduce(0, (prev, next) -> next);
            // The tot count excludes the tan/rad length: expectedTot 40 with tailRadTanLen 8
            // decodes 32 values.
            decodeUntilFail(last, tailTot, expectedTot - tailRadTanLen);
            if (tailTotFull() && loggingFlags.get(4)) {
                Log.debug(TAG, "[" + begin + "] Tail tot parsed, remaining: " + remaining);
                loggingFlags.set(4, false);
            }
        }
    }
}
