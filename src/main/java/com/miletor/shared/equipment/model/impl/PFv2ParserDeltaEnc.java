/*
 * Decodes the same record layout as a chain of deltas: each value is the previous value in its
 * chain plus a varByte delta, stored as Integer and widened to float only when frames are built.
 * The head chain runs through headTanRad and then headXyz without restarting. The flight chain
 * starts at 0, and the tail chain runs through tailTanRad and then tailTot. Head sizes come from
 * the constructor; getFrames turns XYZ samples beyond 64 into TAN_RAD frames and, when
 * FLIGHT_XYZ_LEN is positive, derives one extra TOT frame.
 */
package com.miletor.shared.equipment.model.impl;

import static java.lang.Math.pow;
import static java.lang.Math.sqrt;
import static java.util.stream.Stream.concat;
import static recognition.SensorTracker.DataType.TAN_RAD;
import static recognition.SensorTracker.DataType.TOT;
import static recognition.SensorTracker.DataType.XYZ;

import com.miletor.shared.equipment.model.SensorDataTransformer;
import com.miletor.shared.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import recognition.SensorTracker.SensorPacket;

public class PFv2ParserDeltaEnc extends AbstractPFv2Parser {

  /**
   * Planar layout: index i holds the first value and index i+192 the second value of head frame i.
   */
  private final List<Integer> headTanRad = new ArrayList<>();
  /**
   * Read in planes of 64: indexes i, i+64 and i+128 give the three values of frame i.
   */
  private final List<Integer> headXyz = new ArrayList<>();
  private final List<Integer> flightTot = new ArrayList<>();
  private final List<Integer> tailTanRad = new ArrayList<>();
  private final List<Integer> tailTot = new ArrayList<>();

  private final int HEAD_TAN_RAD_LEN;
  private final int HEAD_XYZ_LEN;
  private final int FLIGHT_XYZ_LEN;

  public PFv2ParserDeltaEnc(int begin, SensorDataTransformer resultConsumer) {
    super(begin, resultConsumer);
    this.HEAD_TAN_RAD_LEN = 192;
    this.HEAD_XYZ_LEN = 64;
    this.FLIGHT_XYZ_LEN = 0;
    Log.debug(
        TAG,
        "["
            + begin
            + "] HEAD_TAN_RAD_LEN = "
            + HEAD_TAN_RAD_LEN
            + ", HEAD_XYZ_LEN = "
            + HEAD_XYZ_LEN
            + ", FLIGHT_XYZ_LEN = "
            + FLIGHT_XYZ_LEN);
  }

  /**
   * Lets a subclass set the head TAN_RAD, head XYZ and flight XYZ sizes; the public constructor
   * uses 192, 64 and 0.
   */
  protected PFv2ParserDeltaEnc(
      int begin,
      SensorDataTransformer resultConsumer,
      int headTanRadLen,
      int headXyzLen,
      int flightXyzLen) {
    super(begin, resultConsumer);
    this.HEAD_TAN_RAD_LEN = headTanRadLen;
    this.HEAD_XYZ_LEN = headXyzLen;
    this.FLIGHT_XYZ_LEN = flightXyzLen;
    Log.debug(
        TAG,
        "["
            + begin
            + "] HEAD_TAN_RAD_LEN = "
            + headTanRadLen
            + ", HEAD_XYZ_LEN = "
            + headXyzLen
            + ", FLIGHT_XYZ_LEN = "
            + flightXyzLen);
  }

  @Override
  protected Stream<SensorPacket> getFrames(int firstP, int lastP, int spareVars) {
    // offset counts XYZ samples beyond 64; with the default 64 it is 0 and the middle stream is
    // empty. With HEAD_XYZ_LEN 96 the offset is 32: headTanRad gives frames at firstP-255 to
    // firstP-96, headXyz indexes 0-31 give TAN_RAD frames at firstP-95 to firstP-64, and indexes
    // 32-95 give XYZ frames at firstP-63 to firstP.
    int offset = HEAD_XYZ_LEN - 64;
    // Each derived TAN_RAD frame takes sqrt(headXyz[i]^2 + headXyz[i+128]^2) as its first value
    // and headXyz[i+64] as its second.
    Stream<SensorPacket> initial =
        concat(
            IntStream.range(offset, 192)
                .mapToObj(
                    i ->
                        toFrame(
                            TAN_RAD,
                            firstP - 255 + (i - offset),
                            headTanRad.get(i).floatValue(),
                            headTanRad.get(i + 192).floatValue())),
            concat(
                IntStream.range(0, offset)
                    .mapToObj(
                        i ->
                            toFrame(
                                TAN_RAD,
                                firstP - 255 + (i + 192 - offset),
                                (float)
                                    sqrt(
                                        pow(headXyz.get(i), 2.0)
                                            + pow(headXyz.get(i + 128), 2.0)),
                                headXyz.get(i + 64).floatValue())),
                IntStream.range(offset, offset + 64)
                    .mapToObj(
                        i ->
                            toFrame(
                                XYZ,
                                firstP + 192 - 255 + (i - offset),
                                headXyz.get(i).floatValue(),
                                headXyz.get(i + 64).floatValue(),
                                headXyz.get(i + 128).floatValue()))));

    // one extra TOT frame computed from the flight xyz sample, if present
    int flightXyzFrames = FLIGHT_XYZ_LEN > 0 ? 1 : 0;
    // A flight XYZ sample moves the flight TOT frames one position earlier, to firstP+4, firstP+9,
    // and so on, instead of firstP+5, firstP+10.
    int flightTotOffset =
        FLIGHT_XYZ_LEN > 0
            ? 4
            : 5;
    // The derived TOT frame sits at firstP+4 and holds the magnitude of headXyz indexes 4, 68 and
    // 132; when FLIGHT_XYZ_LEN is 0 its range is empty.
    Stream<SensorPacket> shotLevels =
        concat(
            IntStream.range(0, flightXyzFrames)
                .mapToObj(
                    i ->
                        toFrame(
                            TOT,
                            firstP + i * 5 + flightXyzFrames * 4,
                            (float)
                                sqrt(
                                    pow(headXyz.get(i + 4), 2.0)
                                        + pow(headXyz.get(i + 64 + 4), 2.0)
                                        + pow(headXyz.get(i + 128 + 4), 2.0)))),
            IntStream.range(0, flightTot.size())
                .mapToObj(
                    i -> toFrame(TOT, (firstP + flightTotOffset + i * 5), flightTot.get(i).floatValue())));

    // 64 TAN_RAD frames at lastP+1 to lastP+64 pair tailTanRad[i] with tailTanRad[i+64], followed
    // by TOT frames starting at lastP+65.
    Stream<SensorPacket> tail =
        concat(
            IntStream.range(0, 64)
                .mapToObj(
                    i ->
                        toFrame(
                            TAN_RAD,
                            lastP + 1 + i,
                            tailTanRad.get(i).floatValue(),
                            tailTanRad.get(i + 64).floatValue())),
            IntStream.range(0, this.tailTot.size())
                .mapToObj(
                    i ->
                        toFrame(
                            TOT,
                            lastP + 1 + 64 + i,
                            this.tailTot.get(i).floatValue())));
    return concat(concat(initial, shotLevels), tail);
  }

  @Override
  protected boolean parseFlight(byte b, int maxFlightLevels, int remaining) {
    int flightLevel = flightTot.size();
    if (flightTot.size() == 0) {
      Log.debug(TAG, "[" + begin + "] Flight tot parsing start expecting " + maxFlightLevels + ", remaining: " + remaining);
    }
    // A flight XYZ sample reduces the stored flight values by two: with maxFlightLevels 10 it
    // stores 8 when FLIGHT_XYZ_LEN is positive and 10 otherwise. Once the limit is reached,
    // returns true without decoding b.
    if (flightLevel < maxFlightLevels - (FLIGHT_XYZ_LEN > 0 ? 1 : 0) * 2) {
      // last is the most recent flight value, or 0 before the first one, so each delta is added to
      // its predecessor.
      Integer last =
          flightTot.stream().reduce(0, (r, e) -> e);
      decoder.puto(b, Decoder::varByte)
          .map(e -> last + e)
          .ifPresent(flightTot::add);
      if (remaining == 0) {
        Log.debug(TAG, "[" + begin + "] Flight tot parsed paused with " + flightTot.size() +
            " parsed.");
      }
      if (flightTot.size() == maxFlightLevels - (FLIGHT_XYZ_LEN > 0 ? 1 : 0) * 2) {
        Log.debug(TAG, "[" + begin + "] Flight tot fully parsed (" + flightTot.size() + "), remaining: " + remaining);
      }
      return false;
    }
    return true;
  }

  @Override
  protected boolean parseHead(byte b, int remaining) {
    int length = headTanRad.size();
    // sum is not a total. It is the last decoded head value across both lists, or 0 when both are
    // empty, so the delta chain continues from headTanRad into headXyz.
    Integer sum = concat(this.headTanRad.stream(), this.headXyz.stream())
        .reduce(0, (r, e) -> e);
    if (headTanRad.size() == 0) {
      Log.debug(TAG, "[" + begin + "] Head tan rad parsing start with " + String.format("%02X", b) + ", last " + sum + ", remaining: " + remaining);
    }
    // HEAD_TAN_RAD_LEN*2 values, 384 by default, fill both planes before any XYZ value is read.
    if (length < HEAD_TAN_RAD_LEN * 2) {
      decoder.puto(b, Decoder::varByte)
          .map(e -> sum + e)
          .ifPresent(headTanRad::add);
      if (headTanRad.size() == HEAD_TAN_RAD_LEN * 2) {
        Log.debug(TAG, "[" + begin + "] Head tan rad fully parsed (" + headTanRad.size() + "), remaining: " + remaining);
      }
      return false;
    }
    // The XYZ block also holds the flight XYZ values: with the defaults, 64*3 + 0*3 = 192 values.
    // Returns true only after both blocks are full, leaving that call's byte undecoded.
    if (headXyz.size() < HEAD_XYZ_LEN * 3 + FLIGHT_XYZ_LEN * 3) {
      if (headXyz.size() == 0) {
        Log.debug(TAG, "[" + begin + "] Head xyz parsing start with " + String.format("%02X", b) + ", remaining: " + remaining);
      }
      decoder.puto(b, Decoder::varByte)
          .map(e -> sum + e)
          .ifPresent(headXyz::add);
      if (remaining == 0) {
        Log.debug(TAG, "[" + begin + "] Head xyz parsing paused with " + headXyz.size() + " parsed");
      }
      if (headXyz.size() == HEAD_XYZ_LEN * 3 + FLIGHT_XYZ_LEN * 3) {
        Log.debug(TAG, "[" + begin + "] Head xyz parsed, remaining: " + remaining);
      }
      return false;
    }
    return true;
  }

  @Override
  protected int parseTail(byte b, int remaining, int left) {
    int length = tailTanRad.size();
    // Uses the same last-value rule as the head: the tail chain starts at 0 and continues from
    // tailTanRad into tailTot.
    Integer sum = concat(this.tailTanRad.stream(), this.tailTot.stream())
        .reduce(0, (r, e) -> e);
    // 128 values make the two 64-value planes that getFrames reads.
    if (length < 128) {
      decoder.puto(b, Decoder::varByte)
          .map(e -> sum + e)
          .ifPresent(tailTanRad::add);
      if (tailTanRad.size() == 128) {
        Log.debug(TAG, "[" + begin + "] Tail tan rad parsed, remaining: " + left);
      }
    } else {
      int l = tailTot.size();
      // r is the number of tail TOT values allowed: remaining minus the 64 TAN_RAD frames.
      int r = remaining - 64;
      if (l < r) {
        decoder.puto(b, Decoder::varByte)
            .map(e -> sum + e)
            .ifPresent(tailTot::add);
        if (tailTot.size() == r) {
          Log.debug(TAG, "[" + begin + "] Tail tot parsed, remaining: " + left);
        }
      }
    }
    // Returns the tail frames still missing, one per TAN_RAD pair plus one per TOT value; with
    // remaining 66 and a full tail it is 66 - 64 - 2 = 0.
    return remaining - tailTanRad.size() / 2 - tailTot.size();
  }

}
