/*
 * Calibrates a reference magnetic field and spin-axis tilt from magnetometer samples of spinning
 * shots. Per shot, magShotDirNN aligns normalised samples with the spin axis, fits rate, phase and
 * axial component with refinePhaseShift and refineTilt, de-spins them into a static field and
 * derives two pairs of candidate rotation matrices. Per session, calibrateSession loads the
 * Calibration asynchronously, calibrateShots gathers static values and directions, and
 * runGlobalSearch fits azimuth, elevation and tilt over random shot subsets before they are
 * stored. calculateShotDirections reads that calibration back to set each solvable shot's
 * direction and tilt. Callees fill mutable holder objects, and SolverConfig is shared and mutated.
 */
package com.miletor.shared.modules;

import com.miletor.shared.equipment.BallManager;
import com.miletor.shared.model.Calibration;
import com.miletor.shared.model.Session;
import com.miletor.shared.model.Shot;
import com.miletor.shared.services.PersistenceService;
import com.miletor.shared.util.Log;

import org.apache.commons.math4.legacy.analysis.MultivariateFunction;
import org.apache.commons.math4.legacy.linear.LUDecomposition;
import org.apache.commons.math4.legacy.linear.MatrixUtils;
import org.apache.commons.math4.legacy.linear.QRDecomposition;
import org.apache.commons.math4.legacy.linear.RealMatrix;
import org.apache.commons.math4.legacy.linear.RealMatrixPreservingVisitor;
import org.apache.commons.math4.legacy.linear.RealVector;
import org.apache.commons.math4.legacy.linear.SingularValueDecomposition;
import org.apache.commons.math4.legacy.optim.InitialGuess;
import org.apache.commons.math4.legacy.optim.MaxEval;
import org.apache.commons.math4.legacy.optim.PointValuePair;
import org.apache.commons.math4.legacy.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math4.legacy.optim.nonlinear.scalar.MultivariateOptimizer;
import org.apache.commons.math4.legacy.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math4.legacy.optim.nonlinear.scalar.noderiv.NelderMeadTransform;
import org.apache.commons.math4.legacy.optim.nonlinear.scalar.noderiv.Simplex;
import org.apache.commons.math4.legacy.optim.nonlinear.scalar.noderiv.SimplexOptimizer;
import org.apache.commons.math4.legacy.stat.descriptive.moment.Variance;
import org.apache.commons.numbers.complex.Complex;

import kotlin.Pair;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.math4.legacy.exception.TooManyEvaluationsException;

/**
 * Abstract: subclasses supply the SVD, determinant and result-building steps (decomposeSvd,
 * determinantOf, buildMagResult). persistenceService, ballManager and helpers such as
 * normalizeMagField, lineSearch and solveCholesky are inherited from CalibrationBase. The class
 * declares no solver state of its own; all state of a run lives in SolverConfig and the holder
 * objects passed in.
 */
public abstract class SpinAxisCalibrator extends CalibrationBase {
    private static final BigDecimal ONE = BigDecimal.valueOf(1L);
    private static final BigDecimal TWO = BigDecimal.valueOf(2L);
    private static final BigDecimal NEG_ONE = BigDecimal.valueOf(-1L);
    private static final BigDecimal PI_DECIMAL = BigDecimal.valueOf(Math.PI);
    /**
     * Tag passed to each Log call in the class, including those made from the inner cost
     * functions.
     */
    protected final String logTag = SpinAxisCalibrator.class.getSimpleName();

    protected SpinAxisCalibrator() {
    }

    /**
     * Angular misfit of a rotating unit-vector model against the measured field, with its gradient
     * and Hessian in (rate, phase, axial). field has three rows of n samples (x, y, z in the
     * spin-aligned basis) and times has n entries; the model at time t is (radial·sin θ, axial,
     * radial·cos θ) with θ = rate·t + phase and radial = √(1 − axial²). refineTilt calls it
     * directly and lineSearch reaches it through evaluateWithTimes; results are written into out
     * rather than returned.
     */
    static void evaluateCostAndGradient(double[] params, double[][] field, double[] times, EvalResult out) {
        int length = field[0].length;
        double rate = params[0];
        double phase = params[1];
        // Clamping axial just inside (−1, 1) keeps radial positive, so the axial/radial ratios
        // below stay finite. Example: params[2] = 1.2 becomes 0.999999999999 and radial is about
        // 1.4e-6 instead of NaN.
        double axial = Math.max(-0.999999999999, Math.min(0.999999999999, params[2]));
        double radial = Math.sqrt(1.0 - Math.pow(axial, 2.0));
        // One phase angle per sample, θ = rate·t + phase; sinTerms and cosTerms are reused by the
        // derivatives below.
        double[] angles = Arrays.stream(times).map(t -> rate * t + phase).toArray();
        double[] sinTerms = Arrays.stream(angles).map(Math::sin).toArray();
        double[] cosTerms = Arrays.stream(angles).map(Math::cos).toArray();
        // The dot product is split into three per-sample terms, x·sin θ, y and z·cos θ, each later
        // scaled by radial or axial; keeping the unscaled parts lets the derivatives reuse them.
        double[] sinScale = MathUtil.multiplyElementwise(field[0], sinTerms);
        double[] axialRow = field[1].clone();
        double[] cosScale = MathUtil.multiplyElementwise(field[2], cosTerms);
        double[] sinArgs = CalibrationBase.scaleEachBy(sinScale, radial);
        double[] axialArgs = CalibrationBase.scaleEachBy(axialRow, axial);
        double[] cosArgs = CalibrationBase.scaleEachBy(cosScale, radial);
        // cosine between measured and modelled field, kept below 1 for acos
        double[] dots = Arrays.stream(MathUtil.add(MathUtil.add(sinArgs, axialArgs), cosArgs)).map(d -> Math.min(0.999999999999, d)).toArray();
        // The cost is the mean angle in radians between each sample and the model. Example: dots
        // of 1 (capped), 0 and 0.5 give angles of about 0, 1.571 and 1.047, mean ≈ 0.873.
        double sum = Arrays.stream(dots).map(Math::acos).sum();
        double count = length;
        double cost = sum / count;
        // dotByPhase is the derivative of the dot product with respect to θ: radial·(x·cos θ −
        // z·sin θ). Since ∂θ/∂phase = 1 and ∂θ/∂rate = t, it serves both the phase and the rate
        // derivatives.
        double[] cosScaleB = MathUtil.multiplyElementwise(field[0], cosTerms);
        double[] sinScaleB = MathUtil.multiplyElementwise(field[2], sinTerms);
        double[] dotByPhase = MathUtil.difference(CalibrationBase.scaleEachBy(cosScaleB, radial), CalibrationBase.scaleEachBy(sinScaleB, radial));
        // acosSlope = 1/√(1 − d²) is the magnitude of d(acos d)/dd; the cap below 1 keeps it
        // finite. With cost = mean acos(d), each gradient entry is −mean(acosSlope·∂d/∂p), which
        // is why the sums below are negated.
        double[] acosSlope = Arrays.stream(dots).map(d -> 1.0 / Math.sqrt(1.0 - Math.pow(d, 2.0))).toArray();
        double[] gradient = new double[3];
        // The rate derivative carries the extra factor t from ∂θ/∂rate; the phase derivative just
        // below has none.
        gradient[0] = -Arrays.stream(MathUtil.multiplyElementwise(acosSlope, MathUtil.multiplyElementwise(times, dotByPhase))).sum() / count;
        gradient[1] = -Arrays.stream(MathUtil.multiplyElementwise(acosSlope, dotByPhase)).sum() / count;
        // ∂d/∂axial = y − (axial/radial)·(x·sin θ + z·cos θ), because ∂radial/∂axial =
        // −axial/radial; negatedRadial holds −(x·sin θ + z·cos θ) before scaling by that ratio.
        double[] negatedRadial = MathUtil.difference(CalibrationBase.scaleEachBy(sinScale, -1.0), cosScale);
        double ratio = axial / radial;
        gradient[2] = -Arrays.stream(MathUtil.multiplyElementwise(acosSlope, MathUtil.add(CalibrationBase.scaleEachBy(negatedRadial, ratio), axialRow))).sum() / count;
        // Second derivatives of mean acos(d) take the form mean(acosSlope·(−∂²d) −
        // acosCurvature·d·∂d/∂p·∂d/∂q), with acosCurvature = (1 − d²)^(−3/2). curvatureTerms
        // precomputes acosCurvature·d using the unclamped dot product.
        double[] timesSquared = Arrays.stream(times).map(t -> Math.pow(t, 2.0)).toArray();
        double[] acosCurvature = Arrays.stream(dots).map(d -> 1.0 / Math.pow(1.0 - Math.pow(d, 2.0), 1.5)).toArray();
        double[] radialArgs = MathUtil.add(sinArgs, cosArgs);
        double[] curvatureTerms = MathUtil.multiplyElementwise(acosCurvature, MathUtil.add(radialArgs, axialArgs));
        // For rate the second derivative of d is −t² times the radial parts of d, so rateRate =
        // mean(acosSlope·t²·radialArgs − acosCurvature·d·t²·dotByPhase²). phasePhase below is the
        // same without t².
        double rateRate = Arrays.stream(MathUtil.difference(MathUtil.multiplyElementwise(acosSlope, MathUtil.multiplyElementwise(timesSquared, radialArgs)),
                MathUtil.multiplyElementwise(curvatureTerms, MathUtil.multiplyElementwise(timesSquared, MathUtil.multiplyElementwise(dotByPhase, dotByPhase))))).sum() / count;
        double phasePhase = Arrays.stream(MathUtil.difference(MathUtil.multiplyElementwise(acosSlope, radialArgs),
                MathUtil.multiplyElementwise(curvatureTerms, MathUtil.multiplyElementwise(dotByPhase, dotByPhase)))).sum() / count;
        double[] radialSum = MathUtil.add(sinScale, cosScale);
        double negativeRatio = -axial / radial;
        double[] dotByAxial = MathUtil.add(CalibrationBase.scaleEachBy(radialSum, negativeRatio), axialRow);
        // Same pattern with dotByAxial in place of dotByPhase; the slope part is −∂²d/∂axial² =
        // (x·sin θ + z·cos θ)/radial³, written as the two terms axial²/radial³ and 1/radial that
        // add up to it.
        double axialAxial = Arrays.stream(MathUtil.difference(MathUtil.multiplyElementwise(acosSlope,
                MathUtil.add(CalibrationBase.scaleEachBy(MathUtil.add(sinScale, cosScale), Math.pow(axial, 2.0) / Math.pow(1.0 - Math.pow(axial, 2.0), 1.5)),
                CalibrationBase.divideEach(MathUtil.add(sinScale, cosScale), radial))),
                MathUtil.multiplyElementwise(curvatureTerms, MathUtil.multiplyElementwise(dotByAxial, dotByAxial)))).sum() / count;
        // Mixed entries pair the two first derivatives in the curvature part and use the mixed
        // second derivative of d in the slope part; ratePhase is phasePhase with one extra factor
        // t.
        double ratePhase = Arrays.stream(MathUtil.difference(MathUtil.multiplyElementwise(MathUtil.multiplyElementwise(acosSlope, times), radialArgs),
                MathUtil.multiplyElementwise(MathUtil.multiplyElementwise(MathUtil.multiplyElementwise(curvatureTerms, times), dotByPhase), dotByPhase))).sum() / count;
        // The axial mixed entries use (axial/radial)·(x·cos θ − z·sin θ), which is
        // −∂²d/∂phase∂axial, with an extra factor t for the rate entry.
        double rateAxial = Arrays.stream(MathUtil.difference(MathUtil.multiplyElementwise(MathUtil.multiplyElementwise(CalibrationBase.scaleEachBy(acosSlope, ratio), times), MathUtil.difference(cosScaleB, sinScaleB)),
                MathUtil.multiplyElementwise(curvatureTerms, MathUtil.multiplyElementwise(times, MathUtil.multiplyElementwise(dotByPhase,
                        MathUtil.add(CalibrationBase.scaleEachBy(MathUtil.add(sinScale, cosScale), negativeRatio), axialRow)))))).sum() / count;
        double phaseAxial = Arrays.stream(MathUtil.difference(MathUtil.multiplyElementwise(CalibrationBase.scaleEachBy(acosSlope, ratio), MathUtil.difference(cosScaleB, sinScaleB)),
                MathUtil.multiplyElementwise(curvatureTerms, MathUtil.multiplyElementwise(dotByPhase,
                        MathUtil.add(CalibrationBase.scaleEachBy(MathUtil.add(sinScale, cosScale), negativeRatio), axialRow))))).sum() / count;
        // The Hessian is symmetric: each mixed entry is computed once and placed on both sides of
        // the diagonal.
        double[][] hessian = new double[3][];
        double[] firstRow = new double[3];
        firstRow[0] = rateRate;
        firstRow[1] = ratePhase;
        firstRow[2] = rateAxial;
        hessian[0] = firstRow;
        hessian[1] = new double[]{ratePhase, phasePhase, phaseAxial};
        hessian[2] = new double[]{rateAxial, phaseAxial, axialAxial};
        // All three outputs are written into the caller's EvalResult; refineTilt creates a fresh
        // one per evaluation.
        out.value = cost;
        out.gradient = gradient;
        out.hessian = hessian;
    }

    /**
     * Starting simplex for a one-dimensional Nelder–Mead search, sized from the start value by
     * toVector. Example: 0.3 gives a side of 0.315; 0 gives 0.00025.
     */
    static Simplex wrapAsVector(double val) {
        return toVector(new double[]{val});
    }

    /**
     * Builds len + 1 starting vertices as a lower-triangular table: row 0 is all zeros and row i
     * holds the first i input entries scaled by scaleSample. Example: input (0.2, 0, −1) gives
     * rows (0, 0, 0), (0.21, 0, 0), (0.21, 0.00025, 0), (0.21, 0.00025, −1.05). optimizeSpinParams
     * passes the result to the optimizer as its starting simplex.
     */
    static Simplex buildScaledMatrix(double[] input) {
        int len = input.length;
        int rows = len + 1;
        double[][] mat = new double[rows][len];
        for (int i = 1; i < rows; i++) {
            for (int j = 0; j < i; j++) {
                mat[i][j] = scaleSample(input[j]);
            }
        }
        return Simplex.of(mat);
    }

    /**
     * Draws j distinct indices from 0 … i − 1 in random order by shuffling the full range with
     * Collections.shuffle. j = 0 yields an empty array; j > i makes subList throw
     * IndexOutOfBoundsException, so callers must keep the sample no larger than the pool.
     */
    protected static int[] randomSubset(int i, int j) {
        List<Integer> indices = IntStream.range(0, i).boxed().collect(Collectors.toList());
        Collections.shuffle(indices);
        return indices.subList(0, j).stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Mean after dropping percent/2 percent of the values at each end, rounded down. The input
     * array is sorted in place, so the caller's order changes. Example: ten values at 25 percent
     * give trim = ⌊10·0.25/2⌋ = 1, so data[1] … data[8] are averaged; with three values trim is 0
     * and all are used.
     */
    protected static double trimmedMean(double[] data, int percent) {
        if (data.length == 0) {
            return Double.NaN;
        }
        int trim = (int) (data.length * (percent / 100.0) / 2.0);
        Arrays.sort(data);
        if (data.length == 1) {
            return data[0];
        }
        if (data.length == 2) {
            return (data[0] + data[1]) / 2.0;
        }
        return Arrays.stream(Arrays.copyOfRange(data, trim, data.length - trim)).average().getAsDouble();
    }

    /**
     * Returns a unit vector perpendicular to vector, built by zeroing one coordinate: with |v0| >
     * 0.1 it is (−v1/v0, 1, 0), else with |v1| > 0.1 (1, −v0/v1, 0), else (1, 1, −(v0 + v1)/v2).
     * Each choice has zero dot product with vector. Example: (1, 0, 0) gives (0, 1, 0). The last
     * form divides by vector[2], so a vector with both leading entries within 0.1 of zero needs a
     * nonzero third entry.
     */
    private double[] normalizedAxis(double[] vector) {
        double[] flat = {1.0D, 1.0D, -(vector[1] + vector[0]) / vector[2]};
        if (Math.abs(vector[0]) > 0.1D) {
            flat[0] = -vector[1] / vector[0];
            flat[2] = 0.0D;
        } else if (Math.abs(vector[1]) > 0.1D) {
            flat[1] = -vector[0] / vector[1];
            flat[2] = 0.0D;
        }

        // Dividing by the Euclidean length makes the result a unit vector; e.g. (−0.5, 1, 0) has
        // length ≈ 1.118 and becomes (−0.447, 0.894, 0).
        double rowSum = Math.sqrt(Arrays.stream(MathUtil.multiplyElementwise(flat, flat)).sum());
        for (int i = 0; i < 3; i++) {
            flat[i] /= rowSum;
        }

        return flat;
    }

    /**
     * Hands nine per-shot arrays to buildMagResult, after conversion to float, in a fixed order:
     * the phase-rotated acceleration, the accelerations rotated by dcm1, dcm2, dcmBc1 and dcmBc2,
     * the two flattened branch-angle tables and the two spin-axis vectors. Subclasses reading them
     * depend on this order.
     */
    private MagResult toFitResult(ShotOutput result) {
        return fitFromArrays(result.rotatedAcceleration, result.dcm1Acceleration, result.dcm2Acceleration,
                result.dcmBc1Acceleration, result.dcmBc2Acceleration, result.branch1Flat, result.branch2Flat, result.sac1, result.sac2);
    }

    /**
     * Runs as the callback of the calibration lookup in calibrateSession, so it executes when
     * persistenceService delivers the list; only the first returned calibration is used. Each shot
     * is filtered and turned into ShotData with a static value and a direction from its x
     * position, and the kept shots go to runGlobalSearch. The fitted azimuth, elevation and tilt
     * then go into both config and the calibration, which is stored. Failures are reported with −1
     * for lookup problems and −2 when no fit is found.
     */
    private void calibrateShots(ProgressListener listener, String calibrationId, List shots, SolverConfig config, Double inclination, List calibrations) {
        if (calibrations.isEmpty()) {
            listener.onProgress(-1.0D, "No calibration found with id " + calibrationId, null);
            return;
        }
        Calibration calibration = (Calibration) calibrations.get(0);
        if (calibration == null) {
            listener.onProgress(-1.0D, "Session has no calibration", null);
            return;
        }
        // The progress total allows six units per shot plus one per search iteration; the loop
        // below advances it once for each shot, whether kept or skipped.
        Progress progress = new Progress(shots.size() * 6 + config.searchIterations, listener);
        List<ShotData> data = new ArrayList<>(shots.size());
        // Skipped shots are logged and counted but never added: ignored shots, shots that cannot
        // be converted, shots without magnetometer samples and shots without acceleration data.
        for (Shot shot : (List<Shot>) shots) {
            if (shot.getIgnored()) {
                Log.debug(logTag, "Shot: " + shot.getIdentifier() + " is ignored");
                progress.step();
                continue;
            }
            ShotData shotData = buildShotDataUncalibrated(shot);
            if (shotData == null) {
                Log.debug(logTag, "Shot: " + shot.getIdentifier() + " could not be converted");
                progress.step();
                continue;
            }
            if (shotData.magX.length == 0) {
                Log.debug(logTag, "Shot: " + shot.getIdentifier() + " no mag data");
                progress.step();
                continue;
            }
            // Acceleration data must be present for a shot to be kept; here it is converted to
            // doubles so its length can be logged next to the magnetometer and time lengths.
            List sensorSamples = shot.getAccelerationData();
            if (sensorSamples == null) {
                Log.debug(logTag, "Shot: " + shotData.identifier + " acc data is null");
                progress.step();
                continue;
            }
            int size = sensorSamples.size();
            double[] sensorArray = new double[size];
            for (int i = 0; i < size; i++) {
                sensorArray[i] = ((Number) sensorSamples.get(i)).doubleValue();
            }
            Log.debug(logTag, "Shot " + shotData.identifier + " data lengths: " + size + ", " + shotData.magX.length + ", " + shotData.times.length);
            // The static value comes straight from the stored shot, replacing whatever
            // buildShotDataUncalibrated left in the field.
            shotData.staticValue = shot.getStaticValue();
            // Polar angle of (x − 7.62, y), computed for the log line; NaN when x is null.
            double angle = shot.getX() != null ? Math.atan2(shot.getY(), shot.getX() - 7.62) : Double.NaN;
            Log.debug(logTag, "Shot " + shotData.identifier + " static value: " + shotData.staticValue + ", r: " + angle);
            if (shot.getX() != null) {
                // x rounded to 3, 5, 8, 10 or 12 maps to about −π/2, −π/6, 0, π/6 or π/2. Any
                // other x leaves the direction as buildShotDataUncalibrated set it. Only shots with a
                // non-NaN direction are kept.
                if (Math.round(shot.getX().doubleValue()) == 3L) {
                    shotData.direction = -1.570796371;
                } else if (Math.round(shot.getX().doubleValue()) == 5L) {
                    shotData.direction = -0.5235987756;
                } else if (Math.round(shot.getX().doubleValue()) == 8L) {
                    shotData.direction = 0.0;
                } else if (Math.round(shot.getX().doubleValue()) == 10L) {
                    shotData.direction = 0.5235987756;
                } else if (Math.round(shot.getX().doubleValue()) == 12L) {
                    shotData.direction = 1.570796371;
                } else {
                    Log.error(logTag, "Shot " + shotData.identifier + " error params: could not set direction for " + shot.getX());
                }
                if (!Double.isNaN(shotData.direction)) {
                    data.add(shotData);
                } else {
                    Log.error(logTag, "Shot " + shotData.identifier + " has NaN direction");
                }
            } else {
                Log.error(logTag, "Shot " + shotData.identifier + " not added, x is null");
            }
            progress.step();
        }
        FitResult fit = new FitResult();
        // The session inclination is held in degrees and passed in radians with its sign flipped,
        // e.g. 60 → −1.047; runGlobalSearch treats NaN as no inclination. 0.9 is the fraction of
        // shots kept as inliers in each search iteration.
        runGlobalSearch(data, 0.9, inclination != null ? inclination.doubleValue() * -(Math.PI / 180) : Double.NaN, config, progress, fit);
        // success is false only when no search iteration produced an accepted solution.
        if (!fit.success) {
            Log.error(logTag, "No result for calibration");
            progress.reportMessage(-2, "No result for calibration");
            return;
        }
        // solution is ordered (azimuth, elevation, tilt, RMSE). Writing the first three into
        // config before computeTiltVariance matters: the per-shot tilt angles are computed from
        // these fitted values.
        double[] solution = fit.solution;
        config.magAz = solution[0];
        config.magEle = solution[1];
        config.tiltAngle = solution[2];
        double tiltAngleVar = computeTiltVariance(data, config);
        double[] fitted = fit.solution;
        double fittedAz = fitted[0];
        double fittedEle = fitted[1];
        double fittedTilt = fitted[2];
        double fittedRmse = fitted[3];
        // Inclination receives the fitted elevation and direction the fitted azimuth, both in
        // radians as fitted; calculateShotDirections later reads them back as magEle and magAz.
        calibration.setInclination(config.magEle);
        calibration.setDirection(config.magAz);
        calibration.setTiltAngle(config.tiltAngle);
        calibration.setTiltAngleVar(tiltAngleVar);
        persistenceService.store(calibration);
        progress.reportSolution(null);
    }

    /**
     * Turns three static values and their tilt and azimuth offsets into candidate azimuths. For
     * value i, h = (s − sin(tilt + dTilt)·sin(ele))/cos(tilt + dTilt), and two angles are derived:
     * atanVal from the signed root of the leftover 1 − h² − sin²(ele) against h, and acosVal from
     * the normalised horizontal component. Each angle is subtracted from and added to magAz + dAz,
     * giving two branches of six angles each in [−π, π). The arrays must hold three entries, as
     * atanVal is built for exactly three.
     */
    protected void evaluateAngles(double[] staticValues, double[] dTilt, double[] dAz, int index, SolverConfig config, AnglesHolder holder) {
        int length = staticValues.length;
        double[] absMagTerms = new double[length];
        double[] sinAngles = new double[staticValues.length];
        double[] cosAngles = new double[staticValues.length];
        double sinMagElev = Math.sin(config.magEle);
        if (config.verbose) {
            Log.debug(logTag, "magEle: " + config.magEle + ", sin: " + sinMagElev);
        }

        // cosAngles holds the same value, sin(magEle), for every entry; it enters the leftover
        // term below.
        Arrays.fill(cosAngles, sinMagElev);

        for (int i = 0; i < length; i++) {
            sinAngles[i] = (staticValues[i] - Math.sin(config.tiltAngle + dTilt[i]) * sinMagElev) / Math.cos(config.tiltAngle + dTilt[i]);
            absMagTerms[i] = 1.0D - Math.pow(sinAngles[i], 2.0D) - Math.pow(cosAngles[i], 2.0D);
        }

        // Row 0 is the signed square root of each leftover, with its magnitude floored at 1e-6 so
        // the root is never zero. Example: −0.04 gives −0.2; 1e-8 gives 0.001.
        double[][] obsMagRaw = {MathUtil.multiplyElementwise(Arrays.stream(absMagTerms).map(Math::signum).toArray(),
                Arrays.stream(absMagTerms).map(val -> Math.sqrt(Math.max(1e-06, Math.abs(val)))).toArray()), sinAngles, cosAngles};
        double[] atanVal = IntStream.range(0, 3).mapToDouble(k -> Math.atan2(obsMagRaw[0][k], obsMagRaw[1][k])).toArray();
        // The argument equals sinAngles[i]/cos(magEle), clamped to [−1, 1] so rounding cannot make
        // acos return NaN.
        double[] acosVal = IntStream.range(0, staticValues.length).mapToDouble(i -> Math.acos(Math.min(1.0,
                Math.max(-1.0, (staticValues[i] - Math.sin(config.tiltAngle + dTilt[i]) * Math.sin(config.magEle))
                        / (Math.cos(config.tiltAngle + dTilt[i]) * Math.cos(config.magEle)))))).toArray();
        // wrapAngle(x + π, 2π) − π maps any angle into [−π, π). Example: x = 4 gives 4 + π =
        // 7.142, minus 2π = 0.858, minus π = −2.283. param1 and param2 subtract the two angles
        // from magAz + dAz; param3 and param4 add them.
        double[] param1 = IntStream.range(0, atanVal.length)
                .mapToDouble(i -> wrapAngle(dAz[i] + config.magAz - atanVal[i] + Math.PI, 2 * Math.PI) - Math.PI).toArray();
        double[] param2 = IntStream.range(0, acosVal.length)
                .mapToDouble(i -> wrapAngle(dAz[i] + config.magAz - acosVal[i] + Math.PI, 2 * Math.PI) - Math.PI).toArray();
        double[] param3 = IntStream.range(0, atanVal.length)
                .mapToDouble(i -> wrapAngle(dAz[i] + config.magAz + atanVal[i] + Math.PI, 2 * Math.PI) - Math.PI).toArray();
        double[] param4 = IntStream.range(0, acosVal.length)
                .mapToDouble(i -> wrapAngle(dAz[i] + config.magAz + acosVal[i] + Math.PI, 2 * Math.PI) - Math.PI).toArray();
        if (config.verbose) {
            Log.debug(logTag, "Function evalAngles called with INDX = " + index);
            Log.debug(logTag, "Static value: " + Arrays.toString(staticValues));
            Log.debug(logTag, "DRaw: " + Arrays.toString(absMagTerms));
            Log.debug(logTag, "obsMagRaw:\t" + Arrays.toString(obsMagRaw[0]));
            Log.debug(logTag, "\t\t" + Arrays.toString(obsMagRaw[1]));
            Log.debug(logTag, "\t\t" + Arrays.toString(obsMagRaw[2]));
            Log.debug(logTag, "atanVal: " + Arrays.toString(atanVal));
            Log.debug(logTag, "acosVal: " + Arrays.toString(acosVal));
            Log.debug(logTag, "data.dAz: " + Arrays.toString(dAz));
            Log.debug(logTag, "data.dTilt: " + Arrays.toString(dTilt));
        }

        // Each branch concatenates the atan-based and acos-based candidates, six values. holder is
        // overwritten on every call, so magShotDirNN copies both rows into a column of its branch
        // tables before the next call.
        holder.branchAngles = new double[][]{CalibrationBase.concat(param1, param2), CalibrationBase.concat(param3, param4)};
    }

    /**
     * Converts to arrays and delegates to magShotDirNN. A null acceleration stays null; that only
     * works with config.staticOnly, because magShotDirNN returns before reading acceleration in
     * that mode, which is how solveSimple calls it.
     */
    protected ShotOutput solveMagneticField(RealMatrix input, double[] times, RealMatrix acceleration, SolverConfig config) {
        double[][] acceleration2D = acceleration != null ? acceleration.getData() : null;
        return this.magShotDirNN(input.getData(), times, acceleration2D, config);
    }

    /**
     * Returns a Pair of the stacked residual column (observed minus model, 3n × 1) and the 3n × 3
     * Jacobian of the model with respect to (rate, phase, axial). field must have three rows of n
     * samples, like that of evaluateCostAndGradient, and |axial| must be below 1 or radial becomes
     * NaN. Callers take rᵀr/(3n) as the mean squared residual, and refinePhaseShift solves J·δ = r
     * for a Gauss–Newton step.
     */
    protected Pair computeModelAndJacobian(double[] params, double[] times, double[][] field) {
        RealMatrix paramColumn = MatrixUtils.createColumnRealMatrix(params);
        RealMatrix observed = MatrixUtils.createRealMatrix(field);
        int n = times.length;
        double rate = paramColumn.getEntry(0, 0);
        double phase = paramColumn.getEntry(1, 0);
        double axial = paramColumn.getEntry(2, 0);
        double radial = Math.sqrt(1.0D - Math.pow(axial, 2.0D));
        double[] theta = Arrays.stream(times).map(t -> t * rate + phase).toArray();
        double[] sinTheta = Arrays.stream(theta).map(Math::sin).toArray();
        double[] cosTheta = Arrays.stream(theta).map(Math::cos).toArray();
        // The model's middle row is the constant axial component for every sample, so its Jacobian
        // rows are (0, 0, 1).
        double[] axialRow = new double[n];
        Arrays.fill(axialRow, axial);
        RealMatrix model = MatrixUtils.createRealMatrix(3, n);
        model.setRow(0, Arrays.stream(sinTheta).map(s -> s * radial).toArray());
        model.setRow(1, axialRow);
        model.setRow(2, Arrays.stream(cosTheta).map(c -> c * radial).toArray());
        RealMatrix difference = observed.subtract(model);
        // Residuals are stacked sample by sample, (x0, y0, z0, x1, y1, z1, …), to line up with the
        // Jacobian rows built below at 3·iy, 3·iy + 1 and 3·iy + 2.
        RealMatrix residualVec = MatrixUtils.createRealMatrix(difference.getRowDimension() * difference.getColumnDimension(), 1);

        for (int ix = 0; ix < difference.getColumnDimension(); ++ix) {
            residualVec.setSubMatrix(difference.getSubMatrix(0, 2, ix, ix).getData(), ix * 3, 0);
        }

        RealMatrix jacobian = MatrixUtils.createRealMatrix(n * 3, 3);

        for (int iy = 0; iy < n; ++iy) {
            int row = iy * 3;
            double[] first = new double[3];
            // Row for the x component radial·sin θ: ∂/∂rate = t·radial·cos θ, ∂/∂phase =
            // radial·cos θ, ∂/∂axial = −(axial/radial)·sin θ.
            first[0] = times[iy] * radial * cosTheta[iy];
            first[1] = cosTheta[iy] * radial;
            double slope = -axial / radial;
            first[2] = sinTheta[iy] * slope;
            jacobian.setRow(row, first);
            jacobian.setRow(row + 1, new double[]{0.0D, 0.0D, 1.0D});
            double[] third = new double[3];
            double negRadial = -radial;
            // Row for the z component radial·cos θ: the same derivatives with −sin θ in place of
            // cos θ and cos θ in place of sin θ.
            third[0] = times[iy] * negRadial * sinTheta[iy];
            third[1] = negRadial * sinTheta[iy];
            third[2] = slope * cosTheta[iy];
            jacobian.setRow(row + 2, third);
        }

        return new Pair(residualVec, jacobian);
    }

    /**
     * One-dimensional Nelder–Mead search for the static value that minimises shotFitError, started
     * at angle with a simplex from wrapAsVector. Returns (best static value, its cost), the cost
     * recomputed at the best point. More than config.maxEvaluations evaluations throw
     * TooManyEvaluationsException, which is not caught here.
     */
    protected double[] optimizeSingleAngle(double angle, RealMatrix magData, SolverConfig config) {
        // Both convergence thresholds are 1e-12; NelderMeadTransform(1, 2, 0.5, 0.5) sets the
        // reflection, expansion, contraction and shrink factors used by every search in this
        // class.
        MultivariateOptimizer optimizer = new SimplexOptimizer(1.0E-12D, 1.0E-12D);
        Angle1DCostFunction cost = new Angle1DCostFunction(magData, config);
        PointValuePair result = optimizer.optimize(new MaxEval(config.maxEvaluations), new ObjectiveFunction(new MultivariateFunction() {
            @Override
            public double value(double[] params) {
                return cost.value(params);
            }
        }), GoalType.MINIMIZE, new InitialGuess(new double[]{angle}), new NelderMeadTransform(1.0D, 2.0D, 0.5D, 0.5D), wrapAsVector(angle));
        return new double[]{result.getPoint()[0], cost.value(result.getPoint())};
    }

    /**
     * Two-dimensional Nelder–Mead search over (dTilt, dAz) that minimises branchFitErrorSimple for
     * one static value target. The best point goes to result.angles and its recomputed cost to
     * result.error; evaluation overruns throw as in optimizeSingleAngle.
     */
    protected void fitSingleAngle(double[] initialGuess, RealMatrix magData, double target, SolverConfig config, AngleFitResult result) {
        MultivariateOptimizer optimizer = new SimplexOptimizer(1.0E-12D, 1.0E-12D);
        AngleCostFunction cost = new AngleCostFunction(magData, target, config);
        PointValuePair optimizerResult = optimizer.optimize(new MaxEval(config.maxEvaluations), new ObjectiveFunction(new MultivariateFunction() {
            @Override
            public double value(double[] params) {
                return cost.value(params);
            }
        }), GoalType.MINIMIZE, new InitialGuess(initialGuess), new NelderMeadTransform(1.0D, 2.0D, 0.5D, 0.5D), toVector(initialGuess));
        result.angles = new double[]{optimizerResult.getPoint()[0], optimizerResult.getPoint()[1]};
        result.error = cost.value(optimizerResult.getPoint());
    }

    /**
     * For each candidate spin angle, rotates base with rodriguesRotation(matrixA, matrixB,
     * matrixC, angle) and returns |third component − scale|. With the identity, the outer product
     * and the cross-product matrix of a unit axis as the three matrices, that is a rotation about
     * the axis. Example: a rotated third component of 0.42 against scale 0.5 gives 0.08.
     */
    protected double[] computeAngleErrors(double[] angleParams, double[][] matrixA, double[][] matrixB, double[][] matrixC, double[] base, double scale, SolverConfig config) {
        double[] errors = new double[angleParams.length];

        for (int i = 0; i < angleParams.length; i++) {
            errors[i] = Math.abs(MathUtil.column(CalibrationBase.applyForward(rodriguesRotation(matrixA, matrixB, matrixC, angleParams[i]), base), 0)[2] - scale);
        }

        return errors;
    }

    /**
     * Coarse-to-fine fit of the three static values. Each value is shifted by 25 evenly spaced
     * offsets from −0.1 to 0.1, scored with shotFitError, and the best offset per value seeds
     * optimizeSingleAngle. Returns the optimised static values and six fit scores: the first three
     * are the scores at the middle offset, the last three the optimised scores. staticValues must
     * hold three entries, the size of optErrors.
     */
    protected double[][] fitAnglesMultiStart(RealMatrix input, double[] staticValues, double[] dTilt, double[] dAz, SolverConfig config) {
        double[] angles = MathUtil.linspace(-0.1D, 0.1D, 25);
        double[] errors = new double[]{Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] optErrors = new double[]{Double.NaN, Double.NaN, Double.NaN};
        int[] errorIndices = new int[3];
        double[] scaledAngles = new double[6];
        Arrays.fill(scaledAngles, Double.NaN);

        for (int i = 0; i < angles.length; i++) {
            for (int j = 0; j < staticValues.length; j++) {
                optErrors[j] = shotFitError(staticValues[j] + angles[i], input, config);
            }
            if (i == 12) {
                System.arraycopy(optErrors, 0, scaledAngles, 0, 3);
            }

            for (int j = 0; j < 3; j++) {
                // Only a strictly lower score wins, so on ties the earliest offset, the most
                // negative one, is kept.
                if (optErrors[j] < errors[j]) {
                    if (config.verbose) {
                        Log.debug(logTag, j + ": angle fit val: " + optErrors[j] + " with dsV: " + angles[i]);
                    }

                    errors[j] = optErrors[j];
                    errorIndices[j] = i;
                }
            }
        }

        double[] anglesOut = new double[3];
        if (config.verbose) {
            Log.debug(logTag, "minINDX: " + Arrays.toString(errorIndices));
            Log.debug(logTag, "dsV: " + Arrays.toString(Arrays.stream(errorIndices).mapToDouble(k -> angles[k]).toArray()));
            Log.debug(logTag, "static values: " + Arrays.toString(staticValues));
        }

        for (int i = 0; i < 3; i++) {
            double[] optimizedAngle = optimizeSingleAngle(staticValues[i] + angles[errorIndices[i]], input, config);
            if (config.verbose) {
                Log.debug(logTag, "optimize res: " + Arrays.toString(optimizedAngle));
            }

            anglesOut[i] = optimizedAngle[0];
            scaledAngles[i + 3] = optimizedAngle[1];
        }

        return new double[][]{anglesOut, scaledAngles};
    }

    /**
     * Tries every fourth entry of config.angleGrid as the phase at the given rate, with axial
     * taken from input[2]. input[0] and input[1] are updated in place only on a strict
     * improvement. Returns the best cost, which is initialCost when nothing improved.
     */
    protected double searchBestPhase(double[] input, double[][] matrix, double[] times, double rate, double initialCost, SolverConfig config) {
        double axial = input[2];
        int dataCount = times.length * 3;
        double bestCost = initialCost;

        for (int i = 0; i < config.angleGrid.length; i += 4) {
            RealMatrix mat = (RealMatrix) this.computeModelAndJacobian(new double[]{rate, config.angleGrid[i], axial}, times, matrix).getFirst();
            // r is a 3n × 1 column, so rᵀr is 1 × 1 and holds the squared residual sum; dividing
            // by 3n gives the mean squared residual compared against bestCost.
            double cost = mat.transpose().multiply(mat).getEntry(0, 0) / dataCount;
            if (cost < bestCost) {
                input[1] = config.angleGrid[i];
                input[0] = rate;
                bestCost = cost;
            }
        }

        return bestCost;
    }

    /**
     * Fits (dTilt, dAz) for each of the three static values. Starts lie on a circle of radius
     * π/180 in the (dTilt, dAz) plane at the first eleven of twelve grid angles over 0 … 2π; the
     * best start per value and its two neighbours on each side are refined with fitSingleAngle,
     * and the best of those five is refined once more. Returns three rows: dTilt per value, dAz
     * per value and the final error per value. params must have three entries, as the result is
     * assembled from results[0] … results[2].
     */
    protected double[][] fitAnglesAcrossCircle(RealMatrix matrix, double[] params, SolverConfig config) {
        if (config.verbose) {
            Log.debug(logTag, "angle fit 2d staticValue: " + Arrays.toString(params));
        }

        double[] theta = MathUtil.linspace(0.0D, 2 * Math.PI, 12);
        int[] errorIndices = new int[params.length];
        double[] bestErrors = new double[params.length];
        Arrays.fill(bestErrors, Double.POSITIVE_INFINITY);
        double[] optErrors = new double[params.length];

        for (int i = 0; i < theta.length - 1; i++) {
            // Each start lies one degree, in radians, from the origin: (sin θ, cos θ)·π/180.
            // Example: θ = 0 gives (0, 0.01745).
            double[] angles = new double[]{Math.sin(theta[i]) * (Math.PI / 180), Math.cos(theta[i]) * (Math.PI / 180)};

            for (int j = 0; j < params.length; j++) {
                double error = this.branchFitErrorSimple(angles, matrix, params[j], config);
                optErrors[j] = error;
                if (error < bestErrors[j]) {
                    bestErrors[j] = error;
                    errorIndices[j] = i;
                }
            }

            if (config.verbose) {
                Log.debug(logTag, "evalINDX: " + i + ", x: " + Arrays.toString(angles) + ", angleFitVal: " + Arrays.toString(optErrors) + ", minINDX: " + Arrays.toString(errorIndices));
            }
        }

        if (config.verbose) {
            Log.debug(logTag, "data.staticValue: " + Arrays.toString(params));
            Log.debug(logTag, "minVal: " + Arrays.toString(bestErrors));
            Log.debug(logTag, "minINDX: " + Arrays.toString(errorIndices));
        }

        double[][] results = new double[params.length][3];

        for (int i = 0; i < params.length; ++i) {
            if (config.verbose) {
                Log.debug(logTag, "\nstaticValue(" + (i + 1) + ")\n");
            }

            // verbose is switched off for this evaluation and restored afterwards, so the repeated
            // evaluation at the best start logs nothing from evaluateBranchFit.
            boolean flag = config.verbose;
            config.verbose = false;
            this.branchFitErrorSimple(new double[]{Math.sin(theta[errorIndices[i]]) * (Math.PI / 180), Math.cos(theta[errorIndices[i]]) * (Math.PI / 180)}, matrix, params[i], config);
            config.verbose = flag;
        }

        for (int i = 0; i < params.length; ++i) {
            // the two neighbours on each side of the best grid point, wrapping around the circle
            int[] neighbours = new int[5];
            int previous2 = errorIndices[i];
            // Wrapping of the neighbours: best index 0 gives 10, 11, 0, 1, 2; best index 1 gives
            // 10, 0, 1, 2, 3; best index 10 gives 8, 9, 10, 11, 0. theta has twelve entries, so
            // every neighbour index is valid.
            if (previous2 - 2 < 0) {
                previous2 = theta.length - 2;
            } else {
                previous2 -= 2;
            }
            neighbours[0] = previous2;
            int previous = errorIndices[i];
            if (previous - 1 < 0) {
                previous = theta.length - 1;
            } else {
                previous--;
            }
            neighbours[1] = previous;
            neighbours[2] = errorIndices[i];
            neighbours[3] = (errorIndices[i] + 1) % theta.length;
            neighbours[4] = (errorIndices[i] + 2) % theta.length;
            double minErr = Double.MAX_VALUE;
            for (int k = 0; k < 5; k++) {
                AngleFitResult fit = new AngleFitResult();
                this.fitSingleAngle(new double[]{Math.sin(theta[neighbours[k]]) * (Math.PI / 180),
                        Math.cos(theta[neighbours[k]]) * (Math.PI / 180)}, matrix, params[i], config, fit);
                double error = fit.error;
                // Only a strictly lower error replaces the stored angles, so ties keep the earlier
                // neighbour.
                if (error < minErr) {
                    results[i][0] = fit.angles[0];
                    results[i][1] = fit.angles[1];
                    results[i][2] = error;
                    minErr = error;
                }
            }
            // The final refit starts from the best of the five results, and its angles and error
            // are stored as they come back.
            AngleFitResult fit = new AngleFitResult();
            this.fitSingleAngle(new double[]{results[i][0], results[i][1]}, matrix, params[i], config, fit);
            results[i][0] = fit.angles[0];
            results[i][1] = fit.angles[1];
            results[i][2] = fit.error;
            if (config.verbose) {
                Log.debug(logTag, "X(" + i + ",:) = " + Math.toDegrees(results[i][0]) + ", " + Math.toDegrees(results[i][1]) + " deg, fVal2D: " + Math.toDegrees(results[i][2]));
            }
        }

        // Transposes results so the caller gets dTilt values in row 0, dAz values in row 1 and
        // errors in row 2, one column per static value.
        return new double[][]{{results[0][0], results[1][0], results[2][0]}, {results[0][1], results[1][1], results[2][1]}, {results[0][2], results[1][2], results[2][2]}};
    }

    /**
     * Nelder–Mead fit of (tilt, azimuth, elevation) minimising MagFitFunction, the weighted
     * squared misfit of the static values against direction. Starts from the simplex of
     * buildScaledMatrix around initialGuess and allows 2000 evaluations; exceeding them throws
     * TooManyEvaluationsException, which runGlobalSearch catches. The point and its recomputed
     * cost go into result.
     */
    public void optimizeSpinParams(double[] initialGuess, double[] weights, double[] staticValues, double[] directions, SpinAxisCalibrator.OptimResult result) {
        MultivariateOptimizer optimizer = new SimplexOptimizer(1.0E-12D, 1.0E-12D);
        Simplex startPoint = buildScaledMatrix(initialGuess);
        SpinAxisCalibrator.MagFitFunction cost = new SpinAxisCalibrator.MagFitFunction(weights, staticValues, directions);
        PointValuePair optimizerResult = optimizer.optimize(new MaxEval(2000), new ObjectiveFunction(new MultivariateFunction() {
            @Override
            public double value(double[] params) {
                return cost.value(params);
            }
        }), GoalType.MINIMIZE, new InitialGuess(initialGuess), startPoint, new NelderMeadTransform(1.0D, 2.0D, 0.5D, 0.5D));
        result.params = optimizerResult.getPoint();
        result.value = cost.value(optimizerResult.getPoint());
    }

    /**
     * One-dimensional Nelder–Mead search for the spin angle about the reference field that brings
     * the rotated spin axis's third component closest to target; returns (angle, error). Started
     * at sinTerm, which computeBranchSolution takes from config.angleGrid.
     */
    protected double[] optimizeAngleAt(double sinTerm, double[][] matA, double[][] matB, double[][] matC, double[] inputs, double target, SolverConfig config) {
        MultivariateOptimizer optimizer = new SimplexOptimizer(1.0E-12D, 1.0E-12D);
        DiffCostFunction cost = new DiffCostFunction(matA, matB, matC, inputs, target, config);
        PointValuePair optimizerResult = optimizer.optimize(new MaxEval(config.maxEvaluations), new ObjectiveFunction(new MultivariateFunction() {
            @Override
            public double value(double[] params) {
                return cost.value(params);
            }
        }), GoalType.MINIMIZE, new InitialGuess(new double[]{sinTerm}), new NelderMeadTransform(1.0D, 2.0D, 0.5D, 0.5D), wrapAsVector(sinTerm));
        return new double[]{optimizerResult.getPoint()[0], cost.value(optimizerResult.getPoint())};
    }

    /**
     * Wraps the subclass-built MagResult of a solved shot; solveDirection adds the ShotOutput
     * afterwards.
     */
    protected DirectionResult toDirectionResult(ShotOutput result) {
        MagResult fitResult = toFitResult(result);
        return new DirectionResult(fitResult);
    }

    /**
     * Returns a NaN MagResult without an error message when magShotDirNN gave null or stopped
     * before rotating acceleration, which happens with config.staticOnly. Otherwise the MagResult
     * built by the subclass is returned together with the raw ShotOutput.
     */
    protected DirectionResult solveDirection(RealMatrix input, double[] times, RealMatrix acceleration, SolverConfig config) {
        ShotOutput result = this.solveMagneticField(input, times, acceleration, config);
        if (result == null || result.rotatedAcceleration == null) {
            Log.debug(logTag, "MagShotDirNNResult null");
            return new DirectionResult(result, new MagResult(Double.NaN));
        }
        DirectionResult state = this.toDirectionResult(result);
        state.output = result;
        return state;
    }

    /**
     * For each shot, rebuilds the magnetometer and acceleration samples, solves it with the
     * calibration's azimuth, inclination, tilt and tilt variance, and stores the clamped direction
     * and tilt on the shot. Shots with fewer than four magnetometer samples or missing data are
     * logged and skipped. A MagResult carrying an error message stops the whole run at once,
     * reporting its code and message without reportSolution; an exception in one shot is logged
     * and the loop goes on.
     */
    public void calculateShotDirections(List shots, Calibration cal, ProgressListener listener) {
        int steps = shots.size() * 5;
        Progress progress = new Progress(steps, listener);
        List<Double> shotDirections = new ArrayList<>();
        double maxDirection = Double.MIN_VALUE;
        double minDirection = Double.MAX_VALUE;

        for (Shot shot : (List<Shot>) shots) {
            try {
                ShotData data = this.buildShotDataUncalibrated(shot);
                if (data != null && data.magX.length >= 4) {
                    List accDat = shot.getAccelerationData();
                    if (accDat != null && (data.magX != null && data.times != null)) {
                        // Acceleration comes as flat x, y, z triples; integer division drops any
                        // trailing values that do not complete a triple. Example: 200 values give
                        // 66 rows.
                        double[][] accData = new double[accDat.size() / 3][3];

                        for (int i = 0; i < accData.length; ++i) {
                            for (int j = 0; j < accData[0].length; ++j) {
                                accData[i][j] = ((Number) accDat.get(accData[0].length * i + j)).doubleValue();
                            }
                        }

                        // Magnetometer samples become rows of (x, y, z), n × 3, the orientation
                        // solveMagneticField expects.
                        double[][] magData = new double[data.magX.length][3];

                        for (int i = 0; i < magData.length; ++i) {
                            magData[i][0] = data.magX[i];
                            magData[i][1] = data.magY[i];
                            magData[i][2] = data.magZ[i];
                        }

                        double magAz = cal.getDirection();
                        double magEle = cal.getInclination();
                        SolverConfig config = new SolverConfig(magAz, magEle);
                        config.tiltAngle = cal.getTiltAngle();
                        config.tiltAngleVar = cal.getTiltAngleVar();
                        // tiltAngleStd is the square root of the stored tilt variance, e.g. 0.0004
                        // → 0.02.
                        config.tiltAngleStd = Math.sqrt(cal.getTiltAngleVar());
                        MagResult fitResult = this.solveDirection(MatrixUtils.createRealMatrix(magData), data.times, MatrixUtils.createRealMatrix(accData), config).result;
                        String errorMessage = fitResult.errorMessage;
                        if (errorMessage != null) {
                            progress.reportMessage(fitResult.errorCode, errorMessage);
                            return;
                        }

                        // The direction is clamped to [−π/2, π/2]; a NaN value, as returned for a
                        // failed solve, stays NaN through Math.min and Math.max.
                        data.direction = Math.min(Math.PI / 2, Math.max(-Math.PI / 2, fitResult.value));
                        Log.debug(logTag, "Shot " + data.identifier + " direction: " + data.direction);
                        double direction = data.direction;
                        if (maxDirection < direction) {
                            maxDirection = direction;
                        }

                        if (minDirection > direction) {
                            minDirection = direction;
                        }

                        shotDirections.add(Double.valueOf(direction));
                        shot.setDirection(data.direction);
                        // The tilt angle is derived from the same config that solved the shot.
                        shot.setTiltAngle(data.computeTiltAngle(config));
                        this.persistenceService.store(shot);
                        progress.step();
                        continue;
                    }
                    Log.error(logTag, "Shot: " + data.identifier + " some data is null");
                    continue;
                }
                Log.error(logTag, "Shot: " + shot.getIdentifier() + " some data is null");
            } catch (Exception e2) {
                Log.error(logTag, "Failed to process " + shot.getIdentifier());
                e2.printStackTrace();
                progress.step();
            }
        }

        progress.reportSolution(null);
    }

    /**
     * Reassigns shot directions by splitting the list, in its given order, into five consecutive
     * bins labelled −90°, −45°, 0°, 45° and 90°. Bin sizes from binSize − 2 to binSize + 2 are
     * tried in every combination; only those that add up to the shot count and are non-negative
     * are scored. The score averages the five bins' static value variances, each taken from one
     * past the bin start up to its end, and the lowest wins; ties keep the first combination. When
     * nothing scores below infinity, directions stay unchanged.
     */
    protected void assignDirectionBins(List<ShotData> shots) {
        double[] directions = new double[]{Math.toRadians(-90.0D), Math.toRadians(-45.0D), 0.0D, Math.toRadians(45.0D), Math.toRadians(90.0D)};
        // Example: 23 shots give binSize 4 and candidate sizes 2 … 6, so sums such as 4 + 4 + 5 +
        // 5 + 5 qualify.
        int binSize = (int) Math.floor(shots.size() / 5);
        int[] basePartitions = new int[]{binSize - 2, binSize - 1, binSize, binSize + 1, binSize + 2};
        int[] partition = new int[5];
        Variance variance = new Variance();
        double minError = Double.POSITIVE_INFINITY;
        int[] bestPartition = null;
        for (int i = 0; i < 5; i++) {
            partition[0] = basePartitions[i];
            for (int i2 = 0; i2 < 5; i2++) {
                partition[1] = basePartitions[i2];
                for (int i3 = 0; i3 < 5; i3++) {
                    partition[2] = basePartitions[i3];
                    for (int i4 = 0; i4 < 5; i4++) {
                        partition[3] = basePartitions[i4];
                        for (int i5 = 0; i5 < 5; i5++) {
                            partition[4] = basePartitions[i5];
                            // With fewer than ten shots the smallest bin sizes are negative.
                            if (Arrays.stream(partition).sum() == shots.size() && Arrays.stream(partition).min().getAsInt() >= 0) {
                                // bounds holds cumulative starts: sizes (4, 4, 5, 5, 5) give 0, 4,
                                // 8, 13, 18, 23. A fresh array per candidate means bestPartition
                                // keeps its own copy while partition is reused.
                                int[] bounds = new int[6];
                                for (int p = 0; p < 5; p++) {
                                    bounds[p + 1] = bounds[p] + partition[p];
                                }
                                double error = 0.0;
                                for (int k = 1; k < 6; k++) {
                                    // Variance of an empty range is NaN, and a NaN score never
                                    // wins the comparison below.
                                    error += variance.evaluate(IntStream.range(bounds[k - 1] + 1, bounds[k])
                                            .mapToDouble(j -> shots.get(j).staticValue).toArray()) / 5.0;
                                }
                                if (error < minError) {
                                    bestPartition = bounds;
                                    minError = error;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (bestPartition != null) {
            int i = 0;
            // Bin i covers indices bestPartition[i] up to bestPartition[i + 1], exclusive, and
            // every shot in it gets directions[i].
            while (i < 5) {
                double dir = directions[i];
                int startIdx = bestPartition[i];
                i++;
                shots.subList(startIdx, bestPartition[i]).forEach(shot -> shot.direction = dir);
            }
        }
    }

    /**
     * Per-shot pipeline: normalise, align with the spin axis, estimate static values, rate and
     * phase, refine them, de-spin into a static field and, unless staticOnly, fit branch angles,
     * build two pairs of rotation matrices and rotate the acceleration samples with each. Returns
     * null when alignment throws or the phase refinement yields no parameters. Index 0 of the
     * rate, phase and static arrays holds first estimates, index 1 the Gauss–Newton refinement and
     * index 2 the refineTilt result.
     */
    @Override
    protected ShotOutput magShotDirNN(double[][] magInput, double[] times, double[][] acceleration, SolverConfig config) {
        ShotOutput out = new ShotOutput();
        int n = magInput.length;
        Log.debug(logTag, "Normalizing");
        // normalizeMagField returns unit field samples (n rows of x, y, z) plus their magnitudes.
        NormalizedField normalized = normalizeMagField(magInput, config);
        double[] mag = normalized.magnitudes;
        double[][] magNorm = normalized.field;
        if (config.verbose) {
            Log.debug(logTag, "normalizedMagField: ");

            for (int i = 0; i < magNorm.length; ++i) {
                Log.debug(logTag, Arrays.toString(magNorm[i]));
            }
        }

        BasisResult basisResult = new BasisResult();

        try {
            // Any exception from the alignment ends the shot with null, which solve maps to NaN
            // rates and solveDirection to a NaN result.
            findBasisAndAlign(magNorm, config, basisResult);
        } catch (Exception e) {
            return null;
        }

        double[][] basis = basisResult.newBasis;
        double[][] basisChangeMatrix = basisResult.basisChangeMatrix;
        if (config.verbose) {
            Log.debug(logTag, "magFieldNewBasis: ");

            for (int i = 0; i < basis.length; ++i) {
                Log.debug(logTag, Arrays.toString(basis[i]));
            }

            Log.debug(logTag, "basisChangeMatrix: ");

            for (int i = 0; i < basisChangeMatrix.length; ++i) {
                Log.debug(logTag, Arrays.toString(basisChangeMatrix[i]));
            }
        }

        double[] basisAngles = basisResult.angles;
        out.spinAxis = basisResult.spinAxis;
        if (config.verbose) {
            Log.debug(logTag, "spin axis: " + Arrays.toString(out.spinAxis));
            Log.debug(logTag, "magFieldNorm: " + Arrays.toString(mag));
        }

        // Three static value estimates: the mean of the axial row of the aligned basis,
        // computeStaticValue's estimate, and a NaN slot filled later from refineTilt. Example: an
        // axial row averaging −0.3 over n samples gives −0.3.
        out.staticValues = new double[]{Arrays.stream(basis[1]).sum() / n, computeStaticValue(magNorm, basis, mag, n), Double.NaN};
        if (config.verbose) {
            Log.debug(logTag, "staticValues: " + Arrays.toString(out.staticValues));
        }

        out.spinRates = this.estimateSpinRates(magNorm, times, out.spinAxis, config);
        // A negative first rate flips the sign of every static value and rate, turns the basis by
        // π and rebuilds it, so later fits work with a positive rate. NaN entries stay NaN under
        // negation.
        if (out.spinRates[0] < 0.0D) {
            if (config.verbose) {
                Log.debug(logTag, "Switching signum");
            }

            for (int i = 0; i < out.staticValues.length; ++i) {
                out.staticValues[i] = -out.staticValues[i];
            }

            for (int i = 0; i < out.spinRates.length; ++i) {
                out.spinRates[i] = -out.spinRates[i];
            }
            basisAngles[0] += Math.PI;
            EvalBase res = new EvalBase();
            computeAttitudeFromBasis(magNorm, basisAngles, res);
            basis = res.newBasis;
            basisChangeMatrix = res.basisChangeMatrix;
            out.spinAxis = res.spinAxis;
        }

        if (config.verbose) {
            Log.debug(logTag, "magFieldNewBasis: ");

            for (int i1 = 0; i1 < basis.length; ++i1) {
                Log.debug(logTag, Arrays.toString(basis[i1]));
            }

            Log.debug(logTag, "basisChangeMatrix: ");

            for (int i2 = 0; i2 < basisChangeMatrix.length; ++i2) {
                Log.debug(logTag, Arrays.toString(basisChangeMatrix[i2]));
            }

            Log.debug(logTag, "estimatedSpinRate: " + Arrays.toString(out.spinRates));
            Log.debug(logTag, "spinAxis: " + Arrays.toString(out.spinAxis));
        }

        // estimatePhaseShift reads spinRates[0] and spinRates[3], and refinePhaseShift reads up to
        // index 3, so estimateSpinRates must supply at least four rates.
        out.phaseShifts = this.estimatePhaseShift(basis, times, out.spinRates, out.staticValues);
        if (config.verbose) {
            Log.debug(logTag, "estimatePhaseShift: " + Arrays.toString(out.phaseShifts));
        }
        ModelFitResult fitResult = new ModelFitResult();
        // Gauss–Newton refinement; its (rate, phase, axial) go into index 1 of the three arrays
        // and its MSE into mse[0].
        this.refinePhaseShift(basis, times, out.phaseShifts, out.staticValues, out.spinRates, config, fitResult);
        if (config.verbose) {
            Log.debug(logTag, "estimateModelParameters: " + Arrays.toString(fitResult.params) + ", MSE: " + fitResult.mse);
        }
        double[] modelParams = fitResult.params;
        out.mse = new double[2];
        out.mse[0] = fitResult.mse;
        if (modelParams == null) {
            return null;
        }
        out.spinRates[1] = modelParams[0];
        out.phaseShifts[1] = modelParams[1];
        out.staticValues[1] = modelParams[2];
        if (config.verbose) {
            Log.debug(logTag, "[" + times[0] + "] Final values of the signal parameters: " + Arrays.toString(modelParams));
            Log.debug(logTag, "estimateModelParametersAngle");
        }

        // Unit reference field from the current calibration angles: (cos ele·cos az, −cos ele·sin
        // az, sin ele). Example: az = 0, ele = 0 gives (1, 0, 0).
        out.magField = new double[]{Math.cos(config.magEle) * Math.cos(config.magAz), -Math.cos(config.magEle) * Math.sin(config.magAz), Math.sin(config.magEle)};
        double[] tilt = this.refineTilt(basis, times, out.spinRates, out.phaseShifts, out.staticValues, config);
        if (config.verbose) {
            Log.debug(logTag, "Optimal solution: " + Arrays.toString(tilt));
            Log.debug(logTag, "computeStaticField");
        }

        // refineTilt returns (rate, phase, axial, cost); these fill index 2 and mse[1].
        // spinRates[3] is then set to the first rate estimate.
        double[] spinRates = out.spinRates;
        spinRates[2] = tilt[0];
        out.phaseShifts[2] = tilt[1];
        out.staticValues[2] = tilt[2];
        out.mse[1] = tilt[3];
        spinRates[3] = spinRates[0];
        // The static field is computed from the samples transposed to 3 × n and de-spun with the
        // refined rate spinRates[1].
        out.staticField = this.computeStaticField(MatrixUtils.createRealMatrix(magNorm).transpose(), times, out.spinAxis, out.spinRates, config).toArray();
        if (config.verbose) {
            Log.debug(logTag, "static field: " + Arrays.toString(out.staticField));
            Log.debug(logTag, "spin axis: " + Arrays.toString(out.spinAxis));
        }

        // staticOnly stops here with a one-row summary: the three static values, the first rate
        // and the first phase. No acceleration is read on this path.
        if (config.staticOnly) {
            double[][] summary = new double[1][];
            double[] row = new double[5];
            double[] staticValues = out.staticValues;
            row[0] = staticValues[0];
            row[1] = staticValues[1];
            row[2] = staticValues[2];
            row[3] = out.spinRates[0];
            row[4] = out.phaseShifts[0];
            summary[0] = row;
            out.summary = summary;
            return out;
        }

        // Six candidate angles per branch per stage; columns 0, 1 and 2 come from the initial
        // static values, the multistart-fitted static values and the circle-fitted (dTilt, dAz).
        // Offsets start at zero.
        out.branch1Angles = new double[6][3];
        out.branch2Angles = new double[6][3];
        out.dTilt = new double[]{0.0D, 0.0D, 0.0D};
        out.dAz = new double[]{0.0D, 0.0D, 0.0D};
        if (config.verbose) {
            Log.debug(logTag, "evalAngles");
        }

        AnglesHolder anglesHolder = new AnglesHolder();
        this.evaluateAnglesBranch(out.staticValues, out.dTilt, out.dAz, 1, config, anglesHolder);
        MathUtil.setColumn(out.branch1Angles, anglesHolder.branchAngles[0], 0);
        MathUtil.setColumn(out.branch2Angles, anglesHolder.branchAngles[1], 0);
        if (config.verbose) {
            Log.debug(logTag, "data.branch1Angle:");
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch1Angles[0]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch1Angles[1]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch1Angles[2]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch1Angles[3]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch1Angles[4]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch1Angles[5]));
            Log.debug(logTag, "data.branch2Angle:");
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch2Angles[0]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch2Angles[1]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch2Angles[2]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch2Angles[3]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch2Angles[4]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch2Angles[5]));
            Log.debug(logTag, "optimizeAngleFit1D");
        }

        // Static field and spin axis side by side as a 3 × 2 matrix; every branch cost function
        // compares rotated reference vectors with these two columns.
        RealMatrix bacW = MatrixUtils.createRealMatrix(3, 2);
        bacW.setColumn(0, out.staticField);
        bacW.setColumn(1, out.spinAxis);
        double[][] fitted = this.fitAnglesMultiStart(bacW, out.staticValues, out.dTilt, out.dAz, config);
        // Nine fit scores: entries 0–5 from fitAnglesMultiStart, 6–8 the circle-fit errors.
        double[] fitValues = out.angleFitValues = new double[9];
        out.fittedStaticValues = fitted[0];
        System.arraycopy(fitted[1], 0, fitValues, 0, 6);
        this.evaluateAnglesBranch(out.fittedStaticValues, out.dTilt, out.dAz, 2, config, anglesHolder);
        MathUtil.setColumn(out.branch1Angles, anglesHolder.branchAngles[0], 1);
        MathUtil.setColumn(out.branch2Angles, anglesHolder.branchAngles[1], 1);
        if (config.verbose) {
            Log.debug(logTag, "data.branch1Angle:");
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch1Angles[0]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch1Angles[1]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch1Angles[2]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch1Angles[3]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch1Angles[4]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch1Angles[5]));
            Log.debug(logTag, "data.branch2Angle:");
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch2Angles[0]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch2Angles[1]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch2Angles[2]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch2Angles[3]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch2Angles[4]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch2Angles[5]));
            Log.debug(logTag, "dTilt/dAz (rad):" + Arrays.toString(out.dTilt) + ", " + Arrays.toString(out.dAz));
        }

        // The circle fit replaces dTilt and dAz, so the third evaluateAnglesBranch call and the
        // matrices below use the fitted offsets.
        double[][] circleFit = this.fitAnglesAcrossCircle(bacW, out.staticValues, config);
        out.dTilt = circleFit[0];
        out.dAz = circleFit[1];
        System.arraycopy(circleFit[2], 0, out.angleFitValues, 6, 3);
        this.evaluateAnglesBranch(out.staticValues, out.dTilt, out.dAz, 3, config, anglesHolder);
        MathUtil.setColumn(out.branch1Angles, anglesHolder.branchAngles[0], 2);
        MathUtil.setColumn(out.branch2Angles, anglesHolder.branchAngles[1], 2);
        if (config.verbose) {
            Log.debug(logTag, "data.branch1Angle:");
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch1Angles[0]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch1Angles[1]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch1Angles[2]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch1Angles[3]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch1Angles[4]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch1Angles[5]));
            Log.debug(logTag, "data.branch2Angle:");
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch2Angles[0]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch2Angles[1]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch2Angles[2]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch2Angles[3]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch2Angles[4]));
            Log.debug(logTag, "\t\t" + Arrays.toString(out.branch2Angles[5]));
        }
        // computeBranchDcms uses only row 0, column 2 of each branch table, the first candidate of
        // the last stage.
        Pair result = this.computeBranchDcms(out.branch1Angles, out.branch2Angles, out.magField, out.staticField, out.spinAxis, out.dTilt, config);
        out.dcm1 = ((RealMatrix[]) result.getFirst())[0].getData();
        out.dcm2 = ((RealMatrix[]) result.getFirst())[1].getData();
        if (config.verbose) {
            Log.debug(logTag, "DCM_1: ");

            for (int i1 = 0; i1 < out.dcm1.length; ++i1) {
                Log.debug(logTag, Arrays.toString(out.dcm1[i1]));
            }

            Log.debug(logTag, "DCM_2: ");

            for (int i2 = 0; i2 < out.dcm2.length; ++i2) {
                Log.debug(logTag, Arrays.toString(out.dcm2[i2]));
            }

            Log.debug(logTag, "branch fit: " + Arrays.toString((double[]) result.getSecond()));
        }
        BranchResult branchResult = new BranchResult();
        this.computeBranchSolution(out.magField, out.staticField, out.spinAxis, out.dTilt, config, branchResult);
        out.dcmBc1 = branchResult.dcms[0].getData();
        out.dcmBc2 = branchResult.dcms[1].getData();
        double[][] sacVectors = branchResult.sacVectors;
        out.sac1 = sacVectors[0];
        out.sac2 = sacVectors[1];
        double[] spinAngles = branchResult.spinAngles;
        out.spinAngle1 = spinAngles[0];
        out.spinAngle2 = spinAngles[1];
        if (config.verbose) {
            Log.debug(logTag, "DCM_BC1: ");

            for (int i1 = 0; i1 < out.dcmBc1.length; ++i1) {
                Log.debug(logTag, Arrays.toString(out.dcmBc1[i1]));
            }

            Log.debug(logTag, "DCM_BC2: ");

            for (int i2 = 0; i2 < out.dcmBc2.length; ++i2) {
                Log.debug(logTag, Arrays.toString(out.dcmBc2[i2]));
            }

            Log.debug(logTag, "sAC_1: " + Arrays.toString(out.sac1));
            Log.debug(logTag, "sAC_2: " + Arrays.toString(out.sac2));
        }

        // tempM combines a rotation about the y axis by the refined phase, built by
        // rodriguesRotation from the identity, yyᵀ and the cross-product matrix of y, with the
        // basis change matrix.
        RealMatrix tempM = MatrixUtils.createRealMatrix(multiplyMatrices(rodriguesRotation(MathUtil.identity(3),
                outerProduct(new double[]{0.0D, 1.0D, 0.0D}, new double[]{0.0D, 1.0D, 0.0D}),
                new double[][]{{0.0D, 0.0D, 1.0D}, {0.0D, 0.0D, 0.0D}, {-1.0D, 0.0D, 0.0D}}, out.phaseShifts[1]), basisChangeMatrix, true, false, false));
        // Acceleration arrives n × 3 and is transposed to 3 × n so each 3 × 3 matrix rotates every
        // sample at once.
        RealMatrix accelerationTransposed = MatrixUtils.createRealMatrix(acceleration).transpose();
        RealMatrix localRotation = tempM.multiply(accelerationTransposed);
        RealMatrix localToBodyLUMatrix = MatrixUtils.createRealMatrix(out.dcmBc1).multiply(accelerationTransposed);
        RealMatrix localToParentLUMatrix = MatrixUtils.createRealMatrix(out.dcmBc2).multiply(accelerationTransposed);
        RealMatrix parentToBodyLUMatrix1 = MatrixUtils.createRealMatrix(out.dcm1).multiply(accelerationTransposed);
        RealMatrix parentToBodyLUMatrix2 = MatrixUtils.createRealMatrix(out.dcm2).multiply(accelerationTransposed);
        // Each rotated result is flattened row by row: all n x values, then all y, then all z.
        // toFloatCube reads a 192-value array in this layout.
        out.rotatedAcceleration = Arrays.stream(localRotation.getData()).flatMapToDouble(Arrays::stream).toArray();
        out.dcm1Acceleration = Arrays.stream(parentToBodyLUMatrix1.getData()).flatMapToDouble(Arrays::stream).toArray();
        out.dcm2Acceleration = Arrays.stream(parentToBodyLUMatrix2.getData()).flatMapToDouble(Arrays::stream).toArray();
        out.dcmBc1Acceleration = Arrays.stream(localToBodyLUMatrix.getData()).flatMapToDouble(Arrays::stream).toArray();
        out.dcmBc2Acceleration = Arrays.stream(localToParentLUMatrix.getData()).flatMapToDouble(Arrays::stream).toArray();
        double[][] flattened = new double[2][];
        // Each branch table is flattened column by column into 18 values: the six stage-0
        // candidates, then stage 1, then stage 2.
        flattened[0] = CalibrationBase.concat(CalibrationBase.concat(MathUtil.column(out.branch1Angles, 0), MathUtil.column(out.branch1Angles, 1)), MathUtil.column(out.branch1Angles, 2));
        double[] rotationAlt = flattened[1] = CalibrationBase.concat(CalibrationBase.concat(MathUtil.column(out.branch2Angles, 0), MathUtil.column(out.branch2Angles, 1)), MathUtil.column(out.branch2Angles, 2));
        out.branch1Flat = flattened[0];
        out.branch2Flat = rotationAlt;
        return out;
    }

    /**
     * Solves the shot in staticOnly mode without acceleration, fills a missing spin rate, fires a
     * spin-rate event when a rate is known and always a static-value event. The static value is
     * the median of the summary's non-NaN static values, or NaN when solve produced no summary.
     */
    protected double computeShotSpin(Shot shot, ShotData shotData) {
        ArrayPair res = this.solveSimple(null, shotData.magX, shotData.magY, shotData.magZ, shotData.times);
        if (Double.isNaN(shotData.spinRate)) {
            // The angular rate is divided by 2π and made positive to give turns per time unit,
            // e.g. −31.416 → 5.0.
            shotData.spinRate = Math.abs(res.spinRates[0] / (2 * Math.PI));
        }

        if (!Double.isNaN(shotData.spinRate)) {
            Log.debug(logTag, "Setting spin rate to " + shotData.spinRate);
            fireSpinRateEvent(shotData.spinRate, shot);
        }

        double[] staticValues = res.staticValues;
        double staticValue;
        if (staticValues != null) {
            staticValue = CalibrationBase.median(Arrays.stream(staticValues).filter(v -> !Double.isNaN(v)).toArray());
        } else {
            staticValue = Double.NaN;
        }

        fireStaticValueEvent(staticValue, shot);
        return staticValue;
    }

    /**
     * calibrateSession with the default solver settings, as the heatmap asks for it.
     */
    public void calculateSessionDirections(Session session, ProgressListener listener) {
        calibrateSession(session, new SolverConfig(Double.NaN, Double.NaN), listener);
    }

    /**
     * Checks, in order, that the session has shots, an inclination and a calibration id for the
     * current player; each missing item is reported with progress −1 and ends the call. The
     * calibration itself runs later in calibrateShots, once persistenceService returns the
     * calibration.
     */
    public void calibrateSession(Session session, SolverConfig config, ProgressListener listener) {
        Log.debug(logTag, "Static values, session: " + session.getIdentifier());
        session.getEquipments();
        List shots = session.getShots();
        Log.debug(logTag, "Found " + shots.size() + " in session");
        if (shots.size() == 0) {
            listener.onProgress(-1.0D, "Found " + shots.size() + " in session", null);
            return;
        }
        Double inclination = session.getInclination();
        if (inclination == null) {
            listener.onProgress(-1.0D, "Session has no inclination", null);
            return;
        }
        String calibrationId = session.getPlayerData(this.persistenceService.getCurrentPlayer().getIdentifier()).getCalibrationId();
        if (calibrationId == null) {
            listener.onProgress(-1.0D, "No calibration found for session " + session.getIdentifier(), null);
            return;
        }
        // The calibration list arrives through this callback, so calibrateSession returns before
        // any shot is processed.
        PersistenceService.Callback callback = calibrations -> this.calibrateShots(listener, calibrationId, shots, config, inclination, calibrations);
        this.persistenceService.get(calibrationId, Calibration.class, callback);
    }

    /**
     * Static-value-only solve with azimuth and elevation unknown (NaN).
     */
    public ArrayPair solveSimple(double[] acceleration, double[] magX, double[] magY, double[] magZ, double[] times) {
        SolverConfig config = new SolverConfig(Double.NaN, Double.NaN);
        config.staticOnly = true;
        return this.solve(acceleration, magX, magY, magZ, times, config);
    }

    /**
     * Rebuilds the acceleration as rows of x, y, z triples and the magnetometer as n × 3 columns.
     * Returns the first three summary entries, the three static values, with the rates; without a
     * summary only the rates, and for a failed solve four NaN rates.
     */
    public ArrayPair solve(double[] acceleration, double[] magX, double[] magY, double[] magZ, double[] times, SolverConfig solverConfig) {
        RealMatrix matrixAcceleration;
        if (acceleration != null) {
            matrixAcceleration = MatrixUtils.createRealMatrix(acceleration.length / 3, 3);

            for (int i = 0; i < acceleration.length / 3; ++i) {
                matrixAcceleration.setRow(i, new double[]{acceleration[i * 3], acceleration[i * 3 + 1], acceleration[i * 3 + 2]});
            }
        } else {
            matrixAcceleration = null;
        }

        RealMatrix mag = MatrixUtils.createRealMatrix(magX.length, 3);
        mag.setColumn(0, magX);
        mag.setColumn(1, magY);
        mag.setColumn(2, magZ);
        ShotOutput res = this.solveMagneticField(mag, times, matrixAcceleration, solverConfig);
        if (res == null) {
            return new ArrayPair(null, new double[]{Double.NaN, Double.NaN, Double.NaN, Double.NaN});
        }
        double[][] summary = res.summary;
        if (summary == null) {
            return new ArrayPair(null, res.spinRates);
        }
        double[] summaryValues = new double[]{summary[0][0], summary[0][1], summary[0][2]};
        return new ArrayPair(summaryValues, res.spinRates);
    }

    /**
     * Returns a·cos θ + k·(1 − cos θ) + kk·sin θ. With a the identity, k = uuᵀ and kk the
     * cross-product matrix of a unit vector u, this is the rotation by θ about u; θ = 0 returns a.
     */
    double[][] rodriguesRotation(double[][] a, double[][] k, double[][] kk, double theta) {
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);
        return addMatrices(scaleMatrix(a, cos), addMatrices(scaleMatrix(k, 1.0D - cos), scaleMatrix(kk, sin)));
    }

    /**
     * Session-level search for (tilt, azimuth, elevation). Shots are binned by direction and
     * weighted so directions count equally; with a known inclination, a grid over azimuth gives a
     * first candidate. Each iteration fits a random stratified subset, keeps the inlierFraction of
     * all shots that fit best, refits on them, and accepts the result if it lowers the error and
     * passes sign and range checks. result.solution holds (azimuth, elevation, tilt, RMSE) and
     * result.indices the best-fitting shots; success is set false when nothing was accepted.
     */
    protected void runGlobalSearch(List<ShotData> shots, double inlierFraction, double inclination, SolverConfig config, Progress progress, FitResult result) {
        if (config.verbose) {
            Log.debug(logTag, "shotINDX\tstaticValue\tspinRate[rps]\tshotDir[rad]\tsamples\tshotTime");
            DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss");
            int indx = 1;

            for (ShotData shot : shots) {
                Object[] args = new Object[6];
                args[0] = indx;
                args[1] = shot.staticValue;
                args[2] = shot.spinRate;
                args[3] = shot.direction;
                args[4] = shot.magX.length;
                // times[0] is read as milliseconds since the epoch for the clock-time column.
                args[5] = timeFormat.format(new Date(Math.round(shot.times[0])));
                Log.debug(logTag, String.format("%d\t%+.6f\t%+.3f\t%+.6f\t%d\t%s", args));
                indx++;
            }
        }

        // Directions set from shot x positions are replaced here by the five bin directions.
        assignDirectionBins(shots);
        // Distinct directions in ascending order; when binning succeeded there are at most five.
        double[] shotDirs = shots.stream().mapToDouble(shot -> shot.direction).distinct().sorted().toArray();
        int n = shotDirs.length;
        // directionGroups is clamped in config itself to 1 … number of distinct directions, e.g. 5
        // requested with 3 directions becomes 3.
        config.directionGroups = Math.max(1, Math.min(n, config.directionGroups));
        double[] shotDirWeight = new double[shots.size()];
        int[][] shotINDX = new int[n][];
        long minDirCount = Long.MAX_VALUE;
        long maxDirCount = 0L;

        for (int j = 0; j < shotDirs.length; ++j) {
            double currentShotDir = shotDirs[j];
            // shotINDX[j] lists the shots of the j-th smallest direction, and each of them gets
            // weight 1/count, so every direction's weights sum to 1.
            long shotDirCount = shots.stream().filter(shot -> shot.direction == currentShotDir).count();
            shotINDX[j] = IntStream.range(0, shots.size()).filter(k -> shots.get(k).direction == currentShotDir).toArray();

            minDirCount = Math.min(minDirCount, shotDirCount);
            maxDirCount = Math.max(maxDirCount, shotDirCount);

            for (int i = 0; i < shots.size(); ++i) {
                if (shots.get(i).direction == currentShotDir) {
                    shotDirWeight[i] = 1.0D / shotDirCount;
                }
            }
        }

        double[] shotDirWeightNorm;
        // When every direction has more than five shots the weights are normalised to sum to 1,
        // giving each direction the same total; otherwise all shots weigh 1/m. Example: directions
        // with 6 and 12 shots give 1/12 and 1/24 per shot.
        if (minDirCount > 5L) {
            double wsum = Arrays.stream(shotDirWeight).sum();
            shotDirWeightNorm = Arrays.stream(shotDirWeight).map(w -> w / wsum).toArray();
        } else {
            shotDirWeightNorm = Arrays.stream(shotDirWeight).map(w -> 1.0 / shots.size()).toArray();
        }

        int m = shots.size();
        double total = m;
        // Per-group sample size and inlier count. Example: 40 shots in 5 groups give ⌊0.25·40/5⌋ =
        // 2 shots per group and ⌊40·0.9⌋ = 36 inliers. randomSubset needs each sampled group to
        // hold at least shotSampleSize shots.
        int shotSampleSize = (int) Math.floor(0.25D * total / config.directionGroups);
        int shotSampleSizeWeighted = (int) Math.floor(total * inlierFraction);
        double[] minParamValues = new double[]{Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        int groups = config.directionGroups;
        double[] sampleWeights = new double[shotSampleSize * groups];
        double[] sampleStaticValues = new double[shotSampleSize * groups];
        double[] sampleDirections = new double[groups * shotSampleSize];
        // Static values and directions of all shots, in list order, for the full residual passes.
        double[] shotStaticValues = shots.stream().mapToDouble(shot -> shot.staticValue).toArray();
        double[] shotDirValues = shots.stream().mapToDouble(shot -> shot.direction).toArray();
        OptimResult spinParams = new OptimResult();
        int shotCount = shotStaticValues.length;
        double[] errorVector = new double[shotCount];
        boolean noInclination = Double.isNaN(inclination);
        double[] paramCandidate = null;
        double tiltAngle;
        double halfSum;
        // With an inclination, the trimmed means of the lowest- and highest-direction groups give
        // a tilt estimate, tilt = asin(sum/(2·sin inclination)). Example: means −0.3 and −0.5 with
        // inclination −1.0 rad give −0.8/(2·−0.841) ≈ 0.475, tilt ≈ 0.495 rad. The sign of halfSum
        // later constrains the sign of tilt. A ratio outside [−1, 1] makes tilt NaN, every grid
        // error NaN, and paramCandidate stays null.
        if (!noInclination) {
            double staticSum = trimmedMean(shots.stream().filter(shot -> shot.direction == shotDirs[0]).mapToDouble(shot -> shot.staticValue)
                    .toArray(), 25) + trimmedMean(shots.stream().filter(shot -> shot.direction == shotDirs[shotDirs.length - 1])
                    .mapToDouble(shot -> shot.staticValue).toArray(), 25);
            tiltAngle = Math.asin(staticSum / (Math.sin(inclination) * 2.0));
            halfSum = staticSum / 2.0;
            // 25 azimuths from −π to π are scored by the weighted squared misfit of every shot;
            // the best becomes the candidate (tilt, azimuth, inclination).
            double[] az = MathUtil.linspace(-Math.PI, Math.PI, 25);
            double minERR = Double.POSITIVE_INFINITY;

            for (int k = 0; k < az.length; ++k) {
                double err = 0.0D;

                for (int mInd = 0; mInd < shotStaticValues.length; ++mInd) {
                    err += shotDirWeightNorm[mInd] * Math.pow(shotStaticValues[mInd] - Math.cos(tiltAngle) * Math.cos(inclination) * Math.cos(az[k] - shotDirValues[mInd])
                            - Math.sin(tiltAngle) * Math.sin(inclination), 2.0D);
                }

                if (err < minERR) {
                    paramCandidate = new double[]{tiltAngle, az[k], inclination};
                    minERR = err;
                }
            }
        } else {
            tiltAngle = Double.NaN;
            halfSum = Double.NaN;
        }

        double lastError = Double.POSITIVE_INFINITY;
        // Each iteration starts from paramCandidate once a solution has been accepted; with an
        // inclination that always holds, without one a random draw above 0.75 forces a random
        // start. Before any acceptance, starts are random within ±π/2, ±π and ±π/2 for tilt,
        // azimuth and elevation, even when the azimuth grid produced a candidate.
        for (int iter = 0; iter < config.searchIterations; iter++) {
            // reuse the best solution as a start point most of the time, otherwise restart at random
            double[] start = lastError != Double.POSITIVE_INFINITY && (!(Math.random() > 0.75) || !Double.isNaN(inclination)) ? paramCandidate
                    : new double[]{(Math.random() - 0.5) * Math.PI, (Math.random() - 0.5) * (2 * Math.PI),
                    (Math.random() - 0.5) * Math.PI};
            int groupCount = config.directionGroups;
            int[] shotSample;
            // One group samples from all m shots; otherwise shotSampleSize shots are drawn from
            // each of the first directionGroups direction groups, taken in ascending direction
            // order, and placed in consecutive blocks.
            if (groupCount == 1) {
                shotSample = randomSubset(m, shotSampleSize);
            } else {
                shotSample = new int[groupCount * shotSampleSize];
                for (int g = 0; g < config.directionGroups; g++) {
                    int[] localSample = randomSubset(shotINDX[g].length, shotSampleSize);
                    int[][] indices = shotINDX;
                    int group = g;
                    System.arraycopy(IntStream.range(0, shotSampleSize).map(k -> indices[group][localSample[k]]).toArray(), 0, shotSample, shotSampleSize * g,
                            shotSampleSize);
                }
            }
            sampleWeights = new double[shotSample.length];
            sampleStaticValues = new double[shotSample.length];
            sampleDirections = new double[shotSample.length];
            for (int k = 0; k < shotSample.length; k++) {
                sampleStaticValues[k] = shots.get(shotSample[k]).staticValue;
                sampleDirections[k] = shots.get(shotSample[k]).direction;
                sampleWeights[k] = shotDirWeightNorm[shotSample[k]];
            }
            // Sample weights are renormalised to sum to 1, so the cost scale does not depend on
            // which shots were drawn.
            double wts = Arrays.stream(sampleWeights).sum();
            sampleWeights = Arrays.stream(sampleWeights).map(d -> d / wts).toArray();
            double[] firstFit;
            try {
                OptimResult firstResult = new OptimResult();
                optimizeSpinParams(start, sampleWeights, sampleStaticValues, sampleDirections, firstResult);
                firstFit = firstResult.params;
                // Azimuth wrapped to [−π, π) before it seeds the residuals and the refit.
                firstFit[1] = wrapAngle(firstFit[1] + Math.PI, 2 * Math.PI) - Math.PI;
            } catch (TooManyEvaluationsException e) {
                // An evaluation overrun skips the rest of the iteration, including its progress
                // step.
                Log.warn(logTag, "Too many evaluations: " + e.getLocalizedMessage());
                continue;
            }
            // Residuals of every shot, not only the sample, against the first fit; the
            // shotSampleSizeWeighted smallest become inliers.
            fillResiduals(firstFit, shotStaticValues, shotDirValues, errorVector);
            // keep the shots that fit the first estimate best
            int[] inliers = Arrays.copyOf(IntStream.range(0, shotCount).boxed()
                    .sorted((x, y) -> Double.compare(errorVector[x.intValue()], errorVector[y.intValue()])).mapToInt(x -> x)
                    .toArray(), shotSampleSizeWeighted);
            double[] inlierWeights = new double[inliers.length];
            sampleStaticValues = new double[inliers.length];
            sampleDirections = new double[inliers.length];
            for (int k = 0; k < inliers.length; k++) {
                sampleStaticValues[k] = shots.get(inliers[k]).staticValue;
                sampleDirections[k] = shots.get(inliers[k]).direction;
                inlierWeights[k] = shotDirWeightNorm[inliers[k]];
            }
            double inlierSum = Arrays.stream(inlierWeights).sum();
            sampleWeights = Arrays.stream(inlierWeights).map(d -> d / inlierSum).toArray();
            try {
                // Refit on the inliers, starting from the first fit; the outcome lands in
                // spinParams.
                optimizeSpinParams(firstFit, sampleWeights, sampleStaticValues, sampleDirections, spinParams);
            } catch (TooManyEvaluationsException e) {
                Log.warn(logTag, "Too many evaluations: " + e.getLocalizedMessage());
                continue;
            }
            double[] params = spinParams.params;
            double error = spinParams.value;
            double azimuth = wrapAngle(params[1] + Math.PI, 2 * Math.PI) - Math.PI;
            params[1] = azimuth;
            double tilt = params[0];
            double elevation = params[2];
            // A solution is valid only with negative elevation and |tilt| ≤ |elevation|. With an
            // inclination, a negative halfSum requires positive tilt and a positive one negative
            // tilt. Example: tilt 0.3, elevation −0.9, halfSum −0.4 is valid.
            boolean valid = elevation < 0.0 && Math.abs(tilt) <= Math.abs(elevation);
            if (!Double.isNaN(halfSum) && !Double.isNaN(inclination)) {
                if (halfSum < 0.0) {
                    valid = valid && tilt > 0.0;
                }
                if (halfSum > 0.0) {
                    valid = valid && tilt < 0.0;
                }
            }
            if (error < lastError && valid && elevation >= -Math.PI / 2 && elevation <= Math.PI / 2 && tilt >= -Math.PI / 2
                    && tilt <= Math.PI / 2) {
                // With an inclination, a candidate is dropped when tilt lies farther from the
                // estimated tiltAngle than elevation does, or elevation farther from the
                // inclination than tilt does. Example: tiltAngle 0.5, inclination −1.0, tilt 0.45,
                // elevation −0.95 passes. The skip also bypasses the progress step.
                if (!Double.isNaN(inclination)
                        && (Math.abs(tilt - tiltAngle) > Math.abs(elevation - tiltAngle) || Math.abs(elevation - inclination) > Math.abs(tilt - inclination))) {
                    continue;
                }
                // minParamValues is ordered (azimuth, elevation, tilt, RMSE), unlike params (tilt,
                // azimuth, elevation); the RMSE is the square root of the weighted cost.
                minParamValues[0] = azimuth;
                minParamValues[1] = elevation;
                minParamValues[2] = tilt;
                minParamValues[3] = Math.sqrt(error);
                Log.debug(logTag, "it: " + iter + ", RMSE: " + Math.sqrt(error) + ", tiltAngle: " + tilt * (180 / Math.PI)
                        + ", magAz: " + azimuth * (180 / Math.PI) + ", magEle: " + elevation * (180 / Math.PI));
                // lastError falls only on acceptance, so later candidates must beat the best
                // accepted cost.
                lastError = error;
                paramCandidate = params;
            }
            if (progress != null) {
                progress.step();
            }
        }

        // No solution exists when no iteration was accepted.
        if (paramCandidate == null || lastError == Double.POSITIVE_INFINITY) {
            result.success = false;
            return;
        }
        // Final residuals use the accepted candidate on all shots, and result.indices lists the
        // shotSampleSizeWeighted shots that fit it best, best first.
        double horizontal = Math.cos(paramCandidate[0]) * Math.cos(paramCandidate[2]);
        double vertical = Math.sin(paramCandidate[0]) * Math.sin(paramCandidate[2]);
        int size = shots.size();
        double[] finalResiduals = new double[size];
        for (int i = 0; i < shots.size(); i++) {
            ShotData shot = shots.get(i);
            finalResiduals[i] = Math.pow(shot.staticValue - Math.cos(paramCandidate[1] - shot.direction) * horizontal - vertical, 2.0);
        }
        int[] bestIndices = Arrays.copyOf(IntStream.range(0, size).boxed()
                .sorted((x, y) -> Double.compare(finalResiduals[x.intValue()], finalResiduals[y.intValue()])).mapToInt(x -> x).toArray(),
                shotSampleSizeWeighted);
        result.solution = minParamValues;
        result.indices = bestIndices;
    }

    /**
     * Squared misfit of each shot's static value against cos(tilt)·cos(ele)·cos(az − direction) +
     * sin(tilt)·sin(ele), with angles = (tilt, azimuth, elevation). Example: tilt 0, elevation 0
     * and azimuth equal to the direction predict 1, so a static value of 0.9 gives 0.01. out must
     * hold at least as many entries as shotStaticValues.
     */
    protected void fillResiduals(double[] angles, double[] shotStaticValues, double[] shotDirValues, double[] out) {
        for (int i = 0; i < shotStaticValues.length; i++) {
            out[i] = Math.pow(shotStaticValues[i] - Math.cos(angles[0]) * Math.cos(angles[2]) * Math.cos(angles[1] - shotDirValues[i])
                    - Math.sin(angles[0]) * Math.sin(angles[2]), 2.0D);
        }
    }

    /**
     * Builds one rotation matrix per branch and scores it. For each branch the reference field is
     * turned about z by the branch angle minus π/2 and paired with the tilt vector (0, −cos(tilt +
     * dTilt[0]), sin(tilt + dTilt[0])); the sum of outer products of these with the measured
     * static field and spin axis is decomposed by SVD. The score is half the sum of the angles
     * between each reference column and the rotated measured column. Returns a Pair of the two
     * matrices and the two scores.
     */
    protected Pair computeBranchDcms(double[][] branch1Angle, double[][] branch2Angle, double[] magField, double[] staticField,
                                     double[] spinAxis, double[] dTilt, SolverConfig config) {
        RealMatrix sMat = MatrixUtils.createRealMatrix(3, 2);
        sMat.setColumn(0, staticField);
        sMat.setColumn(1, spinAxis);
        // Rotation about z by branch1Angle[0][2] − π/2; a branch angle of π/2 gives the identity.
        RealMatrix v1Matrix = MatrixUtils.createRealMatrix(new double[][]{{Math.cos(branch1Angle[0][2] - Math.PI / 2),
                -Math.sin(branch1Angle[0][2] - Math.PI / 2), 0.0},
                {Math.sin(branch1Angle[0][2] - Math.PI / 2), Math.cos(branch1Angle[0][2] - Math.PI / 2), 0.0},
                {0.0, 0.0, 1.0}});
        RealMatrix v2Matrix = MatrixUtils.createRealMatrix(new double[][]{{Math.cos(branch2Angle[0][2] - Math.PI / 2),
                -Math.sin(branch2Angle[0][2] - Math.PI / 2), 0.0},
                {Math.sin(branch2Angle[0][2] - Math.PI / 2), Math.cos(branch2Angle[0][2] - Math.PI / 2), 0.0},
                {0.0, 0.0, 1.0}});
        if (config.verbose) {
            Log.debug(logTag, "magField: " + Arrays.toString(magField));
        }
        RealMatrix magFieldMatrix = MatrixUtils.createColumnRealMatrix(magField);
        RealMatrix s1Matrix = MatrixUtils.createRealMatrix(3, 2);
        s1Matrix.setColumnVector(0, v1Matrix.multiply(magFieldMatrix).getColumnVector(0));
        s1Matrix.setColumn(1, new double[]{0.0, -Math.cos(config.tiltAngle + dTilt[0]), Math.sin(config.tiltAngle + dTilt[0])});
        if (config.verbose) {
            Log.debug(logTag, "S1: " + s1Matrix);
        }

        RealMatrix s2Matrix = MatrixUtils.createRealMatrix(3, 2);
        s2Matrix.setColumnVector(0, v2Matrix.multiply(magFieldMatrix).getColumnVector(0));
        s2Matrix.setColumn(1, new double[]{0.0, -Math.cos(config.tiltAngle + dTilt[0]), Math.sin(config.tiltAngle + dTilt[0])});
        if (config.verbose) {
            Log.debug(logTag, "S2: " + s2Matrix);
        }

        RealVector sCol1 = MatrixUtils.createRealVector(staticField);
        RealVector sCol2 = MatrixUtils.createRealVector(spinAxis);
        RealMatrix svd1Input = s1Matrix.getColumnVector(0).outerProduct(sCol1).add(s1Matrix.getColumnVector(1).outerProduct(sCol2));
        if (config.verbose) {
            Log.debug(logTag, "svd1Input: " + svd1Input);
        }

        // rotation that best maps the body vectors onto the reference vectors (sign-corrected SVD)
        SingularValueDecomposition svd1 = new SingularValueDecomposition(svd1Input);
        RealMatrix u1 = svd1.getU();
        RealMatrix v1 = svd1.getV();
        double uDet1 = new LUDecomposition(u1).getDeterminant();
        // The diagonal factor det(V)·det(U) is ±1 and flips the last axis when needed, so the
        // result has determinant +1, a rotation rather than a reflection.
        RealMatrix dcm1 = v1.multiply(MatrixUtils.createRealDiagonalMatrix(new double[]{1.0, 1.0, new LUDecomposition(v1).getDeterminant() * uDet1})).multiply(u1.transpose());
        if (config.verbose) {
            Log.debug(logTag, "DCM1: " + dcm1);
        }

        SingularValueDecomposition svd2 = new SingularValueDecomposition(s2Matrix.getColumnVector(0).outerProduct(sCol1).add(s2Matrix.getColumnVector(1).outerProduct(sCol2)));
        RealMatrix u2 = svd2.getU();
        RealMatrix v2 = svd2.getV();
        double uDet2 = new LUDecomposition(u2).getDeterminant();
        RealMatrix dcm2 = v2.multiply(MatrixUtils.createRealDiagonalMatrix(new double[]{1.0, 1.0, new LUDecomposition(v2).getDeterminant() * uDet2})).multiply(u2.transpose());
        if (config.verbose) {
            Log.debug(logTag, "DCM2: " + dcm2);
        }

        RealMatrix dcm1sMat = dcm1.multiply(sMat);
        // The visitor accumulates, per column, the dot product of the reference column with the
        // rotated measured column; end() turns each into an angle with clamped acos and halves the
        // sum. Example: dots 1 and 0 give (0 + π/2)/2 ≈ 0.785.
        double s1Norm = s1Matrix.walkInOptimizedOrder(new RealMatrixPreservingVisitor() {
            double[] sums;

            @Override
            public double end() {
                double val = 0.0;
                for (int i = 0; i < sums.length; i++) {
                    val += Math.acos(Math.max(-1.0, Math.min(1.0, sums[i])));
                }
                return val / 2.0;
            }

            @Override
            public void visit(int row, int col, double value) {
                sums[col] += value * dcm1sMat.getEntry(row, col);
            }

            @Override
            public void start(int rows, int columns, int startRow, int endRow, int startColumn, int endColumn) {
                sums = new double[columns];
            }
        });

        RealMatrix dcm2sMat = dcm2.multiply(sMat);
        double s2Norm = s2Matrix.walkInOptimizedOrder(new RealMatrixPreservingVisitor() {
            double[] sums;

            @Override
            public double end() {
                double val = 0.0;
                for (int i = 0; i < sums.length; i++) {
                    val += Math.acos(Math.max(-1.0, Math.min(1.0, sums[i])));
                }
                return val / 2.0;
            }

            @Override
            public void visit(int row, int col, double value) {
                sums[col] += value * dcm2sMat.getEntry(row, col);
            }

            @Override
            public void start(int rows, int columns, int startRow, int endRow, int startColumn, int endColumn) {
                sums = new double[columns];
            }
        });

        return new Pair(new RealMatrix[]{dcm1, dcm2}, new double[]{s1Norm, s2Norm});
    }

    /**
     * Returns 2·atan((a + √s)/(b − c)) with s = a² + b² − c². When s is negative the root is taken
     * in complex numbers, i·√|s|, and the real part of the complex arctangent is used. Example: a
     * = 1, b = 2, c = 1 gives s = 4, atan(3) ≈ 1.249 and a result ≈ 2.498.
     */
    @Override
    protected double solveAngleA(double a, double b, double c) {
        double s = Math.pow(b, 2.0D) + Math.pow(a, 2.0D) - Math.pow(c, 2.0D);
        double result;
        if (s < 0.0D) {
            Complex root = Complex.ofCartesian(s, 0.0D).sqrt().add(a);
            double denominator = b - c;
            Complex atan = root.divide(denominator).atan();
            Log.debug(logTag, "s: " + s + ", " + denominator + ", atan: " + atan);
            result = atan.real();
        } else {
            result = Math.atan((a + Math.sqrt(s)) / (b - c));
        }

        return result * 2.0D;
    }

    /**
     * Second route to two rotation matrices. The reference field and static field plus a
     * perpendicular unit vector of each are combined into M = field·staticᵀ + global·localᵀ,
     * decomposed by decomposeSvd and turned into dcmBC. The spin axis rotated by dcmBC is then
     * turned about the reference field over config.angleGrid; the angles whose third component
     * best matches sin(tilt + dTilt[0]) form up to two clusters, one per branch, refined by
     * optimizeAngleAt. Results go into res.
     */
    protected void computeBranchSolution(double[] magField, double[] staticField, double[] spinAxis, double[] dTilt,
                                         SolverConfig config, BranchResult res) {
        double[] local = normalizedAxis(staticField);
        double[] global = normalizedAxis(magField);
        if (config.verbose) {
            Log.debug(logTag, "local: " + Arrays.toString(local));
            Log.debug(logTag, "global: " + Arrays.toString(global));
        }

        // A single outer product has rank one and leaves the rotation about that vector open; the
        // perpendicular pair adds a second direction.
        double[][] mData = addMatrices(outerProduct(magField, staticField), outerProduct(global, local));
        if (config.verbose) {
            Log.debug(logTag, "M:");

            for (int i = 0; i < mData.length; ++i) {
                Log.debug(logTag, Arrays.toString(mData[i]));
            }
        }

        SvdResult svdResult = new SvdResult();
        decomposeSvd(mData, svdResult);
        if (config.verbose) {
            Log.debug(logTag, "V: ");

            for (int i = 0; i < svdResult.v.length; ++i) {
                Log.debug(logTag, Arrays.toString(svdResult.v[i]));
            }

            Log.debug(logTag, "U: ");

            for (int i = 0; i < svdResult.u.length; ++i) {
                Log.debug(logTag, Arrays.toString(svdResult.u[i]));
            }

            Log.debug(logTag, "S: ");

            for (int i = 0; i < svdResult.s.length; ++i) {
                Log.debug(logTag, Arrays.toString(svdResult.s[i]));
            }

            Log.debug(logTag, "rank: " + svdResult.rank);
        }

        double detV = determinantOf(svdResult.v);
        double detU = determinantOf(svdResult.u);
        if (config.verbose) {
            Log.debug(logTag, "detV: " + detV + ", detU: " + detU);
        }

        // diag(1, 1, det U·det V) applies the same sign correction as in computeBranchDcms, so
        // dcmBC has determinant +1.
        double[][] dcmBC = multiplyMatrices(MathUtil.product(svdResult.u, MathUtil.diagonalMatrix(new double[]{1.0, 1.0, detU * detV})), svdResult.v, false, true, false);
        if (config.verbose) {
            Log.debug(logTag, "DCM_BC:");

            for (int i = 0; i < dcmBC.length; ++i) {
                Log.debug(logTag, Arrays.toString(dcmBC[i]));
            }
        }

        // Rotation about the unit reference field, in the three parts rodriguesRotation expects:
        // identity, field·fieldᵀ and the cross-product matrix of the field.
        double[][] matA = MathUtil.identity(3);
        double[][] matB = outerProduct(magField, magField);
        double[][] matC = new double[][]{{0.0, -magField[2], magField[1]}, {magField[2], 0.0, -magField[0]}, {-magField[1], magField[0], 0.0}};
        if (config.verbose) {
            Log.debug(logTag, "B: ");

            for (int i = 0; i < matB.length; ++i) {
                Log.debug(logTag, Arrays.toString(matB[i]));
            }

            Log.debug(logTag, "C: ");

            for (int i = 0; i < 3; ++i) {
                Log.debug(logTag, Arrays.toString(matC[i]));
            }

            Log.debug(logTag, "spin axis: " + Arrays.toString(spinAxis));
        }

        double[] spinAxisDir = MathUtil.column(CalibrationBase.applyForward(dcmBC, spinAxis), 0);
        double tiltAngleSin = Math.sin(config.tiltAngle + dTilt[0]);
        if (config.verbose) {
            Log.debug(logTag, "spin axis (DCM_BC): " + Arrays.toString(spinAxisDir));
            Log.debug(logTag, "tiltAngleSin: " + tiltAngleSin);
            Log.debug(logTag, "tiltAngle: " + config.tiltAngle + ", dTilt: " + dTilt[0]);
        }

        // The error per entry of config.angleGrid is |third component − sin(tilt + dTilt[0])|
        // after turning the rotated spin axis about the reference field.
        double[] diffVals = this.computeAngleErrors(config.angleGrid, matA, matB, matC, spinAxisDir, tiltAngleSin, config);
        if (config.verbose) {
            int i;

            for (int j = 0; j < diffVals.length; j = i) {
                i = j + 1;
                Log.debug(logTag, "sampleINDX = \t" + i + ", spinAngle: " + config.angleGrid[j] + ", diffVal: " + diffVals[j]);
            }
        }
        // The ten grid indices with the smallest errors, then sorted by index so runs of
        // neighbours form clusters. Arrays.copyOf pads with index 0 if the grid has fewer than ten
        // entries.
        int[] minSampleIndices = Arrays.copyOf(IntStream.range(0, diffVals.length).boxed()
                .sorted((x, y) -> Double.compare(diffVals[x.intValue()], diffVals[y.intValue()])).mapToInt(x -> x).toArray(), 10);
        Arrays.sort(minSampleIndices);
        // positions where the sorted candidate indices jump, separating the two branches
        int[] gaps = IntStream.range(0, minSampleIndices.length - 1).filter(i -> minSampleIndices[i + 1] - minSampleIndices[i] > 1).toArray();
        if (config.verbose) {
            Log.debug(logTag, Arrays.toString(minSampleIndices));
            Log.debug(logTag, Arrays.toString(gaps));
        }

        int[] shortlistedSampleInd = new int[2];
        // No gap: one cluster, and both branches use its fifth index. One gap: each side's middle;
        // e.g. indices 3–7 and 40–44 split after position 4 and give 5 and 42. More gaps: the last
        // index of each of the first two runs.
        switch (gaps.length) {
            case 0:
                shortlistedSampleInd[0] = minSampleIndices[4];
                shortlistedSampleInd[1] = shortlistedSampleInd[0];
                break;
            case 1:
                shortlistedSampleInd[0] = minSampleIndices[gaps[0] / 2];
                shortlistedSampleInd[1] = minSampleIndices[gaps[0] + (minSampleIndices.length - gaps[0]) / 2];
                break;
            default:
                shortlistedSampleInd[0] = minSampleIndices[gaps[0]];
                shortlistedSampleInd[1] = minSampleIndices[gaps[1]];
        }
        double[] branchFitMinVals1 = this.optimizeAngleAt(config.angleGrid[shortlistedSampleInd[0]], matA, matB, matC, spinAxisDir, tiltAngleSin, config);
        double[] branchFitMinVals2 = this.optimizeAngleAt(config.angleGrid[shortlistedSampleInd[1]], matA, matB, matC, spinAxisDir, tiltAngleSin, config);
        if (config.verbose) {
            Log.debug(logTag, Arrays.toString(shortlistedSampleInd));
            Log.debug(logTag, config.angleGrid[shortlistedSampleInd[0]] + ", " + config.angleGrid[shortlistedSampleInd[1]]);
            Log.debug(logTag, "spin angles: " + branchFitMinVals1[0] + ", " + branchFitMinVals2[0]);
            Log.debug(logTag, "diff vals: " + branchFitMinVals1[1] + ", " + branchFitMinVals2[1]);
        }

        // Each branch matrix combines the rotation about the reference field by its refined angle
        // with dcmBC; backwardPass maps the spin axis through it for the spin-axis vectors.
        double[][] dcm1 = multiplyMatrices(rodriguesRotation(matA, matB, matC, branchFitMinVals1[0]), dcmBC, false, false, false);
        double[][] dcm2 = multiplyMatrices(rodriguesRotation(matA, matB, matC, branchFitMinVals2[0]), dcmBC, false, false, false);
        double[] sac1 = backwardPass(dcm1, spinAxis, false, true, true)[0];
        double[] sac2 = backwardPass(dcm2, spinAxis, false, true, true)[0];
        res.dcms = new RealMatrix[]{MatrixUtils.createRealMatrix(dcm1), MatrixUtils.createRealMatrix(dcm2)};
        res.sacVectors = new double[][]{sac1, sac2};
        res.spinAngles = new double[]{branchFitMinVals1[0], branchFitMinVals2[0]};
        res.diffVals = new double[]{branchFitMinVals1[1], branchFitMinVals2[1]};
    }

    /**
     * Same half-angle form as solveAngleA, scaled by 2/(staticValue − var) instead of 2:
     * 2/(staticValue − var)·atan((arg + √s)/(a − b)) with s = a² + arg² − b², complex when s < 0.
     * Example: a = 2, arg = 1, b = 1, staticValue − var = 2 gives s = 4 and atan(3) ≈ 1.249.
     */
    @Override
    protected double computeAngleA(double staticValue, double var, double arg, double a, double b) {
        double s = Math.pow(a, 2.0D) + Math.pow(arg, 2.0D) - Math.pow(b, 2.0D);
        if (s < 0.0D) {
            return Complex.ofCartesian(s, 0.0D).sqrt().add(arg).divide(a - b).atan().multiply(2.0D / (staticValue - var)).real();
        }
        return 2.0D / (staticValue - var) * Math.atan((arg + Math.sqrt(s)) / (a - b));
    }

    /**
     * Sample variance (bias-corrected, the Variance default) of the per-shot tilt angles under the
     * fitted config; one shot gives 0 and none gives NaN.
     */
    protected double computeTiltVariance(List<ShotData> shots, SolverConfig solverConfig) {
        double[] angleErrors = shots.stream().mapToDouble(shot -> shot.computeTiltAngle(solverConfig)).toArray();
        return new Variance().evaluate(angleErrors);
    }

    /**
     * Minus-root counterpart of solveAngleA: 2·atan((B − √s)/(C − A)) with s = C² + B² − A²,
     * complex when s < 0. Example: B = 1, C = 2, A = 1 gives s = 4, atan(−1) and −π/2.
     */
    @Override
    protected double solveAngleB(double B, double C, double A) {
        double s = Math.pow(C, 2.0D) + Math.pow(B, 2.0D) - Math.pow(A, 2.0D);
        return (s < 0.0D ? Complex.ofCartesian(B, 0.0D).subtract(Complex.ofCartesian(s, 0.0D).sqrt()).divide(C - A).atan().real()
                : Math.atan((B - Math.sqrt(s)) / (C - A))) * 2.0D;
    }

    /**
     * Rotates each sample about the spin axis by rate·t (rate = spinRates[1]) to de-spin it, then
     * finds the robust centre of these vectors. magFieldAligned is 3 × n. The start point is the
     * normalised mean, and the result is renormalised to unit length.
     */
    protected RealVector computeStaticField(RealMatrix magFieldAligned, double[] times, double[] spinAxis, double[] spinRates, SolverConfig config) {
        int nSamples = times.length;
        RealVector spinAngles = MatrixUtils.createRealVector(times).mapMultiply(spinRates[1]);
        if (config.verbose) {
            Log.debug(logTag, "spinAngles: " + spinAngles);
        }

        RealMatrix rotatedFields = MatrixUtils.createRealMatrix(3, nSamples);
        RealMatrix spinField = MatrixUtils.createRealMatrix(3, 1);
        double[][] matA = MathUtil.identity(3);
        double[][] matB = outerProduct(spinAxis, spinAxis);
        double[][] matC = new double[][]{{0.0, -spinAxis[2], spinAxis[1]}, {spinAxis[2], 0.0, -spinAxis[0]}, {-spinAxis[1], spinAxis[0], 0.0}};

        for (int j = 0; j < nSamples; ++j) {
            rotatedFields.setColumnVector(j, MatrixUtils.createRealMatrix(rodriguesRotation(matA, matB, matC, spinAngles.getEntry(j))).operate(magFieldAligned.getColumnVector(j)));
            // Accumulates the mean of the rotated samples, one 1/n share per sample.
            spinField = spinField.add(MatrixUtils.createColumnRealMatrix(rotatedFields.getColumnVector(j).mapDivide(nSamples).toArray()));
        }

        if (config.verbose) {
            Log.debug(logTag, "staticMAG: " + rotatedFields);
        }

        // Normalising the mean gives a unit start point for the iterations.
        double magNorm = Math.sqrt(Arrays.stream(spinField.getColumnVector(0).ebeMultiply(spinField.getColumnVector(0)).toArray()).sum());
        spinField.setColumnVector(0, spinField.getColumnVector(0).mapDivide(magNorm));
        if (config.verbose) {
            Log.debug(logTag, "Static field: " + spinField);
        }

        double[] distances = new double[nSamples];
        double[] inverseDistances = new double[nSamples];

        // iteratively reweighted mean (geometric median) of the de-spun field vectors
        for (int k = 0; k < config.maxIterations; ++k) {
            RealMatrix staticFieldOld = spinField.copy();

            for (int j = 0; j < nSamples; ++j) {
                // Distance of each sample from the current estimate and its inverse, the sample's
                // weight; a sample lying exactly on the estimate gives distance 0 and an infinite
                // weight.
                inverseDistances[j] = 1.0D / (distances[j] = Math.sqrt(Math.pow(rotatedFields.getColumn(j)[0] - staticFieldOld.getEntry(0, 0), 2.0D)
                        + Math.pow(rotatedFields.getColumn(j)[1] - staticFieldOld.getEntry(1, 0), 2.0D)
                        + Math.pow(rotatedFields.getColumn(j)[2] - staticFieldOld.getEntry(2, 0), 2.0D)));
            }

            RealVector distanceVector = MatrixUtils.createRealVector(distances);
            double sumWeights = Arrays.stream(inverseDistances).sum();

            for (int j = 0; j < rotatedFields.getRowDimension(); ++j) {
                // New estimate per component: Σ(sample/distance)/Σ(1/distance).
                spinField.setEntry(j, 0, Arrays.stream(rotatedFields.getRowVector(j).ebeDivide(distanceVector).toArray()).sum() / sumWeights);
            }

            double stepLength = 0.0D;

            for (int j = 0; j < staticFieldOld.getRowDimension(); ++j) {
                stepLength += Math.pow(spinField.getEntry(j, 0) - staticFieldOld.getEntry(j, 0), 2.0D);
            }

            stepLength = Math.sqrt(stepLength);
            if (config.verbose) {
                Log.debug(logTag, "static field [" + k + "]: " + spinField + ", step length: " + stepLength);
            }

            // Stops once the estimate moves by at most 1e-6, or after config.maxIterations passes.
            if (stepLength <= 1.0E-6D) {
                break;
            }
        }

        double finalNorm = Math.sqrt(Arrays.stream(spinField.getColumnVector(0).ebeMultiply(spinField.getColumnVector(0)).toArray()).sum());
        return spinField.getColumnVector(0).mapDivide(finalNorm);
    }

    /**
     * Minus-root counterpart of computeAngleA: 2/(staticValue − var)·atan((bVar − √s)/(a − b)), s
     * = a² + bVar² − b²; a negative s uses the complex root as elsewhere.
     */
    @Override
    protected double computeAngleB(double staticValue, double var, double bVar, double a, double b) {
        double s = Math.pow(a, 2.0D) + Math.pow(bVar, 2.0D) - Math.pow(b, 2.0D);
        if (s < 0.0D) {
            return Complex.ofCartesian(bVar, 0.0D).subtract(Complex.ofCartesian(s, 0.0D).sqrt()).divide(a - b).atan().multiply(2.0D / (staticValue - var)).real();
        }
        return 2.0D / (staticValue - var) * Math.atan((bVar - Math.sqrt(s)) / (a - b));
    }

    /**
     * Narrows each value to float, keeping about seven significant digits.
     */
    float[] toFloatArray(double[] input) {
        float[] result = new float[input.length];

        for (int i = 0; i < input.length; ++i) {
            result[i] = (float) input[i];
        }

        return result;
    }

    /**
     * Regroups 192 floats laid out as 64 x values, 64 y values and 64 z values into a 1 × 64 × 3
     * array whose row i is (input[i], input[i + 64], input[i + 128]); a shorter input throws
     * ArrayIndexOutOfBoundsException.
     */
    float[][][] toFloatCube(float[] input) {
        float[][][] result = new float[1][64][3];

        for (int i = 0; i < result[0].length; ++i) {
            result[0][i] = new float[]{input[i], input[i + 64], input[i + 128]};
        }

        return result;
    }

    /**
     * Converts each array to float in the order given and passes them to the subclass's
     * buildMagResult.
     */
    MagResult fitFromArrays(double[]... values) {
        float[][] converted = new float[values.length][];

        for (int i = 0; i < values.length; ++i) {
            converted[i] = toFloatArray(values[i]);
        }

        return buildMagResult(converted);
    }

    /**
     * Gauss–Newton fit of (rate, phase, axial) to the aligned field. If the starting mean squared
     * residual exceeds 0.1, phases from config.angleGrid are first tried at four rates. Up to
     * config.maxIterations steps solve J·δ = r by QR; a rate leaving its allowed range reverts to
     * the pre-iteration parameters. The result is kept when its MSE does not exceed the starting
     * or searched MSE, its phase is wrapped to [−π, π), and res receives the parameters and the
     * last computed MSE.
     */
    protected void refinePhaseShift(double[][] magFieldMatrix, double[] times, double[] phaseShifts, double[] staticValues,
                                    double[] spinRates, SolverConfig config, ModelFitResult res) {
        int nValues = times.length * 3;
        // Starts from the first estimates when spinRates[3] exceeds 0.001; otherwise the rate
        // comes from MathUtil.max(spinRates).
        double[] params = spinRates[3] > 0.001 ? new double[]{spinRates[0], phaseShifts[0], staticValues[0]}
                : new double[]{MathUtil.max(spinRates), phaseShifts[0], staticValues[0]};
        RealMatrix r = (RealMatrix) this.computeModelAndJacobian(params, times, magFieldMatrix).getFirst();
        double squared = r.transpose().multiply(r).getEntry(0, 0);
        double count = nValues;
        double diff = squared / count;
        // Rates tried in the phase search: the fourth rate estimate, then 10, 15 and 20. Each call
        // only lowers diff, so a later rate must beat every earlier phase.
        double[] rates = new double[]{spinRates[3], 10.0D, 15.0D, 20.0D};
        if (diff > 0.1) {
            if (config.verbose) {
                Log.debug(logTag, "Large initial MSE --> perform a brute-force search for initial phase shift");
            }

            double initialPhase = phaseShifts[0];
            for (int i = 0; i < 4; ++i) {
                diff = this.searchBestPhase(params, magFieldMatrix, times, rates[i], diff, config);
            }
        }

        // fallback snapshots the start after any phase search; it is restored if the rate leaves
        // range and kept if the iterations end with a higher MSE.
        double[] fallback = params.clone();
        double minMse = Double.NaN;

        // Gauss-Newton iterations on rate, phase and axial component
        for (int n = 0; n < config.maxIterations; ++n) {
            Pair result = this.computeModelAndJacobian(params, times, magFieldMatrix);
            RealMatrix residuals = (RealMatrix) result.getFirst();
            RealMatrix jacobian = (RealMatrix) result.getSecond();
            // QR gives the least-squares solution of J·δ = r; since r is observed minus model and
            // J is the model's derivative, adding δ moves the model toward the data.
            double[] delta = new QRDecomposition(jacobian).getSolver().solve(residuals).getColumn(0);
            params = MathUtil.add(params, delta);
            double dNorm = Math.sqrt(dotProduct(delta, delta));
            RealMatrix updated = (RealMatrix) this.computeModelAndJacobian(params, times, magFieldMatrix).getFirst();
            // minMse is recomputed after every step, so it always belongs to the current params.
            minMse = updated.transpose().multiply(updated).getEntry(0, 0) / count;
            if (dNorm < config.newtonTolerance) {
                break;
            }
            double rate = params[0];
            // Rates below 0 or above 37.69911184307752 end the iterations and restore fallback.
            if (rate < 0.0D || rate > 37.69911184307752D) {
                params = fallback;
                break;
            }
        }

        // A NaN minMse, as when maxIterations is 0, also passes this test, keeping params.
        if (!(minMse > diff)) {
            fallback = params;
        }

        fallback[1] = wrapAngle(fallback[1] + Math.PI, 2 * Math.PI) - Math.PI;
        res.params = fallback;
        res.mse = minMse;
    }

    /**
     * Damped Newton refinement of (rate, phase, axial) on the angular cost of
     * evaluateCostAndGradient, started from the Gauss–Newton values at index 1, or the largest
     * rate when spinRates[3] ≤ 0.001. Each iteration solves the damped Hessian system by Cholesky
     * and takes a line-search step; it stops on a small step, a cost rise, |axial| ≥ 1, a rate out
     * of range or config.maxIterations. Returns (rate, phase in [−π, π), axial, cost); the start
     * is returned when the final cost exceeds the initial one.
     */
    protected double[] refineTilt(double[][] magFieldMatrix, double[] times, double[] spinRates, double[] phaseShifts,
                                  double[] staticValues, SolverConfig config) {
        double rate = spinRates[3];
        double[] params;
        if (rate > 0.001) {
            params = new double[]{spinRates[1], phaseShifts[1], staticValues[1]};
        } else {
            params = new double[]{MathUtil.max(spinRates), phaseShifts[1], staticValues[1]};
        }
        double[] initial = params.clone();
        double[] accepted = params.clone();
        EvalResult initialEval = new EvalResult();
        evaluateCostAndGradient(params, magFieldMatrix, times, initialEval);
        double initialCost = initialEval.value;
        // Damping adds the Hessian's diagonal times 0, 0.01 and 0.1 on successive attempts, so
        // each retry makes the system more diagonally dominant; e.g. a diagonal entry of 2 becomes
        // 2, 2.02 and 2.2.
        double[] damping = {0.0, 0.01, 0.1};
        double cost = Double.NaN;
        double previousCost = initialCost;
        boolean failed = false;
        int iteration = 0;
        // damped Newton steps with a line search, falling back to stronger damping when Cholesky fails
        while (true) {
            if (iteration >= config.maxIterations) {
                accepted = params;
                break;
            }
            EvalResult eval = new EvalResult();
            evaluateCostAndGradient(params, magFieldMatrix, times, eval);
            cost = eval.value;
            double[][] hessian = eval.hessian;
            int attempt = 0;
            double[] step = null;
            while (attempt < 3) {
                try {
                    step = solveCholesky(addMatrices(hessian, scaleMatrix(MathUtil.diagonalMatrix(MathUtil.extractDiagonal(hessian)), damping[attempt])), eval.gradient);
                } catch (Exception e) {
                    // After the third failure, the first iteration gets one more try with the
                    // identity added; later iterations stop and keep the last accepted parameters.
                    Log.error(logTag, "cholesky failed");
                    if (attempt == 2) {
                        Log.error(logTag, "cholesky on final attempt failed");
                        if (iteration == 0) {
                            try {
                                step = solveCholesky(addMatrices(hessian, MathUtil.identity(3)), eval.gradient);
                            } catch (Exception e2) {
                                Log.error(logTag, "cholesky on failed on failover attempt");
                                params = accepted;
                                cost = previousCost;
                                failed = true;
                            }
                        } else {
                            params = accepted;
                            cost = previousCost;
                            failed = true;
                        }
                    }
                    attempt++;
                    continue;
                }
                break;
            }
            if (failed) {
                accepted = params;
                break;
            }
            LineSearchResult search = new LineSearchResult();
            // The directional derivative dot(gradient, step) and the current cost feed the line
            // search; evaluateWithTimes passes times through the extra arguments.
            lineSearch(params, step, cost, dotProduct(eval.gradient, step), magFieldMatrix, config, search,
                    SpinAxisCalibrator::evaluateWithTimes, new Object[]{times});
            double alpha = search.alpha;
            cost = search.functionValue;
            if (config.verbose) {
                Log.debug(logTag, "it: " + (iteration + 1) + ", alpha: " + alpha + ", f: " + Math.toDegrees(cost) + ", dx: " + step);
            }
            // Steps are taken unless the cost rose by more than 1e-6. A NaN cost also enters,
            // because NaN > x is false; it then uses a fixed alpha of 0.1 and keeps the previous
            // cost.
            if (!(cost > previousCost + 1e-06)) {
                if (Double.isNaN(cost)) {
                    alpha = 0.1;
                    cost = previousCost;
                }
                params = MathUtil.add(params, CalibrationBase.scaleEachBy(step, alpha));
                // A step reaching |axial| ≥ 1 ends the loop with the previous cost and the last
                // accepted parameters.
                if (!(Math.abs(params[2]) >= 1.0)) {
                    double newRate = params[0];
                    // A rate out of range returns to the start parameters and the initial cost.
                    if (!(newRate < 0.0) && !(newRate > 37.69911184307752)) {
                        // Convergence looks only at the rate and phase parts of the scaled step,
                        // measured against config.newtonTolerance.
                        if (alpha * Math.sqrt(Math.pow(step[0], 2.0) + Math.pow(step[1], 2.0)) < config.newtonTolerance) {
                            accepted = params;
                            break;
                        }
                        iteration++;
                        accepted = params;
                        previousCost = cost;
                        continue;
                    }
                    accepted = initial;
                    cost = initialCost;
                    break;
                }
            }
            cost = previousCost;
            break;
        }
        // The refined parameters replace the start only when the final cost is not above the
        // initial cost; e.g. 0.05 → 0.02 is kept.
        if (!(cost > initialCost)) {
            initial = accepted;
        }
        return new double[]{initial[0], wrapAngle(initial[1] + Math.PI, 2 * Math.PI) - Math.PI, initial[2], cost};
    }

    /**
     * Turns each sample's in-plane angle atan2(x, z) and the elapsed rotation spinRates[0]·t into
     * a phase candidate, keeps the candidate with the smallest model misfit, and returns it in
     * [−π, π). Slots 1 and 2 of the returned array are NaN and are filled by the later refinements
     * in magShotDirNN. If no score beats infinity, as when all are NaN, the middle sample's
     * candidate is used.
     */
    protected double[] estimatePhaseShift(double[][] basis, double[] times, double[] spinRates, double[] staticValues) {
        int length = basis[0].length;
        double[] estimates = new double[length];
        for (int i = 0; i < length; i++) {
            // Candidate for sample i: −wrap(π − atan2(x, z) + spinRates[0]·t, 2π) − π, a value in
            // (−3π, −π]; the final wrap maps the chosen one into [−π, π).
            estimates[i] = -wrapAngle(Math.PI - Math.atan2(basis[0][i], basis[2][i]) + spinRates[0] * times[i], 2 * Math.PI)
                    - Math.PI;
        }
        Log.debug(logTag, "phaseShiftEstimates: " + Arrays.toString(estimates));
        int bestIndex = 0;
        double bestMse = Double.POSITIVE_INFINITY;
        for (int i = 0; i < length; i++) {
            // Each candidate is scored by its mean squared residual over 3n values, using rate
            // spinRates[3] and axial staticValues[1].
            RealMatrix residuals = (RealMatrix) computeModelAndJacobian(new double[]{spinRates[3], estimates[i], staticValues[1]}, times, basis).getFirst();
            double mse = residuals.transpose().multiply(residuals).getEntry(0, 0) / (length * 3);
            if (mse < bestMse) {
                bestIndex = i;
                bestMse = mse;
            }
        }
        double phaseShift = (bestMse == Double.POSITIVE_INFINITY ? wrapAngle(estimates[length / 2] + Math.PI, 2 * Math.PI)
                : wrapAngle(estimates[bestIndex] + Math.PI, 2 * Math.PI)) - Math.PI;
        Log.debug(logTag, "phaseShift: " + phaseShift);
        return new double[]{phaseShift, Double.NaN, Double.NaN};
    }

    /**
     * Scores a static value with tilt and azimuth offsets. The horizontal ratio gives a branch
     * angle via acos, the reference field is turned about z by that angle minus π/2 and paired
     * with the tilt vector, an SVD of their correlation with fieldAndAxis yields a rotation, and
     * the angles between reference and back-rotated measured columns are summed. Mode below 2
     * returns half the sum plus 10·(|ratio| − 1)² beyond ±1; mode 2 and above returns dTilt² +
     * dAz² + 10·sum. Examples: ratio 1.2 adds 0.4; offsets 0.01 and 0.02 with a sum of 0.05 give
     * 0.5005.
     */
    protected double evaluateBranchFit(double dTilt, double dAz, double staticValue, RealMatrix fieldAndAxis, int mode, SolverConfig config) {
        double[] magField = {Math.cos(config.magEle) * Math.cos(config.magAz), -Math.cos(config.magEle) * Math.sin(config.magAz), Math.sin(config.magEle)};
        double horizontal = (staticValue - Math.sin(config.tiltAngle + dTilt) * Math.sin(config.magEle)) / (Math.cos(config.tiltAngle + dTilt) * Math.cos(config.magEle));
        double branchAngle = wrapAngle(dAz + config.magAz - Math.acos(Math.min(1.0, Math.max(-1.0, horizontal))) + Math.PI, 2 * Math.PI)
                - Math.PI;
        double[][] rotation = new double[3][];
        double[] firstRow = new double[3];
        double angle = branchAngle - Math.PI / 2;
        firstRow[0] = Math.cos(angle);
        firstRow[1] = -Math.sin(angle);
        firstRow[2] = 0.0;
        rotation[0] = firstRow;
        rotation[1] = new double[]{Math.sin(angle), Math.cos(angle), 0.0};
        rotation[2] = new double[]{0.0, 0.0, 1.0};
        RealMatrix rotatedField = MatrixUtils.createRealMatrix(rotation).multiply(MatrixUtils.createColumnRealMatrix(magField));
        RealMatrix reference = MatrixUtils.createRealMatrix(3, 2);
        reference.setColumnVector(0, rotatedField.getColumnVector(0));
        reference.setColumn(1, new double[]{0.0, -Math.cos(config.tiltAngle + dTilt), Math.sin(config.tiltAngle + dTilt)});
        RealMatrix correlation = reference.getColumnVector(0).outerProduct(fieldAndAxis.getColumnVector(0))
                .add(reference.getColumnVector(1).outerProduct(fieldAndAxis.getColumnVector(1)));
        SingularValueDecomposition svd = new SingularValueDecomposition(correlation);
        RealMatrix u = svd.getU();
        RealMatrix v = svd.getV();
        double uDet = new LUDecomposition(u).getDeterminant();
        // Same sign correction as in computeBranchDcms, so dcm has determinant +1; its transpose
        // maps the measured columns back for comparison with the reference.
        RealMatrix dcm = u.multiply(MatrixUtils.createRealDiagonalMatrix(new double[]{1.0, 1.0, new LUDecomposition(v).getDeterminant() * uDet})).multiply(v.transpose());
        RealMatrix expected = dcm.transpose().multiply(fieldAndAxis);
        if (config.verbose) {
            Log.debug(logTag, "staticValue: " + staticValue);
            Log.debug(logTag, "data.tiltAngle: " + config.tiltAngle);
            Log.debug(logTag, "data.magEle: " + config.magEle);
            Log.debug(logTag, "dTilt: " + dTilt);
            Log.debug(logTag, "sVhorizontal: " + horizontal);
            Log.debug(logTag, "branch1Angle: " + branchAngle);
            Log.debug(logTag, "S: " + reference);
            Log.debug(logTag, "DCM: " + dcm);
        }
        double value = reference.walkInOptimizedOrder(new RealMatrixPreservingVisitor() {
            double[] sums;

            @Override
            public void visit(int row, int col, double entry) {
                sums[col] += entry * expected.getEntry(row, col);
            }

            @Override
            public double end() {
                double total = 0.0;
                for (int i = 0; i < sums.length; i++) {
                    total += Math.acos(Math.max(-1.0, Math.min(1.0, sums[i])));
                }
                if (mode < 2) {
                    return total / 2.0 + Math.pow(Math.max(0.0, Math.abs(horizontal) - 1.0), 2.0) * 10.0;
                }
                return Math.pow(dTilt, 2.0) + Math.pow(dAz, 2.0) + total * 10.0;
            }

            @Override
            public void start(int rows, int columns, int startRow, int endRow, int startColumn, int endColumn) {
                sums = new double[columns];
            }
        });
        if (config.verbose) {
            Log.debug(logTag, "fVal: " + value);
        }
        return value;
    }

    /**
     * angles = (dTilt, dAz); mode 2 adds the offset penalty used by the circle search.
     */
    protected double branchFitErrorSimple(double[] angles, RealMatrix fieldAndAxis, double staticValue, SolverConfig config) {
        return evaluateBranchFit(angles[0], angles[1], staticValue, fieldAndAxis, 2, config);
    }

    // floored modulo, result in [0, period)
    static double wrapAngle(double value, double period) {
        // Example: wrapAngle(−1, 2π) = −1 + 2π ≈ 5.283. Callers add π before and subtract π after
        // to land in [−π, π).
        return value - period * Math.floor(value / period);
    }

    /**
     * Adapter with the signature lineSearch calls back; extra[0] must be the times array.
     */
    static void evaluateWithTimes(double[] params, double[][] field, EvalResult out, Object... extra) {
        evaluateCostAndGradient(params, field, (double[]) extra[0], out);
    }

    /**
     * Simplex.alongAxes with one side per coordinate equal to 1.05 times the start value, or
     * 0.00025 for a zero value, so no side is zero. Example: (0.2, 0) gives sides (0.21, 0.00025).
     */
    static Simplex toVector(double[] values) {
        return Simplex.alongAxes(Arrays.stream(values).map(d -> d == 0.0 ? 0.00025 : d * 1.05).toArray());
    }

    /**
     * Same per-value rule as toVector, used for the vertices of buildScaledMatrix.
     */
    static double scaleSample(double value) {
        return value == 0.0 ? 0.00025 : value * 1.05;
    }

    /**
     * Must fill u, s, v and rank of result; computeBranchSolution uses u and v and their
     * determinants, and logs s and rank.
     */
    abstract void decomposeSvd(double[][] matrix, SpinAxisCalibrator.SvdResult result);

    /**
     * Spin rate and static value reach listeners through the events computeShotSpin fires.
     */
    @Override
    protected void processShotWithoutCorrection(String id, Shot shot, ShotData data) {
        computeShotSpin(shot, data);
    }

    float[] passThrough(float[] values) {
        return values;
    }

    /**
     * Determinant of a square matrix; computeBranchSolution uses it for the sign correction of
     * dcmBC.
     */
    abstract double determinantOf(double[][] matrix);

    /**
     * Receives the nine float arrays in toFitResult's order and builds the shot's MagResult.
     */
    abstract SpinAxisCalibrator.MagResult buildMagResult(float[]... values);

    public void setBallManager(BallManager ballManager) {
        this.ballManager = ballManager;
    }

    /**
     * Mode 1 with zero offsets: the static value alone is varied, and a horizontal ratio beyond ±1
     * is penalised.
     */
    protected double shotFitError(double staticValue, RealMatrix fieldAndAxis, SolverConfig config) {
        return evaluateBranchFit(0.0, 0.0, staticValue, fieldAndAxis, 1, config);
    }

    /**
     * Overridable hook; this version calls evaluateAngles unchanged.
     */
    protected void evaluateAnglesBranch(double[] staticValues, double[] dTilt, double[] dAz, int index, SolverConfig config, AnglesHolder holder) {
        evaluateAngles(staticValues, dTilt, dAz, index, config, holder);
    }

    /**
     * Result of optimizeSpinParams: params in the order (tilt, azimuth, elevation) and value, the
     * weighted cost at that point.
     */
    static class OptimResult {
        double[] params;
        double value;

        public OptimResult() {
        }
    }

    /**
     * Objective for optimizeSpinParams: Σ weights[i]·residual[i], with residuals from
     * fillResiduals. The residual buffer is reused on every call, and weights must not be longer
     * than staticValues; runGlobalSearch passes weights that sum to 1, so the value is a weighted
     * mean squared misfit.
     */
    class MagFitFunction implements ScalarFunction {
        int evaluations = 0;
        double[] weights;
        double[] staticValues;
        double[] directions;
        double[] residuals;

        public MagFitFunction(double[] weights, double[] staticValues, double[] directions) {
            this.weights = weights;
            this.staticValues = staticValues;
            this.directions = directions;
            this.residuals = new double[staticValues.length];
        }

        @Override
        public double value(double[] x) {
            SpinAxisCalibrator.this.fillResiduals(x, staticValues, directions, residuals);
            double cost = 0.0D;
            for (int i = 0; i < weights.length; ++i) {
                cost += weights[i] * residuals[i];
            }
            return cost;
        }
    }

    /**
     * Outcome of runGlobalSearch: solution as (azimuth, elevation, tilt, RMSE), indices of the
     * best-fitting shots, and success, true unless no iteration was accepted.
     */
    static class FitResult {
        double[] solution;
        int[] indices;
        boolean success = true;

        public FitResult() {
        }
    }

    /**
     * MagResult of a shot plus, when available, the ShotOutput it came from.
     */
    class DirectionResult {
        MagResult result;
        ShotOutput output;

        public DirectionResult(MagResult result) {
            this.result = result;
        }

        public DirectionResult(ShotOutput output, MagResult result) {
            this.output = output;
            this.result = result;
        }
    }

    /**
     * Filled by the subclass's decomposeSvd.
     */
    class SvdResult {
        double[][] v;
        double[][] u;
        double[][] s;
        int rank;

        public SvdResult() {
        }
    }

    /**
     * Per-branch outputs of computeBranchSolution: two rotation matrices, two spin-axis vectors
     * from backwardPass, the refined spin angles and their remaining errors.
     */
    static class BranchResult {
        RealMatrix[] dcms;
        double[][] sacVectors;
        double[] spinAngles;
        double[] diffVals;

        public BranchResult() {
        }
    }

    /**
     * One-dimensional objective for optimizeAngleAt; only point[0] is used, and the value is the
     * error of that single spin angle.
     */
    class DiffCostFunction implements ScalarFunction {
        int evaluations = 0;
        double[][] matA;
        double[][] matB;
        double[][] matC;
        double[] axis;
        double target;
        SolverConfig config;

        public DiffCostFunction(double[][] matA, double[][] matB, double[][] matC, double[] axis, double target, SolverConfig config) {
            this.matA = matA;
            this.matB = matB;
            this.matC = matC;
            this.axis = axis;
            this.target = target;
            this.config = config;
        }

        @Override
        public double value(double[] point) {
            double[] diffs = SpinAxisCalibrator.this.computeAngleErrors(point, matA, matB, matC, axis, target, config);
            if (config.verbose) {
                Log.debug(SpinAxisCalibrator.this.logTag, evaluations++ + " -> point: " + point[0] + ", diffVal: " + diffs[0]);
            }
            return diffs[0];
        }
    }

    /**
     * angles holds (dTilt, dAz); error is the cost recomputed at that point.
     */
    class AngleFitResult {
        double[] angles;
        double error;

        public AngleFitResult() {
        }
    }

    /**
     * Objective over (dTilt, dAz) for one fixed static value, scored in mode 2 by
     * branchFitErrorSimple.
     */
    class AngleCostFunction implements ScalarFunction {
        int evaluations = 0;
        RealMatrix fieldAndAxis;
        double staticValue;
        SolverConfig config;

        public AngleCostFunction(RealMatrix fieldAndAxis, double staticValue, SolverConfig config) {
            this.fieldAndAxis = fieldAndAxis;
            this.staticValue = staticValue;
            this.config = config;
        }

        @Override
        public double value(double[] point) {
            return SpinAxisCalibrator.this.branchFitErrorSimple(point, fieldAndAxis, staticValue, config);
        }
    }

    /**
     * Objective over a single static value, point[0], scored by shotFitError.
     */
    class Angle1DCostFunction implements ScalarFunction {
        RealMatrix fieldAndAxis;
        SolverConfig config;

        public Angle1DCostFunction(RealMatrix fieldAndAxis, SolverConfig config) {
            this.fieldAndAxis = fieldAndAxis;
            this.config = config;
        }

        @Override
        public double value(double[] point) {
            return SpinAxisCalibrator.this.shotFitError(point[0], fieldAndAxis, config);
        }
    }

    /**
     * branchAngles[0] and [1] hold the six candidates of branch 1 and branch 2 from the latest
     * evaluateAngles call.
     */
    static class AnglesHolder {
        double[][] branchAngles;

        public AnglesHolder() {
        }
    }

    /**
     * params is (rate, phase, axial) from refinePhaseShift and mse its mean squared residual.
     */
    static class ModelFitResult {
        double[] params;
        double mse;

        public ModelFitResult() {
        }
    }

    /**
     * Result of a shot's direction solve; calculateShotDirections reads value as the direction in
     * radians.
     */
    class MagResult {
        double value;
        String errorMessage;
        int errorCode;

        /**
         * A NaN value without a message marks a solve that produced nothing;
         * calculateShotDirections carries on with it.
         */
        public MagResult(double value) {
            this.value = value;
        }

        /**
         * A non-null errorMessage marks failure, and calculateShotDirections stops on it.
         */
        public MagResult(String errorMessage, int errorCode) {
            this.value = Double.NaN;
            this.errorMessage = errorMessage;
            this.errorCode = errorCode;
        }
    }

    /**
     * staticValues is null, or the three summary values when solve produced a summary; spinRates
     * is the solver's rate array or four NaNs.
     */
    class ArrayPair {
        double[] staticValues;
        double[] spinRates;

        public ArrayPair(double[] staticValues, double[] spinRates) {
            this.staticValues = staticValues;
            this.spinRates = spinRates;
        }
    }
}
