/*
 * Parses a record one byte at a time: bytes for parseHead, then an int end time, an rssi byte,
 * flight bytes for parseFlight, an optional magnetometer block, and finally bytes for parseTail.
 * The nullable fields work as a state machine in which each empty field is filled in turn by
 * decoder.puto, which yields a value only once enough bytes have been gathered. When parseTail
 * returns 0, parse appends to the collector a HEADER packet, the frames from getFrames and the
 * magnetometer frames, and then returns true.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.model.SensorDataTransformer;
import com.miletor.shared.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import recognition.SensorTracker.DataType;
import recognition.SensorTracker.SensorPacket;

public abstract class AbstractPFv2Parser extends DataParser {

    int nrem;
    int nflight;
    Integer magB;
    Integer end;
    Integer magLen;
    final int begin;
    Byte rssi;
    protected final String TAG = getClass().getSimpleName();
    protected final Decoder decoder = new Decoder();
    private final List<Float> mag = new ArrayList<>();

    private final SensorDataTransformer magTrans;

    public AbstractPFv2Parser(int begin, SensorDataTransformer magTrans) {
        this.magTrans = magTrans;
        this.begin = begin;
    }

    @Override
    protected boolean parse(final byte b, int remaining, List<SensorPacket> collector) {
        int r = -1;
        if (parseHead(b, remaining)) {
            if (end == null)
                decoder.puto(b, Decoder::rawInt).ifPresent(end -> {
                    this.end = end;
                    // Derives the flight and tail counts from the time span: begin 100 and end 600
                    // give nflight 100 and nrem 137.
                    nflight = (end - begin) / 5;
                    nrem = 237 - nflight;
                });
            else if (rssi == null)
                decoder.puto(b, Decoder::rawByte).ifPresent(rssi -> this.rssi = rssi);
            else if (magB == null || magLen == null || mag.size() >= magLen) {
                if (parseFlight(b, nflight, remaining)) {
                    if (magLen == null)
                        decoder.puto(b, Decoder::rawUshort).ifPresent(len -> magLen = len / 2);
                    else if (magLen > 0 && magB == null)
                        decoder.puto(b, Decoder::rawInt).ifPresent(base -> magB = base);
                    else if (mag.size() >= magLen)
                        r = parseTail(b, nrem, remaining);
                    else decoder.puto(b, Decoder::rawShort).map(magTrans::transform).ifPresent(mag::add);
                }
            } else {
                if (mag.isEmpty())
                    Log.debug(TAG, "[" + begin + "] Mag data parsing start, remaining: " + remaining);

                decoder.puto(b, Decoder::rawShort).map(magTrans::transform).ifPresent(mag::add);

                if (mag.size() == magLen)
                    Log.debug(TAG, "[" + begin + "] Mag data parsed, len: " + mag.size() + ", remaining: " + remaining);
            }
        }
        final boolean done = r == 0;
        if (done) {
            // The meta array has four values when a magnetometer base was read and three
            // otherwise.
            final float[] meta = magB != null ? new float[]{begin, end, rssi, magB} : new float[]{begin, end, rssi};

            Log.debug(TAG, "Head meta: " + Arrays.toString(meta));
            collector.add(new SensorPacket(DataType.HEADER, meta, 0));
            getFrames(begin, end, 5).forEach(collector::add);
            // magnetometer values are grouped in triples, one frame each
            IntStream.range(0, mag.size() / 3).mapToObj(i -> toFrame(DataType.MAG, magB + i * 8, mag.subList(i * 3, i * 3 + 3).toArray(new Float[]{}))).forEach(collector::add);
        }
        return done;
    }

    protected abstract Stream<SensorPacket> getFrames(int begin, int end, int period);

    protected abstract boolean parseFlight(byte b, int remaining, int cursor);

    protected abstract boolean parseHead(byte b, int cursor);

    protected abstract int parseTail(byte b, int remaining, int cursor);

    /**
     * Unboxes the values into a primitive array for SensorPacket.
     */
    protected static SensorPacket toFrame(DataType type, Integer time, Float... values) {
        float[] data = new float[values.length];
        IntStream.range(0, values.length).forEach(i -> data[i] = values[i]);
        return new SensorPacket(type, data, time);
    }
}
