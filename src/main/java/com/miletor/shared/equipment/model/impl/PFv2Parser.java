/*
 * Collects 16-bit sample values that arrive one byte at a time into five lists. parseHead,
 * parseFlight and parseTail each decode through the shared decoder and store a value only when
 * puto yields one. getFrames then turns the filled lists into SensorPacket frames: head frames end
 * at firstP, flight TOT frames follow every fifth position, and tail frames start after lastP.
 * This class never clears the lists.
 */
package com.miletor.shared.equipment.model.impl;

import static java.util.stream.Stream.concat;
import static recognition.SensorTracker.DataType.TAN_RAD;
import static recognition.SensorTracker.DataType.TOT;
import static recognition.SensorTracker.DataType.XYZ;

import com.miletor.shared.equipment.model.SensorDataTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import recognition.SensorTracker.SensorPacket;

public class PFv2Parser extends AbstractPFv2Parser {

  /**
   * Interleaved pairs: even indexes hold unsigned values and odd indexes signed ones, so 384
   * values give 192 TAN_RAD frames.
   */
  private final List<Float> headTanRad = new ArrayList<>();
  /**
   * Triples of signed values; 192 values give 64 XYZ frames.
   */
  private final List<Float> headXyz = new ArrayList<>();
  private final List<Float> flightTot = new ArrayList<>();
  private final List<Float> tailTanRad = new ArrayList<>();
  private final List<Float> tailTot = new ArrayList<>();

  public PFv2Parser(int begin, SensorDataTransformer resultConsumer) {
    super(begin, resultConsumer);
  }

  @Override
  protected Stream<SensorPacket> getFrames(int firstP, int lastP, int spareVars) {
    // Head TAN_RAD frames occupy firstP-255 through firstP-64, one per pair; subList throws if
    // parseHead has not filled the lists.
    Stream<SensorPacket> initial =
        IntStream.range(0, 192)
            .mapToObj(
                i ->
                    toFrame(
                        TAN_RAD,
                        firstP - 255 + i,
                        headTanRad.subList(i * 2, i * 2 + 2).toArray(new Float[0])));
    // XYZ frames follow at firstP-63 through firstP, so the head covers 256 positions ending at
    // firstP.
    Stream<SensorPacket> initialXYZ =
        IntStream.range(0, 64)
            .mapToObj(
                i ->
                    toFrame(
                        XYZ,
                        firstP + 192 - 255 + i,
                        headXyz.subList(i * 3, i * 3 + 3).toArray(new Float[0])));
    // Flight levels land every fifth position: firstP+5, firstP+10, and so on.
    Stream<SensorPacket> shotLevels =
        IntStream.range(0, flightTot.size())
            .mapToObj(
                i -> toFrame(TOT, (firstP + 5 + i * 5), flightTot.get(i)));
    // Tail TAN_RAD frames fill lastP+1 through lastP+64.
    Stream<SensorPacket> tail =
        IntStream.range(0, 64)
            .mapToObj(
                i ->
                    toFrame(
                        TAN_RAD,
                        lastP + 1 + i,
                        tailTanRad.subList(i * 2, i * 2 + 2).toArray(new Float[0])));
    // One TOT frame per tail value, starting at lastP+65.
    Stream<SensorPacket> tailTot =
        IntStream.range(0, this.tailTot.size())
            .mapToObj(
                i ->
                    toFrame(
                        TOT,
                        lastP + 1 + 64 + i,
                        this.tailTot.subList(i, i + 1).toArray(new Float[0])));
    return concat(concat(concat(initial, initialXYZ), shotLevels), concat(tail, tailTot));
  }

  @Override
  protected boolean parseFlight(byte b, int maxFlightLevels, int remaining) {
    // Once maxFlightLevels values are stored, returns true without decoding b.
    if (flightTot.size() < maxFlightLevels) {
      decoder.puto(b, Decoder::rawUshort).map(Integer::floatValue).ifPresent(flightTot::add);
      return false;
    }
    return true;
  }

  @Override
  protected boolean parseHead(byte b, int remaining) {
    int length = headTanRad.size();
    if (length < 384) {
      // The parity of the count chooses the decoding: the first value of each pair is unsigned and
      // the second is signed.
      if ((length & 1) == 0) {
        decoder.puto(b, Decoder::rawUshort).map(Integer::floatValue).ifPresent(headTanRad::add);
      } else {
        decoder.puto(b, Decoder::rawShort).map(Short::floatValue).ifPresent(headTanRad::add);
      }
      return false;
    }
    // After the 384 TAN_RAD values, 192 signed XYZ values are read; returns true only when both
    // lists are full, leaving that call's byte undecoded.
    if (headXyz.size() < 192) {
      decoder.puto(b, Decoder::rawShort).map(Short::floatValue).ifPresent(headXyz::add);
      return false;
    }
    return true;
  }

  @Override
  protected int parseTail(byte b, int remaining, int left) {
    int length = tailTanRad.size();
    if (length < 128) {
      if ((length & 1) == 0) {
        decoder.puto(b, Decoder::rawUshort).map(Integer::floatValue).ifPresent(tailTanRad::add);
      } else {
        decoder.puto(b, Decoder::rawShort).map(Short::floatValue).ifPresent(tailTanRad::add);
      }
    } else if (tailTot.size() < remaining - 64) {
      decoder.puto(b, Decoder::rawUshort).map(Integer::floatValue).ifPresent(tailTot::add);
    }
    // Returns the tail frames still missing, counting each TAN_RAD pair as one frame: with
    // remaining 70, 128 TAN_RAD values and 6 TOT values give 70 - 64 - 6 = 0.
    return remaining - tailTanRad.size() / 2 - tailTot.size();
  }
}
