/*
 * Estimates the spin axis, spin rate and static field values of a ball's shots from magnetometer
 * samples, driven by session and store events. onSessionEvent opens and closes a session record.
 * onPersistenceStoreEvent screens each stored shot update and hands a new, finalized shot to
 * processMagData. That method reads the samples from the ball's SensorTracker, stamps times,
 * records the shot in sessionShots, and computes either that shot alone or the whole session
 * through computeShotSpinRates. That path fits per-axis scale and offset by Gauss-Newton, cleans
 * each shot by fitting a rotating-field model, finds the spin axis by Newton runs with a line
 * search, and derives rates from consecutive samples, announcing them as events. The matrix
 * primitives are abstract, and the static helpers reach them through the instance getInstance
 * creates by reflection, so that call must succeed before they run.
 */
package com.miletor.shared.modules;

import com.miletor.shared.equipment.BallManager;
import com.miletor.shared.equipment.model.Ball;
import com.miletor.shared.equipment.model.Equipment;
import com.miletor.shared.equipment.model.impl.SimulationBall;
import com.miletor.shared.model.Session;
import com.miletor.shared.model.Shot;
import com.miletor.shared.services.Event;
import com.miletor.shared.services.EventListener;
import com.miletor.shared.services.EventService;
import com.miletor.shared.services.PersistenceService;
import com.miletor.shared.util.Log;
import recognition.SensorTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

public abstract class CalibrationBase extends InclinationModule {
    /**
     * Single backend shared by every caller of getInstance. The static helpers applyForward,
     * dotProductOf and evaluateOrientation reach the abstract matrix operations through it, so
     * they work only after getInstance has created it.
     */
    protected static CalibrationBase instance;

    /**
     * Maps each event category to the actions this class handles beyond its superclass. getActions
     * and getEventTypes merge it in, which is how store updates and session lifecycle events reach
     * onPersistenceStoreEvent and onSessionEvent.
     */
    private static final Map sessionEventActions;
    protected BallManager ballManager;
    protected PersistenceService persistenceService;
    /**
     * Set from SESSION_STARTED and cleared on SESSION_FINALIZED; while it is null,
     * onPersistenceStoreEvent ignores every store update.
     */
    protected String sessionUuid;
    /**
     * Identifier of the shot being handled, so that a second update for the same shot arriving
     * meanwhile is dropped; the handler's exit paths set it back to null.
     */
    protected String currentShotId;
    protected final String tag = CalibrationBase.class.getSimpleName();
    /**
     * Maps a session uuid to a map from ball identifier to SessionShots. onSessionEvent creates
     * the inner map on start and drops it on finalize. processMagData reads the inner map without
     * a null check, so it depends on that start event having run.
     */
    protected Map sessionShots = new HashMap<>();
    /**
     * Wall-clock milliseconds at session start; processMagData subtracts it from the current time
     * to give the first sample of a shot a time in seconds since start.
     */
    protected long sessionStartMillis = 0;

    static {
        // Built once in a mutable map and then wrapped as unmodifiable, so the shared table cannot
        // be changed through the lists getActions and getEventTypes read from it.
        Map<String, List<String>> map = new HashMap<>();
        map.put("com.miletor.shared.services.category.PERSISTENCE_STORE_EVENT",
                Arrays.asList("com.miletor.shared.services.action.PERSISTENCE_STORE_UPDATED"));
        map.put("com.miletor.basketball.category.SESSION_EVENT",
                Arrays.asList("com.miletor.basketball.action.SESSION_STARTED",
                        "com.miletor.basketball.action.SESSION_ENDED",
                        "com.miletor.basketball.action.SESSION_FINALIZED"));
        sessionEventActions = Collections.unmodifiableMap(map);
    }

    /**
     * Lazily creates the MatrixMathBackend implementation by reflection. On failure instance
     * stays null, null is returned, and the next call tries again. synchronized keeps concurrent
     * first calls from creating two instances.
     */
    public static synchronized CalibrationBase getInstance() {
        if (instance == null) {
            try {
                if (false) {
                    throw new ClassNotFoundException();
                }
                Class rotorCalibrationClass = MatrixMathBackend.class;
                // Class.newInstance needs an accessible no-argument constructor on
                // MatrixMathBackend; its checked failures land in the catch blocks below and leave
                // instance null.
                instance = (CalibrationBase) rotorCalibrationClass.newInstance();
            } catch (ClassNotFoundException e) {
                Log.warn(CalibrationBase.class.getSimpleName(), "MatrixMathBackend not found");
            } catch (InstantiationException e) {
                Log.warn(CalibrationBase.class.getSimpleName(), "MatrixMathBackend could not be created");
            } catch (IllegalAccessException e) {
                Log.warn(CalibrationBase.class.getSimpleName(), "MatrixMathBackend could not be accessed");
            }
        }

        return instance;
    }

    /**
     * Sorts a clone, so the caller's array keeps its order. With an even length the two middle
     * values are averaged: {3,1,4,2} sorts to {1,2,3,4} and gives (2+3)/2 = 2.5. An odd length
     * returns the middle element. An empty array has no middle and throws
     * ArrayIndexOutOfBoundsException.
     */
    protected static double median(double[] array) {
        final double[] x = array.clone();
        Arrays.sort(x);
        if (x.length%2 == 0) {
            return (x[x.length/2] + x[x.length/2 - 1])/2;
        }
        return x[x.length/2];
    }

    /**
     * Copies first with room for both arrays, then places second after it: {1,2} and {3} give
     * {1,2,3}. Neither input is changed.
     */
    public static double[] concat(double[] first, double[] second) {
        double[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Residuals and Jacobian for the magnetometer calibration fit. x has four entries (one common
     * scale, then three offsets) or six (scales for x, y, z, then offsets). M holds one axis per
     * row and one sample per column; each column is scaled, shifted and compared with gMagnitude.
     * value is the sum of squared residuals divided by M.length, which is 3 for the matrices
     * calibrate builds. gradient receives the residual vector itself and hessian the
     * sample-by-parameter Jacobian, the pair gaussNewton hands to solveNormal.
     */
    protected static void evaluateMse(double[] x,
                               double[][] M,
                               double gMagnitude,
                               EvalResult f) {
        int n = M.length;
        double [][] scale = MathUtil.diagonal(x[0], 3);
        double [] translation = new double[] {x[1], x[2], x[3]};
        // A length above four selects the per-axis layout. With four, x[1..3] are offsets and the
        // common scale fills the diagonal.
        if (x.length > 4) {
            scale = MathUtil.diagonalMatrix(x[0], x[1], x[2]);
            translation = new double[] {x[3], x[4], x[5]};
        }

        double[][] mPlusW = MathUtil.product(scale, M);

        for (int i = 0; i < mPlusW[0].length; i++) {
            // Adds the offset vector to every sample column, so mPlusW becomes the calibrated
            // samples s·m + t.
            MathUtil.setColumn(mPlusW, MathUtil.add(MathUtil.column(mPlusW, i), translation), i);
        }

        double[] mPlusWNormSq = new double[mPlusW[0].length];

        for (int i = 0; i < mPlusW[0].length; i++) {
            // Squared length of each calibrated sample, summed over the three rows of its column.
            mPlusWNormSq[i] = MathUtil.columnStream(mPlusW, i).reduce(0, (a, b) -> a + Math.pow(b, 2));
        }

        // err1 is 1/|v| and err2 is the residual gMagnitude − |v| per sample. For v = (0.6, 0.8,
        // 0) and gMagnitude 1, |v| is 1, so err1 is 1 and the residual is 0.
        double[] err1 = Arrays.stream(mPlusWNormSq).map(a -> 1.0/Math.sqrt(a)).toArray();
        double[] err2 = Arrays.stream(mPlusWNormSq).map(b -> gMagnitude - Math.sqrt(b)).toArray();

        // Rows of A are the derivatives of |v| with respect to the parameters: v_x/|v| for an
        // offset t_x and m_x·v_x/|v| for a scale s_x. The common-scale row sums the three scale
        // terms, because one scale multiplies all axes.
        double[][] A = {
                MathUtil.add(
                        MathUtil.add(
                                MathUtil.multiplyElementwise(MathUtil.multiplyElementwise(err1, M[0]), mPlusW[0]),
                                MathUtil.multiplyElementwise(MathUtil.multiplyElementwise(err1, M[1]), mPlusW[1])),
                        MathUtil.multiplyElementwise(MathUtil.multiplyElementwise(err1, M[2]), mPlusW[2])),
                MathUtil.multiplyElementwise(err1, mPlusW[0]),
                MathUtil.multiplyElementwise(err1, mPlusW[1]),
                MathUtil.multiplyElementwise(err1, mPlusW[2])
        };

        // Six parameters: one scale per axis instead of a common scale
        double[][] B = MathUtil.transpose(x.length > 4
                ? new double[][] {
                        MathUtil.multiplyElementwise(MathUtil.multiplyElementwise(err1, M[0]), mPlusW[0]),
                        MathUtil.multiplyElementwise(MathUtil.multiplyElementwise(err1, M[1]), mPlusW[1]),
                        MathUtil.multiplyElementwise(MathUtil.multiplyElementwise(err1, M[2]), mPlusW[2]),
                        MathUtil.multiplyElementwise(err1, mPlusW[0]),
                        MathUtil.multiplyElementwise(err1, mPlusW[1]),
                        MathUtil.multiplyElementwise(err1, mPlusW[2])
                }
                : A);

        f.value = dotProductOf(err2, err2) / n;
        f.gradient = err2;
        f.hessian = B;
    }

    /**
     * Cost and gradient for a direction given as two angles: theta[0] enters through its sine as
     * the third component, theta[1] as the angle in the plane of the first two. M holds one sample
     * per row, and R (identity when null) rotates the samples first. The cost is the sample
     * variance of the samples' projections onto the direction, so minimizing it seeks the
     * direction along which their component varies least. It fills only value and gradient;
     * evalCostGrad computes the same pair plus the Hessian.
     */
    protected static void evaluateOrientation(double [] theta,
                                    double [][] M,
                                    double [][] R,
                                    EvalResult e) {

        int n = M.length;

        double[][] rotation = R == null ? MathUtil.identity(3) : R;

        // With the flags named transposeB and transposeResult set, the product uses M transposed
        // and is transposed back, leaving one rotated sample per row for the projections below.
        double[][] MR = getInstance().multiplyMatrices(rotation, M, false, true, true);

        double thetaX = theta[0];
        double thetaY = theta[1];

        double cosX = Math.cos(thetaX);
        double cosY = Math.cos(thetaY);
        double sinX = Math.sin(thetaX);
        double sinY = Math.sin(thetaY);
        double negSinX = -sinX;
        double negCosX = -cosX;

        double[] direction = new double[3];
        // Unit vector for the angles: (cos θx cos θy, cos θx sin θy, sin θx). θ = (0, 0) points
        // along the first axis; θx = π/2 points along the third.
        double cosXcosY = direction[0] = cosX * cosY;
        direction[1] = cosX * sinY;
        direction[2] = sinX;

        double [] meanRx = new double[n];
        // One projection per sample, taken from column 0 of the product and then centred on its
        // mean in the loop below.
        double[] r = MathUtil.column(applyForward(MR, direction), 0);

        for (int i = 0; i < n; i++) {
            meanRx[i] = Arrays.stream(r).sum() / n;
            for (int j = 0; j < r.length; j++) {
                r[j] -= meanRx[i];
            }
        }

        // Sum of squared centred projections. Divided by n − 1 below, it becomes the sample
        // variance, so n must be at least 2.
        double sse = Arrays.stream(MathUtil.multiplyElementwise(r, r)).sum();
        double dof = n - 1;

        // Partial derivatives of the direction vector with respect to θx and θy, used to project
        // the samples for the gradient.
        double[] derivativeX = {cosY * negSinX, negSinX * sinY, cosX};
        double[] derivativeY = {sinY * negCosX, cosXcosY, 0.0};

        double sumDx = MathUtil.columnStream(applyForward(MR, derivativeX), 0).sum();
        double count = n;
        double meanDy = MathUtil.columnStream(applyForward(MR, derivativeY), 0).sum() / count;

        // Derivatives of the centred projections: the projection onto each derivative vector minus
        // its own mean, since the mean also moves with the angles.
        double [] DRX1 = subtractEach(MathUtil.column(applyForward(MR, derivativeX), 0), sumDx / count);
        double [] DRX2 = subtractEach(MathUtil.column(applyForward(MR, derivativeY), 0), meanDy);

        double[] gradient = new double[2];
        double factor = 2.0 / dof;
        // The derivative of Σr²/(n−1) with respect to an angle is 2/(n−1)·Σ r·dr/dθ, so each
        // gradient entry is the factor times the matching sum.
        gradient[0] = Arrays.stream(MathUtil.multiplyElementwise(r, DRX1)).sum() * factor;
        gradient[1] = factor * Arrays.stream(MathUtil.multiplyElementwise(r, DRX2)).sum();

        e.value = sse / dof;
        e.gradient = gradient;
    }

    /**
     * Turns a stored shot into calibrated, cleaned samples. X is read only on its diagonal and C
     * as the offset, so each axis becomes reading·scale + offset. Returns null when the data is
     * absent or leaves fewer than four samples. Otherwise the arrays are those fixMagData returns,
     * and spinRate comes from its fitted rate when it found one.
     */
    protected ShotData buildShotData(Shot shot, double[][] X, double[] C) {
        List<Double> magneticData = shot.getMagnetometerData();
        List<Double> timeData = shot.getMagTimeData();
        if (magneticData == null) {
            Log.debug(tag, "Shot " + shot.getIdentifier() + " mag data is null, skipping");
            return null;
        }

        // Twelve values are four x,y,z triples. The data is interleaved, so a list of 30 values
        // holds 10 samples.
        if (magneticData.size() < 12) {
            Log.debug(tag, "Shot " + shot.getIdentifier() + " mag data is only " + (magneticData.size()/3) + " samples, skipping");
            return null;
        }
        // Sized for every triple; the arrays are replaced below by the filtered lists, which can
        // be shorter.
        ShotData shotData = new ShotData(shot.getIdentifier(), magneticData.size() / 3);
        List<Double> Ri = new ArrayList<>(shotData.magX.length);
        List<Double> Rj = new ArrayList<>(shotData.magX.length);
        List<Double> Rk = new ArrayList<>(shotData.magX.length);
        List<Double> time = new ArrayList<>(shotData.magX.length);

        for (int i = 0; i < shotData.magX.length; i++) {
            double ri = magneticData.get(i * 3) * X[0][0] + C[0];
            double rj = magneticData.get(i * 3 + 1) * X[1][1] + C[1];
            double rk = magneticData.get(i * 3 + 2) * X[2][2] + C[2];
            double bTot = Math.sqrt(Math.pow(ri, 2) + Math.pow(rj, 2) + Math.pow(rk, 2));
            // Only in real-time mode, samples whose calibrated magnitude differs from 1 by 0.15 or
            // more are dropped: (1.2, 0, 0) has magnitude 1.2, is off by 0.2, and is skipped.
            // timeData is read at the same index, so it needs an entry for each sample.
            if (Math.abs(bTot - 1.0) >= 0.15 && MagCalibrationModule.updateCalibrationInRealTime) {
                Log.debug(tag, "Skipping sample " + i + " of shot " + shotData.identifier + " due to bTot: " + bTot);
            } else {
                Ri.add(ri);
                Rj.add(rj);
                Rk.add(rk);
                time.add(timeData.get(i));
            }
        }

        // Fits the rotating-field model with 4π rad/s (2 revolutions per second) as the first
        // candidate rate, 0.1 as the residual tolerance and 10 iterations per candidate.
        FixedMagData fixedMagData = fixMagData(Ri, Rj, Rk, time, 4 * Math.PI, 0.1, 10);
        // Ri is the filtered list, so this rejects shots with fewer than four samples left after
        // the magnitude test.
        if (Ri.size() < 4) {
            Log.debug(tag, "Shot " + shot.getIdentifier() + " mag data after bTot filtering is only " + Ri.size() + " samples, skipping");
            return null;
        }
        shotData.magX = fixedMagData.xs.stream().mapToDouble(Double::doubleValue).toArray();
        shotData.magY = fixedMagData.ys.stream().mapToDouble(Double::doubleValue).toArray();
        shotData.magZ = fixedMagData.zs.stream().mapToDouble(Double::doubleValue).toArray();
        // Times come from the filtered list, whose size equals that of the axis lists fixMagData
        // returns, so the four arrays stay aligned.
        shotData.times = time.stream().mapToDouble(Number::doubleValue).toArray();
        if (fixedMagData.parameters != null) {
            // parameters[2] holds the fitted angular rate in rad/s, and dividing by 2π gives
            // revolutions per second, so 4π becomes 2.0. Without a fit, spinRate stays NaN for
            // processShot to fill.
            shotData.spinRate = Math.abs(fixedMagData.parameters[2][2] / (2 * Math.PI));
        }
        return shotData;

    }

    /**
     * Result of fixMagData: the three axis lists with rejected values replaced by model values,
     * and the fit's mean squared error (positive infinity when no fit passed). It also holds the
     * 4×3 parameter table, null when no fit passed: rows are amplitude, phase, rate and offset,
     * with one column per axis.
     */
    protected static class FixedMagData {
        List<Double> xs;
        List<Double> ys;
        List<Double> zs;
        double[][] parameters;
        double mse;

        public FixedMagData(List<Double> xs, List<Double> ys, List<Double> zs, double[][] parameters, double mse) {
            this.xs = xs;
            this.ys = ys;
            this.zs = zs;
            this.parameters = parameters;
            this.mse = mse;
        }
    }

    /**
     * Returns a session's shots ordered by session time. The comparator compares the times
     * truncated to int, so 1.2 and 1.9 compare equal; List.sort is stable, so such shots keep
     * their stored order. An empty session returns the session's own list rather than a copy.
     */
    protected List getSortedShots(String sessionId) {
        Session session = persistenceService.get(sessionId,  Session.class);
        int n = session.getShots().size();
        Log.debug(tag, "Found " + n + " in session");

        if (n == 0) {
            return session.getShots();
        }

        List<Shot> sortedShots = new ArrayList<>();

        sortedShots.addAll(session.getShots());

        sortedShots.sort(new Comparator<Shot>() {
            @Override
            public int compare(Shot shot1, Shot shot2) {
                return shot1.getSessionTime().intValue() - shot2.getSessionTime().intValue();
            }
        });


        return sortedShots;
    }

    /**
     * Starting point for the calibration fit. Each axis gets the scale 2/(p95 − p5), which maps
     * the central 90% of its readings onto a width of 2: p95 = 40 and p5 = −60 give 0.02. The
     * offsets are the negated means of the scaled readings, which centres them on zero. Returns
     * the six-entry layout [sx, sy, sz, tx, ty, tz]; equal percentiles make a scale infinite.
     */
    protected double[] initialCalibration(double[] Ri, double[] Rj, double[] Rk) {

        String[] keys = {"X", "Y", "Z"};
        int n = Rk.length;
        Log.debug(tag, "Calibration with " + n + " samples ...");
        double[][] M = {
                Ri, Rj, Rk
        };
        double[] sMax = new double[3];
        double[] iValues = new double[n];

        for (int col = 0; col < 3; col++) {
            // Fills the shared iValues buffer from this axis before the two percentiles are read
            // from it; the buffer is reused for each axis.
            MathUtil.sortedCopy(M[col], iValues);
            double x0 = MathUtil.percentile(iValues, 0.95);
            double x1 = MathUtil.percentile(iValues, 0.05);
            sMax[col] = 2.0 / (x0 - x1);
            Log.debug(tag, keys[col] + " -> p95: " + x0 + ", p5: " + x1);
        }

        Log.debug(tag, "[sx sy sz]: " + Arrays.toString(sMax));

        double[][] mPlusW = MathUtil.product(MathUtil.diagonalFromArray(sMax), new double[][] {
                Ri, Rj, Rk
        });

        double[] x = new double[6];
        x[0] = sMax[0];
        x[1] = sMax[1];
        x[2] = sMax[2];
        x[3] = -Arrays.stream(mPlusW[0]).sum() / n;
        x[4] = -Arrays.stream(mPlusW[1]).sum() / n;
        x[5] = -Arrays.stream(mPlusW[2]).sum() / n;

        return x;
    }

    /**
     * Two-pass fit of per-axis scale and offset so that calibrated samples have magnitude 1. The
     * first Gauss-Newton run uses all samples. The second restarts from that result using only
     * samples whose calibrated magnitude lies within 0.25 of 1. When no sample passes, the
     * first-pass result is returned.
     */
    protected double[] calibrate(double[] Ri, double[] Rj, double[] Rk, SolverConfig config) {
        double[] x0 = initialCalibration(Ri, Rj, Rk);
        Log.debug(tag, "initial guess: " + Arrays.toString(x0) + ", length: " + Ri.length);
        double[][] M = {
                Ri, Rj, Rk
        };

        Log.debug(tag, "x: " + Arrays.toString(x0));

        // The target magnitude is 1.0, so the returned parameters map the field onto the unit
        // sphere.
        double [] x = gaussNewton(x0, M, config, 1.0);

        Log.debug(tag, "x: " + Arrays.toString(x));
        double [][] scale = MathUtil.diagonal(x[0], 3);
        double [] translation = new double[] {x[1], x[2], x[3]};
        if (x.length > 4) {
            scale = MathUtil.diagonalMatrix(x[0], x[1], x[2]);
            translation = new double[] {x[3], x[4], x[5]};
        }
        Log.debug(tag, "x: " + Arrays.toString(x));

        // Repeats the offset in every column, so one matrix sum applies it to all samples at once.
        double[][] transM = new double[3][M[0].length];

        for (int i = 0; i < transM[0].length; i++) {
            MathUtil.setColumn(transM, translation, i);
        }

        double[][] mPlusW = addMatrices(MathUtil.product(scale, M), transM);

        // Squares each entry in place, so a column's sum is then the squared calibrated magnitude
        // of that sample.
        for (int i = 0; i < mPlusW.length; i++) {
            double[] y = mPlusW[i];
            mPlusW[i] = MathUtil.multiplyElementwise(y, y);
        }

        // Keep only samples whose calibrated magnitude is close to one
        double[][] goodSamples = new double[3][M[0].length];
        int ctr = 0;
        for (int i = 0; i < mPlusW[0].length; i++) {
            // A calibrated magnitude of 1.3 is 0.3 from 1 and is dropped; 0.9 is kept. The column
            // copied is the raw sample from M, because the second fit needs uncalibrated input.
            if (Math.abs(1.0 - Math.sqrt(Arrays.stream(MathUtil.column(mPlusW, i)).sum())) <= 0.25) {
                MathUtil.setColumn(goodSamples, MathUtil.column(M, i), ctr);
                ctr++;
            }
        }

        Log.debug(tag, ctr + " samples");

        if (ctr > 0) {
            // Passes rows 0..2 and columns 0..ctr−1, the columns that hold kept samples; the rest
            // of goodSamples is still zero.
            x = gaussNewton(x, MathUtil.subMatrix(goodSamples, 0, goodSamples.length - 1, 0, ctr - 1), config, 1.0);
        }

        Log.debug(tag, "x: " + Arrays.toString(x));
        return x;
    }

    /**
     * Takes the divisor first: _normalizeBy(2, 6) is 3.
     */
    private static double _normalizeBy(double a, double b) {
        return b/a;
    }

    /**
     * Line search along p from x, bracketing a minimum in [0, 1.25] and narrowing the bracket by
     * cubic interpolation. It needs the slope at 0 (Df) non-positive and the slope at 1.25
     * non-negative; otherwise functionValue is NaN and alpha is 1.0. Each round evaluates the cost
     * at the interpolated alpha and replaces the bound whose slope sign it shares. Once a slope
     * falls below lineSearchTolerance, one more alpha is interpolated and returned without being
     * evaluated, and functionValue is the last evaluated cost.
     */
    protected void lineSearch(double[] x, double[] p, double f, double Df,
                                     double[][] M,
                                     SolverConfig config,
                                     LineSearchResult lineSearchResult,
                                     GradientEvaluator evalCostGradOrientation,
                                     Object ... userData
                                     ) {
        EvalResult evalResult = new EvalResult();
        // Evaluates the far end of the bracket, x + 1.25·p, for its cost and its slope along p.
        evalCostGradOrientation.evaluate(MathUtil.add(x, scaleEachBy(p, 1.25)), M, evalResult, userData);
        double fb = evalResult.value;
        double[] gradB = evalResult.gradient;

        // Slope along the search direction at the far end: the gradient dotted with p.
        double Dfb = dotProduct(gradB, p);

        if (config.verbose) {
            Log.debug(tag, "x: " + Arrays.toString(x));
            Log.debug(tag, "dx: " + Arrays.toString(p));
            Log.debug(tag, "x+b*dx: " + Arrays.toString(MathUtil.add(x, Arrays.stream(p).map(a -> a * 1.25).toArray())));
            Log.debug(tag, "  b*dx: " + Arrays.toString(Arrays.stream(p).map(a -> a * 1.25).toArray()));
            Log.debug(tag, "fa: " + f + ", Dfa: " + Df);
            Log.debug(tag, "fb: " + fb + ", gradb: " + Arrays.toString(gradB) + ", Dfb: " + Dfb);
        }

        int num = 0;
        boolean breakOut = false;
        double lower = 0.0;
        double lastAlpha = 1.0;
        double upper = 1.25;
        double fa = f;
        double alpha;
        while (true) {
            if (num < config.maxIterations) {
                // The bracket holds a minimum only when the slope is not rising at the lower end
                // and not falling at the upper end.
                if (!(Df > 0.0) && !(Dfb < 0.0)) {
                    // Cubic interpolation inside the bracket [lower, upper]
                    double bdiff = upper - lower;
                    double gamma = (fb - fa) * 3.0 / bdiff - Df - Dfb;
                    double theta = Math.sqrt(Math.pow(gamma, 2.0) - Df * Dfb);
                    // Minimum of the cubic that matches both end values and both slopes. Example:
                    // f(α) = (α − 0.5)² gives f(0) = 0.25, Df = −1, f(1.25) = 0.5625 and Dfb =
                    // 1.5. Then gamma = 0.25, theta = 1.25 and alpha = 1.25·(1 − 3/5) = 0.5, the
                    // exact minimum.
                    alpha = lower + bdiff * (1.0 - (Dfb + theta + gamma) / (Dfb - Df + theta * 2.0));

                    // An alpha outside the bracket ends the search with the last evaluated alpha,
                    // which is 1.0 if none was evaluated.
                    if (!(alpha < lower) && !(alpha > upper)) {
                        if (breakOut) {
                            break;
                        }

                        evalCostGradOrientation.evaluate(MathUtil.add(x, scaleEachBy(p, alpha)), M, evalResult, userData);
                        f = evalResult.value;
                        double Dfc = dotProduct(evalResult.gradient, p);

                        // A negative slope at alpha means the minimum lies further out, so alpha
                        // becomes the lower bound along with its cost and slope; otherwise it
                        // becomes the upper bound.
                        if (Dfc < 0.0) {
                            // alpha is the new lower bound
                            lower = alpha;
                            fa = f;
                            Df = Dfc;
                        } else {
                            // alpha is the new upper bound
                            fb = f;
                            Dfb = Dfc;
                            upper = alpha;
                        }

                        // Does not stop at once: the flag makes the next pass interpolate once
                        // more and return that alpha.
                        if (Math.abs(Dfc) < config.lineSearchTolerance) {
                            breakOut = true;
                        }

                        num++;
                        lastAlpha = alpha;
                        continue;
                    }

                    if (config.verbose) {
                        Log.debug(tag, "lineSearch error: alpha = " + alpha + " outside the bracket [ " + lower + " " + upper + " ]");
                    }
                } else {
                    if (config.verbose) {
                        Log.debug(tag, "lineSearch error: Dfa = " + Df + " > 0 || Dfb = " + Dfb + " < 0");
                    }
                    f = Double.NaN;
                }
            }
            // Reached when the iteration limit is hit, the bracket test fails or alpha left the
            // bracket; the last evaluated step is returned.
            alpha = lastAlpha;
            break;
        }

        lineSearchResult.alpha = alpha;
        lineSearchResult.functionValue = f;
    }

    /**
     * Spin axis, static values and spin rate for one shot. The samples (one per row) are
     * normalized, and findBasisAndAlign fits the axis and rotates the samples into a frame whose
     * second row is the component along it. staticValues gets that component's mean before and
     * after each sample is divided by its magnitude. Returns null when the basis search throws.
     * Order matters: computeStaticValue rescales magFieldBody in place before estimateSpinRates
     * reads it.
     */
    protected ShotOutput magShotDirNN(double[][] magneticField, double[] timeData, double[][] M, SolverConfig config) {
        ShotOutput output = new ShotOutput();
        int n = magneticField.length;

        Log.debug(tag, "Called Abstract magShotDirNN");

        // magnitudes holds per-sample magnitudes relative to their mean; field is the sample
        // matrix, scaled as normalizeMagField decides.
        NormalizedField normalizedField = normalizeMagField(magneticField, config);
        double[] magFieldNorm = normalizedField.magnitudes;
        double[][] magFieldBody = normalizedField.field;

        if (config.verbose) {
            Log.debug(tag, "normalizedMagField: ");
            for (int i = 0; i < magFieldBody.length; i++) {
                Log.debug(tag, Arrays.toString(magFieldBody[i]));
            }
        }

        BasisResult basisResult = new BasisResult();

        try {
            findBasisAndAlign(magFieldBody, config, basisResult);
        } catch (Exception e) {
            Log.error(tag, "Find new basis exception: " + e.getLocalizedMessage());
            return null;
        }

        double[][] magFieldNewBasis = basisResult.newBasis;
        double[][] basisChangeMatrix = basisResult.basisChangeMatrix;

        if (config.verbose) {
            Log.debug(tag, "magFieldNewBasis: ");
            for (int i = 0; i < magFieldNewBasis.length; i++) {
                Log.debug(tag, Arrays.toString(magFieldNewBasis[i]));
            }

            Log.debug(tag, "basisChangeMatrix: ");
            for (int i = 0; i < basisChangeMatrix.length; i++) {
                Log.debug(tag, Arrays.toString(basisChangeMatrix[i]));
            }
        }

        output.spinAxis = basisResult.spinAxis;

        if (config.verbose) {
            Log.debug(tag, "spin axis: " + Arrays.toString(output.spinAxis));
            Log.debug(tag, "magFieldNorm: " + Arrays.toString(magFieldNorm));
        }

        // Row 1 of the new basis is the projection on the spin axis, so its mean over n samples is
        // the first static value. The second first divides each sample by its relative magnitude,
        // and the third is left NaN.
        output.staticValues = new double[] {Arrays.stream(magFieldNewBasis[1]).sum() / n,
                computeStaticValue(magFieldBody, magFieldNewBasis, magFieldNorm, n), Double.NaN};

        if (config.verbose) {
            Log.debug(tag, "staticValues: " + Arrays.toString(output.staticValues));
        }

        // spinRates is assigned inside the condition, so with the signum switch off it stays null
        // and processShot uses only the rate from fixMagData. A negative first rate flips the
        // signs of all static values and rates, so the reported rate is non-negative; NaN entries
        // stay NaN.
        if (config.enableSignumSwitch
                && (output.spinRates = estimateSpinRates(magFieldBody, timeData, output.spinAxis, config))[0] < 0.0) {
            if (config.verbose) {
                Log.debug(tag, "Switching signum");
            }
            for (int i = 0; i < output.staticValues.length; i++) {
                output.staticValues[i] = -output.staticValues[i];
            }

            for (int i = 0; i < output.spinRates.length; i++) {
                output.spinRates[i] = -output.spinRates[i];
            }
        }

        return output;
    }

    /**
     * Damped Newton search for the direction with the least projection variance. All starting
     * angle pairs in x0 (one per column) are scored by computeVariance, and the lowest wins. Each
     * step is −H⁻¹g from solveCholesky, scaled by the line search. The search stops once the
     * applied step is shorter than newtonTolerance, storing the inverse-Hessian norm there. A
     * Cholesky failure or running out of iterations leaves norm at positive infinity, which
     * findBasis reads as no usable solution.
     */
    protected void minimizeNewton(double[][] x0, double[][] magneticField, double[][] M, SolverConfig config, NewtonResult result) {
        int n = magneticField.length;

        double[] variance = computeVariance(x0, magneticField, n, M);

        // Index of the smallest variance. On equal variances the lower index is kept, because only
        // a strictly larger left value switches to the right one.
        int idxMin = IntStream.range(0, variance.length).reduce((idx0, idx1) -> variance[idx0] > variance[idx1] ? idx1 : idx0).getAsInt();

        double[] x = {x0[0][idxMin], x0[1][idxMin]};

        if (config.verbose) {
            Log.debug(tag, "minINDX => " + idxMin + ", initial guess: " + Arrays.toString(x));
        }

        double[] dx;

        EvalResult costGrad;

        double norm = Double.POSITIVE_INFINITY;
        int k = 0;

        while (k < config.maxIterations) {
            costGrad = evalCostGrad(x, magneticField, M);
            try {

                if (config.verbose) {
                    Log.debug(tag, "H: ");
                    Log.debug(tag, Arrays.toString(costGrad.hessian[0]));
                    Log.debug(tag, Arrays.toString(costGrad.hessian[1]));
                    Log.debug(tag, "grad: " + Arrays.toString(costGrad.gradient));
                }

                dx = solveCholesky(costGrad.hessian, costGrad.gradient);

                if (config.verbose) {
                    Log.debug(tag, "cholesky[" + k + "] dx: " + Arrays.toString(dx));
                }
            } catch (Exception e) {
                // The determinant is only logged; the current x is returned with an infinite norm,
                // so the caller can reject this run.
                Double determinant = MathUtil.determinant(costGrad.hessian);
                Log.error(tag, "cholesky failed, determinant: " + determinant);
                e.printStackTrace();
                result.solution = x;
                result.norm = Double.POSITIVE_INFINITY;
                return;
            }

            double f = costGrad.value;
            double[] gradient = costGrad.gradient;

            LineSearchResult lineSearchResult = new LineSearchResult();
            // Df is gradient·dx, negative for a descent step. The evaluator wraps
            // evaluateOrientation and gets M through userData, so the line search measures the
            // same variance under the same rotation.
            lineSearch(x, dx, f, dotProduct(gradient, dx), magneticField, config, lineSearchResult,
                    CalibrationBase::evaluateOrientationAdapter, new Object[]{M});

            if (config.verbose) {
                Log.debug(tag, "line search[" + k + "]: " + lineSearchResult.alpha);
            }

            x = MathUtil.add(x, scaleEachBy(dx, lineSearchResult.alpha));

            // Convergence is judged on the step actually applied, alpha·|dx|. With alpha 0.5 and
            // |dx| = 1e-6 the step is 5e-7, below the default newtonTolerance of 1e-6.
            if (lineSearchResult.alpha * Math.sqrt(Math.pow(dx[0], 2) + Math.pow(dx[1], 2)) < config.newtonTolerance) {
                // Recomputes the Hessian at the updated x, since the one from the start of the
                // loop belongs to the point before the step.
                norm = norm(leftDivide(evalCostGrad(x, magneticField, M).hessian, MathUtil.identity(2)));

                if (config.verbose) {
                    Log.debug(tag, "norm[" + k + "]: " + norm);
                }
                break;
            }
            k++;
        }

        result.solution = x;
        result.norm = norm;
    }

    /**
     * Sets maxIter and tol on a SimplexOptimizer, hands it formula through initSimplex starting
     * from x0, and wraps the best point and value it reports.
     */
    MinimizeResult minimize(double[] x0, ScalarFunction formula, double tol, int maxIter) {
        SimplexOptimizer simplexOptimizer = new SimplexOptimizer();
        simplexOptimizer.maxIterations = maxIter;
        simplexOptimizer.tolerance = tol;
        simplexOptimizer.initSimplex(x -> formula.value(x), x0);
        return new MinimizeResult(simplexOptimizer.getBestPoint(), simplexOptimizer.getMinValue());
    }

    /**
     * Scales the samples by their mean magnitude. updateWeights fills magFieldNorm with one value
     * per sample, used here as that sample's magnitude, and both the values and the samples are
     * divided by their mean. The accumulated stddev is the mean absolute deviation of the relative
     * magnitudes from 1: magnitudes 0.8 and 1.2 have mean 1 and deviation 0.2. Above 0.1, every
     * sample is also divided by its own relative magnitude. A mean of zero makes every value
     * infinite or NaN.
     */
    protected NormalizedField normalizeMagField(double[][] magField, SolverConfig config) {
        int sampleCount = magField.length;
        double[][] normalizedMagField = new double[magField.length][magField[0].length];
        double[] magFieldNorm = new double[sampleCount];

        updateWeights(magField, magFieldNorm);

        double meanBNorm = Arrays.stream(magFieldNorm).sum() / sampleCount;

        double stddev = 0;
        for (int i = 0; i < sampleCount; i++) {
            magFieldNorm[i] = magFieldNorm[i] / meanBNorm;
            // _normalizeBy takes the divisor first, so each component is divided by meanBNorm.
            normalizedMagField[i] = Arrays.stream(magField[i]).map(x -> _normalizeBy(meanBNorm, x)).toArray();
            stddev += Math.abs(magFieldNorm[i] - 1.0);
        }

        stddev = stddev / sampleCount;

        if(stddev > 0.1) {
            for (int i = 0; i < sampleCount; i++) {
                final int row = i;
                normalizedMagField[i] = Arrays.stream(normalizedMagField[i]).map(x -> (_normalizeBy(magFieldNorm[row], x))).toArray();
            }
        }

        return new NormalizedField(normalizedMagField, magFieldNorm, stddev);
    }

    private static double _divideByColumn(double[] v, int i, double x) {
        return x / v[i];
    }

    private static double _divideByScale(double[] v, int i, double x) {
        return x / v[i];
    }

    /**
     * Changes both arrays in place: row i of magFieldBody and column i of magFieldNewBasis are
     * divided by magFieldNorm[i]. Callers see the rescaled arrays afterwards, and magShotDirNN
     * passes magFieldBody on to estimateSpinRates. Returns the mean of row 1 of the rescaled
     * basis, the component along the spin axis.
     */
    protected double computeStaticValue(double[][] magFieldBody, double[][] magFieldNewBasis, double[] magFieldNorm, int n) {
        for (int i = 0; i < n; i++) {
            final int row = i;
            magFieldBody[i] = Arrays.stream(magFieldBody[i]).map(x -> _divideByColumn(magFieldNorm, row, x)).toArray();
        }

        for (int i = 0; i < n; i++) {
            final int col = i;

            double[] e = MathUtil.columnStream(magFieldNewBasis, i).map(a -> _divideByScale(magFieldNorm, col, a)).toArray();
            for (int j = 0; j < magFieldNewBasis.length; j++) {
                magFieldNewBasis[j][i] = e[j];
            }
        }

        return Arrays.stream(magFieldNewBasis[1]).sum() / n;
    }

    /**
     * Builds an orthonormal frame for the angle pair. Row 1 is the axis direction, row 0 its
     * derivative with respect to angles[0], and row 2 the vector (−sin a1, cos a1, 0). newBasis is
     * this frame times data, with data transposed when transposeSecond is set, so samples given as
     * rows end up as columns. For angles (0, 0) the rows are (0,0,1), (1,0,0) and (0,1,0).
     */
    protected void evaluateGradientDirection(double[][] data, double[] angles, boolean transposeSecond, EvalBase e) {
        double[] first = {-Math.sin(angles[0]) * Math.cos(angles[1]), -Math.sin(angles[0]) * Math.sin(angles[1]), Math.cos(angles[0])};
        double[] axis = {Math.cos(angles[0]) * Math.cos(angles[1]), Math.cos(angles[0]) * Math.sin(angles[1]), Math.sin(angles[0])};
        double[][] r = {
                first,
                axis,
                {-Math.sin(angles[1]), Math.cos(angles[1]), 0}
        };

        double[][] z = multiplyMatrices(r, data, false, transposeSecond, false);

        e.basisChangeMatrix = r;
        e.newBasis = z;
        e.spinAxis = axis;
    }

    /**
     * Finds the spin-axis angles by running minimizeNewton three times from the same starting
     * pairs, with the samples seen through three fixed rotations, so each run sees the axis at a
     * different position in its angles. The run with the smallest inverse-Hessian norm wins. Its
     * direction is rotated back into the sample frame and stored as (elevation, azimuth) in
     * basisResult.angles; computeAttitudeFromBasis fills the other basisResult fields later.
     */
    protected void findBasis(double[][] magFieldNewBasis, SolverConfig config, BasisResult basisResult) {
        int points = 6;
        // Six values spanning each range, so the mesh gives 6 × 6 = 36 starting pairs, one per
        // column of x0.
        double[] azimuth = MathUtil.linspace(0, 2 * Math.PI, points);
        double[] altitude = MathUtil.linspace(-Math.PI / 2, Math.PI / 2, points);

        double[][][] meshGrid = MathUtil.meshgrid(azimuth, altitude);

        double[][] x0 = {
                Arrays.stream(meshGrid[0]).flatMapToDouble(Arrays::stream).toArray(),
                Arrays.stream(meshGrid[1]).flatMapToDouble(Arrays::stream).toArray()
        };

        double pi4 = Math.PI / 4;
        double pi6 = Math.PI / 6;

        // Three fixed rotations: none; π/4 about the first axis combined with π/4 about the
        // second; and π/6 about each of the three axes in turn.
        double[][][] transforms = {
                MathUtil.identity(3),
                multiplyMatrices(
                        new double[][] {
                                {1, 0, 0},
                                {0, Math.cos(pi4), Math.sin(pi4)},
                                {0, -Math.sin(pi4), Math.cos(pi4)}
                        },
                        new double[][]{
                                {Math.cos(pi4), 0, Math.sin(pi4)},
                                {0, 1, 0},
                                {-Math.sin(pi4), 0, Math.cos(pi4)}
                        }, false, false, false
                ),
                multiplyMatrices(
                        multiplyMatrices(
                                new double[][] {
                                        {1, 0, 0},
                                        {0, Math.cos(pi6), -Math.sin(pi6)},
                                        {0, Math.sin(pi6), Math.cos(pi6)}
                                },
                                new double[][] {
                                        {Math.cos(pi6), 0, Math.sin(pi6)},
                                        {0, 1, 0},
                                        {-Math.sin(pi6), 0, Math.cos(pi6)}
                                }, false, false, false
                        ),
                        new double[][] {
                                {Math.cos(pi6), -Math.sin(pi6), 0},
                                {Math.sin(pi6), Math.cos(pi6), 0},
                                {0, 0, 1}
                        }, false, false, false
                )
        };

        NewtonResult newtonResult0 = new NewtonResult();
        minimizeNewton(x0, magFieldNewBasis,
                transforms[0], config, newtonResult0);
        NewtonResult newtonResult1 = new NewtonResult();

        minimizeNewton(x0, magFieldNewBasis,
                transforms[1], config, newtonResult1);

        NewtonResult newtonResult2 = new NewtonResult();

        minimizeNewton(x0, magFieldNewBasis,
                transforms[2], config, newtonResult2);

        double[][] costDCM = {
                newtonResult0.solution,
                newtonResult1.solution,
                newtonResult2.solution
        };

        if (config.verbose) {
            for (int i = 0; i < 3; i++) {
                Log.debug(tag, "DCM[" + i + "]: " + Arrays.toString(costDCM[i]));
            }
        }

        double[] totCOV = {
                newtonResult0.norm,
                newtonResult1.norm,
                newtonResult2.norm
        };


        // The lowest norm wins, and equal norms keep the lower index. If every run failed, all
        // three norms are infinite and i0 is 0.
        int i0 = IntStream.range(0, 3).reduce((a, b) -> totCOV[a] > totCOV[b] ? b : a).getAsInt();

        if (config.verbose) {
            Log.debug(tag, "Selected solution: " + i0 + ", totCOVs: " + Arrays.toString(totCOV));
        }

        double[] point;

        // When no run converged, the first run's angles are refined by applyStep on the cost
        // alone. It uses the samples already rotated by transforms[0], which matches
        // transforms[i0] because i0 is 0 here.
        if (totCOV[i0] == Double.POSITIVE_INFINITY) {
            point = refineSolution(newtonResult0.solution, multiplyMatrices(transforms[0], magFieldNewBasis, false, true, true), magFieldNewBasis.length, config);
        }
        else {
            point = costDCM[i0];
        }

        // backwardPass carries the direction for the chosen angles from the rotated frame back to
        // the sample frame, and column 0 of its result is taken as the spin axis.
        double[] spinAxis = MathUtil.column(backwardPass(transforms[i0], new double[] {
                Math.cos(point[0]) * Math.cos(point[1]),
                Math.cos(point[0]) * Math.sin(point[1]),
                Math.sin(point[0])
        }, true, true, false), 0);

        // Elevation is the asin of the third component and azimuth the atan2 of the other two: the
        // axis (0, 0, 1) gives (π/2, 0), and (0, 1, 0) gives (0, π/2).
        basisResult.angles = new double[] {
                Math.asin(spinAxis[2]), Math.atan2(spinAxis[1], spinAxis[0])
        };
    }

    /**
     * Spin rates for a session's shots. Calibration parameters come from the session when it holds
     * them, else from calibrate over all shots' samples pooled. Each shot is then built with them,
     * trimmed to its steady stretch and sent to processShot. Returns the ShotData of the shots
     * processShot accepted. Returns null when there are fewer than minShots shots or no samples to
     * calibrate from. With shotArg null, the session's shots are loaded in time order.
     */
    public List computeShotSpinRates(String sessionUuid, List shotArg, Progress progress, int minShots, SolverConfig config) {
        List shotList;
        if(shotArg == null) {
            shotList = getSortedShots(sessionUuid);
        }
        else {
            shotList = shotArg;
        }

        if (shotList.size() < minShots) {
            Log.error(tag, "Not enough shots, only " + shotList.size() + " found");
            return null;
        }
        else {
            Log.debug(tag, "Found " + shotList.size() + " shots");
        }

        List shotDataList = new ArrayList<>(shotList.size());

        PersistenceService persistenceService = this.persistenceService;

        Session session;

        if (persistenceService != null) {
            session = persistenceService.get(sessionUuid,  Session.class);
        } else {
            session = null;
        }

        double[] filteredMagData;

        // Stored parameters skip the pooled calibration; they are written back below only for
        // sessions with more than ten shots.
        if (session != null && session.getX() != null) {
            filteredMagData = ((List<Double>) session.getX()).stream().mapToDouble(Double::doubleValue).toArray();
        }
        else {
            List<Double> chunkX = new ArrayList<>(shotList.size() * 10);
            List<Double> chunkY = new ArrayList<>(shotList.size() * 10);
            List<Double> chunkZ = new ArrayList<>(shotList.size() * 10);
            for (int i = 0; i < shotList.size(); i++) {
                Shot shot = (Shot) shotList.get(i);

                List<Double> magData = shot.getMagnetometerData();

                if (magData == null) {
                    Log.debug(tag, "Shot " + shot.getIdentifier() + " mag data is null, skipping");
                    continue;
                }

                // Integer division drops a trailing partial triple, so 31 values give 10 samples.
                for (int j = 0; j < magData.size() / 3; j++){
                    chunkX.add(magData.get(j * 3));
                    chunkY.add(magData.get(j * 3 + 1));
                    chunkZ.add(magData.get(j * 3 + 2));
                }
            }

            Log.debug(tag, "samples: " + chunkX.size());

            if (chunkX.size() == 0) {
                return null;
            }

            filteredMagData = calibrate(chunkX.stream().mapToDouble(Number::doubleValue).toArray(),
                    chunkY.stream().mapToDouble(Number::doubleValue).toArray(),
                    chunkZ.stream().mapToDouble(Number::doubleValue).toArray(), config);

            // Caches the fit on the session object once more than ten shots back it; this method
            // does not store the session itself.
            if (shotList.size() > 10 && session != null) {
                session.setX(Arrays.stream(filteredMagData).boxed().collect(Collectors.toList()));
            }
        }

        // Same four-or-six layout as evaluateMse: four entries mean one common scale followed by
        // three offsets.
        double[][] scale = MathUtil.diagonal(filteredMagData[0], 3);
        double [] translation = new double[] {filteredMagData[1], filteredMagData[2], filteredMagData[3]};

        if (filteredMagData.length > 4) {
            scale = MathUtil.diagonalMatrix(filteredMagData[0], filteredMagData[1], filteredMagData[2]);
            translation = new double[] {filteredMagData[3], filteredMagData[4], filteredMagData[5]};
        }

        for (int i = 0; i < shotList.size(); i++) {
            Shot shot = (Shot) shotList.get(i);
            ShotData shotData = buildShotData(shot, scale, translation);

            if (shotData == null) {
                Log.debug(tag, "Shot " + shot.getIdentifier() + " could not be converted, skipping");
                continue;
            }

            double tot = 0;

            final int n = shotData.magX.length;

            shotData.magnitudes = new double[n];

            shotData.cumNormDeviation = new double[n];

            // Starts one below Integer.MAX_VALUE, so the +1 below cannot overflow. When no
            // decrease is found it reaches MAX_VALUE, and Math.min caps it at the array length.
            int minIdx = Integer.MAX_VALUE - 1;

            for (int j = 0; j < shotData.magX.length; j++) {
                Log.debug(tag, "[" + j + "]: " + shotData.magX[j] + ", " + shotData.magY[j] + ", " + shotData.magZ[j] + ", t: " + shotData.times[j]);
                shotData.magnitudes[j] = Math.sqrt(Math.pow(shotData.magX[j], 2) + Math.pow(shotData.magY[j], 2) + Math.pow(shotData.magZ[j], 2));
                tot += Math.abs(1.0 - shotData.magnitudes[j]);
                // Running mean of |1 − magnitude| over the samples so far; minIdx ends at the last
                // sample where this mean fell. Magnitudes 1.0, 1.2 and 1.05 give 0, 0.1 and 0.083,
                // so minIdx is 2.
                shotData.cumNormDeviation[j] = tot / (j + 1);
                if (j > 0 && shotData.cumNormDeviation[j] - shotData.cumNormDeviation[j-1] < 0)
                    minIdx = j;
            }

            shotData.median = CalibrationBase.median(shotData.cumNormDeviation);

            int maxIdx = Integer.MAX_VALUE - 1;

            for (int k = 0; k < shotData.cumNormDeviation.length; k++) {
                // maxIdx is the last sample whose running mean is within 0.0025 above the median
                // of all running means.
                if (shotData.cumNormDeviation[k] <= shotData.median + 0.0025) {
                    maxIdx = k;
                }
            }

            minIdx = Math.min(shotData.cumNormDeviation.length, minIdx + 1);
            maxIdx = Math.min(shotData.cumNormDeviation.length, maxIdx + 1);

            Log.debug(tag, "median: " + shotData.median + ", cumNormDeviation: " + Arrays.toString(shotData.cumNormDeviation) +
                    ", length: " + shotData.cumNormDeviation.length);

            Log.debug(tag, "idx: " + Arrays.toString(new int[]{minIdx, maxIdx}));

            shotData.idxStart = minIdx;
            shotData.idxEnd = maxIdx;

            // Keeps min(minIdx, maxIdx) samples but never fewer than 10, or all of them when the
            // shot has fewer. With 30 samples, minIdx 18 and maxIdx 26, 18 are kept; with minIdx 4
            // and maxIdx 7, 10 are kept.
            final int i0 = shotData.sampleCount = Math.max(Math.min(10, shotData.cumNormDeviation.length), Math.min(minIdx, maxIdx));

            // Arrays.copyOf truncates all four sample arrays to the same length; magnitudes and
            // cumNormDeviation keep their full length.
            shotData.magX = Arrays.copyOf(shotData.magX, i0);
            shotData.magY = Arrays.copyOf(shotData.magY, i0);
            shotData.magZ = Arrays.copyOf(shotData.magZ, i0);
            shotData.times = Arrays.copyOf(shotData.times, i0);

            ShotData data = processShot(shot, shotData, progress, config);

            // Adds shotData, the same object processShot received and filled, when processShot
            // accepted it.
            if (data != null) {
                shotDataList.add(shotData);
            }
        }

        return shotDataList;
    }

    /**
     * Union of the superclass actions and this class's own for the category, without duplicates;
     * the HashSet gives the list no fixed order.
     */
    @Override
    public List getActions(String category) {
        Set<String> actions = new HashSet<>();
        List instanceActions = super.getActions(category);
        if (instanceActions != null) {
            actions.addAll(instanceActions);
        }

        List sessionActionsCategory = (List)sessionEventActions.get(category);
        if(sessionActionsCategory != null) {
            actions.addAll(sessionActionsCategory);
        }
        return Arrays.asList(actions.toArray(new String[]{}));
    }

    /**
     * Union of the superclass event categories and the two categories in sessionEventActions, in
     * no fixed order.
     */
    @Override
    public List getEventTypes() {
        Set<String> eventTypes = new HashSet<>(super.getEventTypes());
        eventTypes.addAll(sessionEventActions.keySet());
        return Arrays.asList(eventTypes.toArray(new String[]{}));
    }

    /**
     * Runs magShotDirNN on the shot's samples, one row each, and reports a spin rate. The rate
     * fixMagData found is kept. Only when it is NaN is the magnitude of magShotDirNN's first rate
     * converted to revolutions per second, so −6π becomes 3.0. The event fires and progress steps
     * before the solution check, so a shot can report a rate and still return null.
     */
    protected ShotData processShot(Shot shot, ShotData shotData, Progress progress, SolverConfig config) {
        ShotOutput output = magShotDirNN(MathUtil.transpose(new double[][] {shotData.magX, shotData.magY, shotData.magZ}), shotData.times, null, config);
        if (output != null && output.spinRates != null && output.spinRates.length > 0 && Double.isNaN(shotData.spinRate)) {
            Log.debug(tag, "Setting spin rate from magShotDirNN");
            shotData.spinRate = Math.abs(output.spinRates[0] / (2 * Math.PI));
        }

        if (!Double.isNaN(shotData.spinRate)) {
            Log.debug(tag, "Setting spin rate to " + shotData.spinRate);
            fireSpinRateEvent(shotData.spinRate, shot);
        } else {
            Log.warn(tag, "Skipping shot " + shotData.identifier + ", no spin rate");
        }

        if (progress != null) {
            progress.step();
        }

        if (output == null || output.solution == null) {
            Log.warn(tag, "Skipping shot " + shotData.identifier + ", no solution");
            return null;
        }

        shotData.solution = output.solution[0];
        return shotData;
    }

    /**
     * Pulls the magnetometer samples of a finished shot from its ball's SensorTracker and stores
     * them on the shot with synthetic times. It then records the shot for the session and ball and
     * computes its spin rate. It returns without storing anything when the ball is unknown,
     * simulated or its id differs; otherwise the finally block stores the shot even after a
     * failure. The shot identifier must be a UUID string, since UUID.fromString throws
     * IllegalArgumentException before the try block.
     */
    protected void processMagData(String sessionUuid, Shot shot){
        String ballId = shot.getEquipment().getIdentifier();
        String shotId = shot.getIdentifier();
        Log.debug(tag, "Looking for shot with ball id " + ballId);
        Equipment equipment = ballManager.findEquipment(ballId);

        if(equipment == null){
            return;
        }

        if(equipment instanceof SimulationBall){
            return;
        }

        // Compares the equipment's getId with the identifier it was looked up by; only a match is
        // processed.
        if(equipment.getId().equals(ballId)){
            Ball ball = (Ball)equipment;
            Log.debug(tag, "Requesting magnetometer data during shot " + shotId + " shot: " + shot);
            SensorTracker shotRecognizer = ball.getShotRecognizer();
            SensorTracker.SensorType sensorType = SensorTracker.SensorType.MAGNETOMETER;
            float magDelay = shotRecognizer.getSensorDataDelayForShot(sensorType, UUID.fromString(shotId));
            Log.debug(tag, "magDelay " + magDelay);
            float[] magSamples = shotRecognizer.getSensorDataDuringShot(sensorType, UUID.fromString(shotId));

            // Without samples the shot gets a NaN static value through fireStaticValueEvent and is
            // not stored.
            if(magSamples == null || magSamples.length == 0){
                Log.warn(tag, "got null mag data for shot " + shotId);
                fireStaticValueEvent(Double.NaN, shot);
                return;
            }

            List<Double> magSamplesDouble = new ArrayList<>(magSamples.length);

            for (float f: magSamples) {
                magSamplesDouble.add((double)f);
            }

            double delay = magDelay;
            shot.setMagDelay(delay);
            shot.setMagnetometerData(magSamplesDouble);

            ShotData shotData = new ShotData(shotId, magSamples.length / 3);

            for (int i = 0; i < magSamples.length / 3; i++) {
                shotData.magX[i] = magSamples[i * 3];
                shotData.magY[i] = magSamples[i * 3 + 1];
                shotData.magZ[i] = magSamples[i * 3 + 2];
            }
            shotData.magDelay = delay;
            double start = (System.currentTimeMillis() - sessionStartMillis) / 1000.0;
            // Evenly spaced times 0.08 s apart, starting at the seconds since session start: 5
            // samples at 12.0 s give 12.0, 12.08, 12.16, 12.24 and 12.32.
            shotData.times = MathUtil.linspace(start, (magSamples.length / 3 - 1) * 0.08 + start, magSamples.length / 3);
            shot.setMagTimeData(DoubleStream.of(shotData.times).boxed().collect(Collectors.toCollection(ArrayList::new)));

            // Registers the shot before the computation, so onPersistenceStoreEvent recognises a
            // later store update for it as already processed.
            SessionShots ballShots = (SessionShots) ((Map) this.sessionShots.get(sessionUuid)).get(ballId);
            if(ballShots == null){
                ballShots = new SessionShots();
                ((Map) this.sessionShots.get(sessionUuid)).put(ballId, ballShots);
            }
            ballShots.add(shotData);

            try {
                Log.debug(tag, "Mag delay: " + shotData.magDelay + ", sample count: " + magSamplesDouble.size());
                Log.debug(tag, "Mag delay2: " + shot.getMagDelay() + ", sample count: " + ((shot.getMagnetometerData() != null) ? shot.getMagnetometerData().size() : " null"));
                // Defaults with logging off; no magnetic azimuth or elevation is known here.
                SolverConfig config = new SolverConfig(Double.NaN, Double.NaN);
                config.verbose = false;

                // In real-time mode only this shot is processed, uncalibrated, and returning here
                // still runs the finally block, so the shot is stored. Otherwise the whole session
                // is recomputed from the stored shots, with one shot as the minimum.
                if (MagCalibrationModule.updateCalibrationInRealTime) {
                    processShotWithoutCorrection(sessionUuid, shot, buildShotDataUncalibrated(shot));
                    return;
                }

                computeShotSpinRates(sessionUuid, null, null, 1, config);
            } catch (Exception e) {
                Log.error(tag, "Failed to resolve spin rate " + e.getClass().getSimpleName() + ": " + e.getLocalizedMessage());
                fireStaticValueEvent(Double.NaN, shot);
            }
            finally {
                Log.debug(tag, "Mag delay3: " + shot.getMagDelay() + ", sample count: " + ((shot.getMagnetometerData() != null) ? shot.getMagnetometerData().size() : " null"));
                // Stores the shot with the samples, times and delay set above, whether or not the
                // computation succeeded.
                persistenceService.store(shot);
            }
        }
    }

    /**
     * Processes one shot outside computeShotSpinRates with a quiet default config and no progress.
     * The result of processShot is not used; its effect is the fired event and the spinRate set on
     * the shot.
     */
    protected void processShotWithoutCorrection(final String sessionUuid, Shot shot, ShotData shotData) {
        SolverConfig config = new SolverConfig(Double.NaN, Double.NaN);
        config.verbose = false;
        processShot(shot, shotData, null, config);
    }

    /**
     * Rate from one angle θ solving a·cos θ + d·sin θ + g = 0, divided by the time step r2 − r3;
     * the parameter order is (r2, r3, d, a, g). With t = tan(θ/2), the equation becomes a
     * quadratic with roots (d ± √(a² + d² − g²))/(a − g). This variant takes the + root and
     * returns 2·atan(t)/(r2 − r3). Example: a = 1, d = 0, g = 0 gives t = 1 and θ = π/2, or about
     * 19.63 rad/s over a 0.08 s step.
     */
    protected double computeAngleA(double r2, double r3, double d, double a, double g) {
        double discriminant = Math.pow(a, 2.0) + Math.pow(d, 2.0) - Math.pow(g, 2.0);
        // A negative discriminant means no θ solves the equation exactly, so a real value is
        // formed from two arctangent terms instead.
        if (discriminant < 0.0) {
            double denominator = a - g;
            double ratio = d / denominator;
            double root = Math.sqrt(Math.abs(discriminant)) / denominator;
            return (Math.atan(ratio / (root + 1.0)) + Math.atan(ratio / (1.0 - root))) / (r2 - r3);
        }
        return 2.0 / (r2 - r3) * Math.atan((d + Math.sqrt(discriminant)) / (a - g));
    }

    /**
     * Passes an empty mask, so estimateSpinRatesFull skips the simplex fit and, with its rate
     * prior NaN, picks candidates by agreement between axes.
     */
    protected double[] estimateSpinRates(double[][] field, double[] times, double[] spinAxis, SolverConfig config) {
        return estimateSpinRatesWithMask(field, new double[0][0], times, spinAxis, config);
    }

    /**
     * Same as computeAngleA but with the − root; for a = 1, d = 0, g = 0 it gives θ = −π/2. In the
     * negative-discriminant branch the root's sign only swaps the two arctangent terms, so both
     * variants return the same value there.
     */
    protected double computeAngleB(double r2, double r3, double d, double a, double g) {
        double discriminant = Math.pow(a, 2.0) + Math.pow(d, 2.0) - Math.pow(g, 2.0);
        if (discriminant < 0.0) {
            double denominator = a - g;
            double ratio = d / denominator;
            double root = -Math.sqrt(Math.abs(discriminant)) / denominator;
            return (Math.atan(ratio / (root + 1.0)) + Math.atan(ratio / (1.0 - root))) / (r2 - r3);
        }
        return 2.0 / (r2 - r3) * Math.atan((d - Math.sqrt(discriminant)) / (a - g));
    }

    /**
     * Starts from a rate array of four NaNs; estimateSpinRatesFull fills entries 0 and 3 and
     * leaves 1 and 2 NaN.
     */
    protected double[] estimateSpinRatesWithMask(double[][] field, double[][] mask, double[] times, double[] spinAxis, SolverConfig config) {
        return estimateSpinRatesFull(field, mask, times, spinAxis, new double[]{Double.NaN, Double.NaN, Double.NaN, Double.NaN}, config);
    }

    /**
     * For each pair of consecutive samples, solves for the angle each axis turned about spinAxis
     * and divides it by the time step, giving two candidate rates per axis. When the rate is known
     * and passes both checks, each axis takes the candidate nearest it. The rate is known from
     * rates[3], or from a simplex fit starting at 12.5 on a NaN-free mask; it must be at most 10
     * rps with a fit error of at most 250. Otherwise the candidates with the least spread across
     * axes are kept, but only when all three share a sign. The kept estimates are sorted, averaged
     * with trimming into rates[0], and rates[3] gets the signed rate.
     */
    protected double[] estimateSpinRatesFull(double[][] field, double[][] mask, double[] times, double[] spinAxis, double[] rates, SolverConfig config) {
        double omega = rates[3];
        boolean omegaUnknown = Double.isNaN(omega);
        double total = 0.0;
        int sample = 1;
        double fitError;
        // The simplex fit runs only with no prior rate and a non-empty mask without NaN; its
        // minimum value becomes fitError, which the 250 threshold checks.
        if (omegaUnknown && mask.length > 0 && MathUtil.findCoordinates(v -> Double.isNaN(v), mask).length == 0) {
            MinimizeResult minimum = minimize(new double[]{12.5},
                    new AccMseObjective(new double[]{0.0, -0.095, 0.0}, spinAxis, mask), 1e-12, 2000);
            omega = Math.abs(minimum.point[0]);
            fitError = minimum.value;
        } else {
            fitError = 0.0;
        }
        int length = field.length;
        double[] best = {0.0, 0.0, 0.0};
        // Three estimates per pair of consecutive samples, so 11 samples give 30 slots.
        int estimateCount = (length - 1) * 3;
        double[] estimates = new double[estimateCount];
        while (sample < length) {
            CoefficientSet coefficientSet = new CoefficientSet(sample, spinAxis, field);
            CostTerms terms = new CostTerms(sample, times, coefficientSet);
            // rps is NaN when no rate is known, and every comparison with NaN is false, so the
            // spread branch below is then always taken.
            double rps = omega / (2 * Math.PI);
            if (rps <= 10.0 && fitError <= 250.0) {
                // Pick for each axis the candidate closest to the known spin rate
                for (int axis = 0; axis < 3; axis++) {
                    int idx = axis * 2;
                    // Each candidate's deviation is the gap between its magnitude and the known
                    // rate; the smaller deviation wins, and ties go to the B candidate.
                    double deviation = Math.abs(Math.abs(terms.candidates[idx]) - omega);
                    if (deviation < Math.abs(Math.abs(terms.candidates[idx + 1]) - omega)) {
                        best[axis] = terms.candidates[idx];
                    } else {
                        best[axis] = terms.candidates[idx + 1];
                    }
                }
            } else {
                // Pick the candidate combination whose three axes agree best
                double[] spread = new double[8];
                spread[0] = Math.abs(terms.angleA1 - terms.angleA2) + Math.abs(terms.angleA2 - terms.angleA3) + Math.abs(terms.angleA1 - terms.angleA3);
                spread[1] = Math.abs(terms.angleA1 - terms.angleB2) + Math.abs(terms.angleB2 - terms.angleA3) + Math.abs(terms.angleA1 - terms.angleA3);
                spread[2] = Math.abs(terms.angleA1 - terms.angleA2) + Math.abs(terms.angleA2 - terms.angleB3) + Math.abs(terms.angleA1 - terms.angleB3);
                spread[3] = Math.abs(terms.angleA1 - terms.angleB2) + Math.abs(terms.angleB2 - terms.angleB3) + Math.abs(terms.angleA1 - terms.angleB3);
                spread[4] = Math.abs(terms.angleB1 - terms.angleA2) + Math.abs(terms.angleA2 - terms.angleA3) + Math.abs(terms.angleB1 - terms.angleA3);
                spread[5] = Math.abs(terms.angleB1 - terms.angleB2) + Math.abs(terms.angleB2 - terms.angleA3) + Math.abs(terms.angleB1 - terms.angleA3);
                spread[6] = Math.abs(terms.angleB1 - terms.angleA2) + Math.abs(terms.angleA2 - terms.angleB3) + Math.abs(terms.angleB1 - terms.angleB3);
                spread[7] = Math.abs(terms.angleB1 - terms.angleB2) + Math.abs(terms.angleB2 - terms.angleB3) + Math.abs(terms.angleB1 - terms.angleB3);
                // Each spread sums the pairwise differences of one A/B choice per axis; argMin
                // picks the combination whose three rates agree most.
                switch (MathUtil.argMin(spread)) {
                    case 0:
                        best = new double[]{terms.angleA1, terms.angleA2, terms.angleA3};
                        break;
                    case 1:
                        best = new double[]{terms.angleA1, terms.angleB2, terms.angleA3};
                        break;
                    case 2:
                        best = new double[]{terms.angleA1, terms.angleA2, terms.angleB3};
                        break;
                    case 3:
                        best = new double[]{terms.angleA1, terms.angleB2, terms.angleB3};
                        break;
                    case 4:
                        best = new double[]{terms.angleB1, terms.angleA2, terms.angleA3};
                        break;
                    case 5:
                        best = new double[]{terms.angleB1, terms.angleB2, terms.angleA3};
                        break;
                    case 6:
                        best = new double[]{terms.angleB1, terms.angleA2, terms.angleB3};
                        break;
                    case 7:
                        best = new double[]{terms.angleB1, terms.angleB2, terms.angleB3};
                        break;
                    default:
                        break;
                }
            }
            double first = best[0];
            // total sums the chosen candidates of every pair, including ones rejected below; it is
            // the fallback average when few estimates survive.
            total += first + best[1] + best[2];
            int offset = (sample - 1) * 3;
            if (rps <= 10.0 && fitError <= 250.0) {
                double[] candidates = terms.candidates;
                double[] sortedDeviation = new double[candidates.length];
                MathUtil.sortedCopy(MathUtil.abs(MathUtil.subtract(MathUtil.abs(candidates), omega)), sortedDeviation);
                // Keeps the pair only when some candidate is within 2π rad/s (one revolution per
                // second) of the known rate.
                if (sortedDeviation[0] < 2 * Math.PI) {
                    estimates[offset] = best[0];
                    estimates[offset + 1] = best[1];
                    estimates[offset + 2] = best[2];
                } else {
                    estimates[offset] = Double.NaN;
                    estimates[offset + 1] = Double.NaN;
                    estimates[offset + 2] = Double.NaN;
                }
            } else if (Math.signum(first) == Math.signum(best[1]) && Math.signum(best[1]) == Math.signum(best[2])) {
                estimates[offset] = best[0];
                estimates[offset + 1] = best[1];
                estimates[offset + 2] = best[2];
            } else {
                estimates[offset] = Double.NaN;
                estimates[offset + 1] = Double.NaN;
                estimates[offset + 2] = Double.NaN;
            }
            sample++;
        }
        // Sorting puts NaN last; the filter then removes NaN and infinite values.
        Arrays.sort(estimates);
        double[] valid = Arrays.stream(estimates).filter(v -> !Double.isNaN(v) && Double.isFinite(v)).toArray();
        if (config.verbose) {
            Log.debug(tag, "spin rate estimates (sorted): " + Arrays.toString(valid));
        }
        // With a known rate and more than 12 valid estimates, the six smallest and six largest are
        // trimmed; with more than 6, three at each end. If the values at the trim points differ in
        // sign, the mean of the larger sign group is used instead, with ties going to the
        // non-negative group. For example, 20 estimates with no sign change average the 8 at
        // indices 6 to 13.
        if (omega / (2 * Math.PI) <= 10.0 && fitError <= 250.0) {
            if (valid.length > 12) {
                if (Math.signum(valid[6]) != Math.signum(valid[valid.length - 6])
                        && MathUtil.findIndices(v -> v >= 0.0, valid).length >= MathUtil.findIndices(v -> v < 0.0, valid).length) {
                    rates[0] = Arrays.stream(valid).filter(v -> v >= 0.0).average().orElse(Double.NaN);
                } else if (Math.signum(valid[6]) != Math.signum(valid[valid.length - 6])
                        && MathUtil.findIndices(v -> v >= 0.0, valid).length < MathUtil.findIndices(v -> v < 0.0, valid).length) {
                    rates[0] = Arrays.stream(valid).filter(v -> v < 0.0).average().orElse(Double.NaN);
                } else {
                    rates[0] = Arrays.stream(Arrays.copyOfRange(valid, 6, valid.length - 6)).average().getAsDouble();
                }
            } else if (valid.length > 6) {
                if (Math.signum(valid[3]) != Math.signum(valid[valid.length - 3])
                        && MathUtil.findIndices(v -> v >= 0.0, valid).length >= MathUtil.findIndices(v -> v < 0.0, valid).length) {
                    rates[0] = Arrays.stream(valid).filter(v -> v >= 0.0).average().orElse(Double.NaN);
                } else if (Math.signum(valid[3]) != Math.signum(valid[valid.length - 3])
                        && MathUtil.findIndices(v -> v >= 0.0, valid).length < MathUtil.findIndices(v -> v < 0.0, valid).length) {
                    rates[0] = Arrays.stream(valid).filter(v -> v < 0.0).average().orElse(Double.NaN);
                } else {
                    rates[0] = Arrays.stream(Arrays.copyOfRange(valid, 3, valid.length - 3)).average().getAsDouble();
                }
            } else {
                // With six or fewer valid estimates, the average runs over all slots through
                // total, rejected pairs included.
                rates[0] = total / estimateCount;
            }
            // rates[3] is the known rate, signed like the estimate.
            rates[3] = Math.signum(rates[0]) * omega;
        } else {
            if (valid.length > 12) {
                rates[0] = Arrays.stream(Arrays.copyOfRange(valid, 6, valid.length - 6)).average().getAsDouble();
            } else if (valid.length > 6) {
                rates[0] = Arrays.stream(Arrays.copyOfRange(valid, 3, valid.length - 3)).average().getAsDouble();
            } else {
                rates[0] = total / estimateCount;
            }
            // Without a known rate, the trimmed average also becomes the reference rate.
            rates[3] = rates[0];
        }
        return rates;
    }

    /**
     * Handles a stored object update during a session. It takes the update only when the object is
     * a Shot that is not in progress, is found in storage and carries a ball identifier. The shot
     * must also be unrecorded for this session and ball, hold consistency data and have no static
     * value. processMagData then runs and currentShotId is cleared. Every rejecting check also
     * clears currentShotId except the in-progress one, which leaves the running shot's id in
     * place.
     */
    @Override
    protected void onPersistenceStoreEvent(Event event){
        String action = event.getAction();
        switch (action) {
            case "com.miletor.shared.services.action.PERSISTENCE_STORE_UPDATED":

                if(sessionUuid == null){
                    Log.debug(tag, "Not in session.");
                    return;
                }

                if(!Shot.class.getSimpleName().equals(event.getValue("com.miletor.shared.services.extra.OBJECT_TYPE"))){
                    Log.debug(tag, "Updated object is not shot: " + event.getValue("com.miletor.shared.services.extra.OBJECT_TYPE"));
                    return;
                }

                String shotId = event.getValue("com.miletor.shared.services.extra.OBJECT_ID").toString();

                // The id is compared before it is taken over, so only one update per shot is
                // handled at a time.
                if(shotId.equals(currentShotId)){
                    Log.debug(tag, "Shot " + currentShotId + " is currently in progress.");
                    return;
                }

                currentShotId = shotId;
                Log.debug(tag, "Handling shot " + currentShotId);

                // The shot is loaded fresh from storage, so processMagData works on the stored
                // copy.
                Shot shot = persistenceService.get(currentShotId, Shot.class);

                if(shot == null){
                    Log.debug(tag, "Shot " + currentShotId + " was not found.");
                    currentShotId = null;
                    return;
                }

                String ballId = shot.getEquipment().getIdentifier();

                if(ballId == null){
                    Log.debug(tag, "Shot " + currentShotId + " does not have ball id.");
                    currentShotId = null;
                    return;
                }

                // No inner map means no shot of this session has been recorded yet, so the
                // duplicate check is skipped.
                Map shots = (Map)sessionShots.get(sessionUuid);

                if(shots != null){
                    SessionShots ballShots = (SessionShots)shots.get(ballId);

                    if(ballShots != null && ballShots.contains(shotId)){
                        Log.debug(tag, "Shot " + shotId + " already has been processed.");
                        currentShotId = null;
                        return;
                    }
                }

                if(shot.getConsistencyData() == null){
                    Log.debug(tag, "Shot " + currentShotId + " is not finalized.");
                    currentShotId = null;
                    return;
                }

                if(shot.getStaticValue() != null){
                    Log.debug(tag, "Shot " + currentShotId + " already has a static value");
                    currentShotId = null;
                    return;
                }

                processMagData(sessionUuid, shot);

                currentShotId = null;
                break;
        }
    }

    /**
     * Lets the superclass react first, then tracks the session. Start records the uuid, the start
     * time and an empty per-ball map; finalize clears the uuid and discards the finalized
     * session's shots. SESSION_ENDED changes nothing here.
     */
    @Override
    protected void onSessionEvent(Event event) {
        super.onSessionEvent(event);
        String action = event.getAction();
        switch (action) {
            case "com.miletor.basketball.action.SESSION_STARTED":
                // Replaces any earlier session's uuid; that session's entry in sessionShots stays
                // until it is finalized.
                sessionUuid = event.getValue("com.miletor.basketball.extra.SESSION_UUID").toString();
                sessionStartMillis = System.currentTimeMillis();
                sessionShots.put(sessionUuid, new HashMap<>());
                break;

            case "com.miletor.basketball.action.SESSION_FINALIZED":
                sessionUuid = null;
                String uuid = event.getValue("com.miletor.basketball.extra.SESSION_UUID").toString();
                sessionShots.remove(uuid);
                break;
        }
    }

    /**
     * Mean squared error between the rows of M1 and a constant expected vector. m is scaled by
     * g[0], and the expected vector m' × (m' × acc) is repeated for each of the n rows. With one
     * column, each entry is compared with the norm of that repeated matrix. With three columns,
     * all entries are compared and the count grows to 3n, so 4 rows divide by 12. Any other shape,
     * or acc or m not of length 3, throws IllegalArgumentException.
     */
    protected double evalAccMse(double[] g, double[] acc, double[] m, double[][] M1) {
        int n = M1.length;
        int k = M1[0].length;

        if (acc.length != 3 || m.length != 3 || (k != 3 && k != 1)) {
            String msg = "function evalAccMse requires that size(x) = (1,N) OR " +
            "(N,1), size(R) = (3,M), size(W) = (3,P), and " +
                    "size(A) = (K,1) OR (K,3)";
            Log.error(tag, msg);
            throw new IllegalArgumentException();
        }

        double[] mm = MathUtil.scale(m, g[0]);
        double [][] a = MathUtil.repeat(MathUtil.asMatrix(MathUtil.cross(mm, MathUtil.cross(mm, acc)), 0), n, 0);

        double s;

        if (k == 1) {
            s = Math.pow(MathUtil.euclideanNorm(MathUtil.subtract(MathUtil.flatten(M1), MathUtil.frobeniusNorm(a))), 2);
        } else {
            s = Math.pow(MathUtil.euclideanNorm(MathUtil.difference(MathUtil.flatten(M1), MathUtil.flatten(a))), 2);
            n *= 3;
        }

        double mse = s / n;

        Log.debug(tag, "X: " + Arrays.toString(g) + ", MSE: " + mse);

        return mse;
    }

    /**
     * Variance of the samples' projections for every candidate angle pair at once. rotated holds
     * one rotated sample per row, and each column of the 3×K direction matrix is the unit vector
     * for one pair, so projections has one column per candidate. Each column is centred, and its
     * squared sum is divided by n − 1.
     */
    protected double[] computeVariance(double[][] angles, double[][] magneticField, int n, double[][] M) {
        double[][] rotated = multiplyMatrices(M == null ? MathUtil.identity(3) : M, magneticField, false, true, true);
        double[] elevation = angles[0];
        double[] azimuth = angles[1];
        double[] cosElevation = Arrays.stream(elevation).map(Math::cos).toArray();
        double[] cosAzimuth = Arrays.stream(azimuth).map(Math::cos).toArray();
        double[] sinElevation = Arrays.stream(elevation).map(Math::sin).toArray();
        double[] sinAzimuth = Arrays.stream(azimuth).map(Math::sin).toArray();
        double[][] projections = MathUtil.product(rotated, new double[][]{
                MathUtil.multiplyElementwise(cosElevation, cosAzimuth),
                MathUtil.multiplyElementwise(cosElevation, sinAzimuth),
                sinElevation
        });

        for (int col = 0; col < projections[0].length; col++) {
            double mean = MathUtil.columnStream(projections, col).sum() / n;
            double[] centered = MathUtil.columnStream(projections, col).map(v -> v - mean).toArray();
            for (int row = 0; row < projections.length; row++) {
                projections[row][col] = centered[row];
            }
        }

        int length = projections[0].length;
        double[] variance = new double[length];
        for (int col = 0; col < length; col++) {
            variance[col] = Arrays.stream(MathUtil.multiplyElementwise(MathUtil.column(projections, col), MathUtil.column(projections, col))).sum() / (n - 1);
        }
        return variance;
    }

    /**
     * Same cost and gradient as evaluateOrientation, plus the exact 2×2 Hessian that the Newton
     * step needs. Each Hessian entry is 2/(n − 1)·Σ(dr_i·dr_j + r·d²r_ij), with the
     * second-derivative projections centred like the first ones. The direction's second
     * derivatives are −direction for θx twice, (−cos θx cos θy, −cos θx sin θy, 0) for θy twice,
     * and (sin θx sin θy, −sin θx cos θy, 0) for the mixed pair.
     */
    protected EvalResult evalCostGrad(double[] theta, double[][] M, double[][] R) {
        int n = M.length;
        double[][] MR = multiplyMatrices(R == null ? MathUtil.identity(3) : R, M, false, true, true);
        double thetaX = theta[0];
        double thetaY = theta[1];
        double cosX = Math.cos(thetaX);
        double cosY = Math.cos(thetaY);
        double sinX = Math.sin(thetaX);
        double sinY = Math.sin(thetaY);
        double negCosX = -cosX;
        double[] direction = new double[3];
        double negSinX = -sinX;
        double cosXcosY = cosX * cosY;
        direction[0] = cosXcosY;
        double cosXsinY = direction[1] = cosX * sinY;
        direction[2] = sinX;

        double[] meanRx = new double[n];
        double[] r = MathUtil.column(applyForward(MR, direction), 0);
        for (int i = 0; i < n; i++) {
            meanRx[i] = Arrays.stream(r).sum() / n;
            for (int j = 0; j < r.length; j++) {
                r[j] -= meanRx[i];
            }
        }

        double sse = Arrays.stream(MathUtil.multiplyElementwise(r, r)).sum();
        double dof = n - 1;
        double[] derivativeX = new double[3];
        double cosYnegSinX = derivativeX[0] = cosY * negSinX;
        derivativeX[1] = negSinX * sinY;
        derivativeX[2] = cosX;
        double[] derivativeY = {negCosX * sinY, cosXcosY, 0.0};
        double sumDx = MathUtil.columnStream(applyForward(MR, derivativeX), 0).sum();
        double value = sse / dof;
        double count = n;
        double sumDy = MathUtil.columnStream(applyForward(MR, derivativeY), 0).sum();
        double[] DRX1 = subtractEach(MathUtil.column(applyForward(MR, derivativeX), 0), sumDx / count);
        double[] DRX2 = subtractEach(MathUtil.column(applyForward(MR, derivativeY), 0), sumDy / count);

        double[] gradient = new double[2];
        double factor = 2.0 / dof;
        gradient[0] = Arrays.stream(MathUtil.multiplyElementwise(r, DRX1)).sum() * factor;
        gradient[1] = Arrays.stream(MathUtil.multiplyElementwise(r, DRX2)).sum() * factor;

        double[] secondXX = new double[3];
        double negCosXcosY = secondXX[0] = -cosXcosY;
        double negCosXsinY = secondXX[1] = -cosXsinY;
        secondXX[2] = negSinX;
        double[][] columnXX = MathUtil.asMatrix(secondXX, 1);
        double[][] columnYY = MathUtil.asMatrix(new double[]{negCosXcosY, negCosXsinY, 0.0}, 1);
        double[][] columnXY = MathUtil.asMatrix(new double[]{sinX * sinY, cosYnegSinX, 0.0}, 1);
        double[] DRX1sq = MathUtil.multiplyElementwise(DRX1, DRX1);
        double[] DRX12 = MathUtil.multiplyElementwise(DRX1, DRX2);
        double[] DRX2sq = MathUtil.multiplyElementwise(DRX2, DRX2);
        double[] rXX = MathUtil.column(MathUtil.product(MR, columnXX), 0);
        double[] rYY = MathUtil.column(MathUtil.product(MR, columnYY), 0);
        double[] rXY = MathUtil.column(MathUtil.product(MR, columnXY), 0);
        double hXX = Arrays.stream(MathUtil.add(DRX1sq, MathUtil.multiplyElementwise(r, subtractEach(rXX, Arrays.stream(rXX).sum() / count)))).sum() * factor;
        double hXY = Arrays.stream(MathUtil.add(DRX12, MathUtil.multiplyElementwise(r, subtractEach(rXY, Arrays.stream(rXY).sum() / count)))).sum() * factor;
        double hYY = factor * Arrays.stream(MathUtil.add(DRX2sq, MathUtil.multiplyElementwise(r, subtractEach(rYY, Arrays.stream(rYY).sum() / count)))).sum();
        double[][] hessian = {{hXX, hXY}, {hXY, hYY}};
        return new EvalResult(value, gradient, hessian);
    }

    /**
     * Order matters: findBasis sets only angles, and computeAttitudeFromBasis then fills newBasis,
     * basisChangeMatrix and spinAxis from them.
     */
    protected void findBasisAndAlign(double[][] magneticField, SolverConfig config, BasisResult result) {
        findBasis(magneticField, config, result);
        computeAttitudeFromBasis(magneticField, result.angles, result);
    }

    /**
     * Sets the rate on the shot object and, when an EventService is attached, fires SPIN_RATE with
     * the shot id, equipment id, address and value. The shot is updated even without a service.
     */
    protected void fireSpinRateEvent(double value, Shot shot) {
        Map<String, Object> map = new HashMap<>();
        map.put("com.miletor.shared.equipment.extra.UUID", shot.getIdentifier());
        map.put("com.miletor.shared.equipment.extra.EQUIPMENT", shot.getEquipment().getIdentifier());
        map.put("com.miletor.shared.equipment.extra.BLE", shot.getEquipment().getAddress());
        map.put("com.miletor.shared.equipment.extra.VALUE", value);
        shot.setSpinRate(value);
        EventService eventService = this.eventService;
        if (eventService != null) {
            Event event = eventService.createEvent("com.miletor.shared.equipment.category.SESSION",
                    "com.miletor.shared.equipment.action.SPIN_RATE", map);
            this.eventService.fireEvent(event);
        }
    }

    /**
     * Same as fireSpinRateEvent but for the static value and STATIC_VALUE; the call sites here
     * pass NaN for shots whose data could not be used.
     */
    protected void fireStaticValueEvent(double value, Shot shot) {
        Log.debug(tag, "fireStaticValueEvent");
        Map<String, Object> map = new HashMap<>();
        map.put("com.miletor.shared.equipment.extra.UUID", shot.getIdentifier());
        map.put("com.miletor.shared.equipment.extra.EQUIPMENT", shot.getEquipment().getIdentifier());
        map.put("com.miletor.shared.equipment.extra.BLE", shot.getEquipment().getAddress());
        map.put("com.miletor.shared.equipment.extra.VALUE", value);
        shot.setStaticValue(value);
        EventService eventService = this.eventService;
        if (eventService != null) {
            Event event = eventService.createEvent("com.miletor.shared.equipment.category.SESSION",
                    "com.miletor.shared.equipment.action.STATIC_VALUE", map);
            this.eventService.fireEvent(event);
        }
    }

    // Fits a rotating-field model per axis for each candidate spin rate and fills in missing samples
    protected FixedMagData fixMagData(List<Double> xs, List<Double> ys, List<Double> zs, List<Double> times,
                                      double initialOmega, double tolerance, int maxIter) {
        // The model per axis is v(t) = c·cos ωt + s·sin ωt + offset. params holds c for x, y and
        // z, then s for x, y and z, then the three offsets, and params[9] holds a correction to ω.
        // The model is linear in the first nine, and column 9 of the design is the derivative with
        // respect to ω, so each least-squares solve also yields the ω update applied on the next
        // iteration. Readings above 1.5 in magnitude first become NaN and count as invalid.
        SolverConfig config = new SolverConfig(Double.NaN, Double.NaN);
        List<Double> clampedX = xs.stream().map(CalibrationBase::clampOutlier).collect(Collectors.toList());
        List<Double> clampedY = ys.stream().map(CalibrationBase::clampOutlier).collect(Collectors.toList());
        List<Double> clampedZ = zs.stream().map(CalibrationBase::clampOutlier).collect(Collectors.toList());
        List<Double> interleaved = new ArrayList<>();
        for (int i = 0; i < clampedX.size(); i++) {
            interleaved.add(clampedX.get(i));
            interleaved.add(clampedY.get(i));
            interleaved.add(clampedZ.get(i));
        }
        // Rows are interleaved like the observations: sample i occupies rows 3i, 3i+1 and 3i+2 for
        // x, y and z.
        int rowCount = clampedY.size() * 3;
        double[][] design = new double[rowCount][10];
        double[] observations = interleaved.stream().mapToDouble(v -> v).toArray();
        double[] params = new double[10];
        // Tried in order: the caller's rate, then π to 10π rad/s, which is 0.5 to 5 revolutions
        // per second.
        double[] omegaCandidates = {initialOmega, Math.PI, 2 * Math.PI, 3 * Math.PI, 4 * Math.PI,
                5 * Math.PI, 6 * Math.PI, 7 * Math.PI, 8 * Math.PI, 9 * Math.PI,
                10 * Math.PI};
        double[] bestParams = new double[10];
        int[] bestInvalidIdx = new int[0];
        double bestOmega = 0.0;
        int candidate = 0;
        boolean found = false;
        double bestMse = Double.POSITIVE_INFINITY;
        double mse = Double.POSITIVE_INFINITY;
        double omega;
        candidates:
        while (true) {
            // After all eleven candidates, the best acceptable one becomes the result, if any was
            // found.
            if (candidate >= 11) {
                omega = bestOmega;
                mse = bestMse;
                break;
            }
            // Each candidate restarts from amplitudes of 0.5, offsets at the axis means and no ω
            // correction, and the valid rows are recomputed from the observations.
            for (int i = 0; i < 6; i++) {
                params[i] = 0.5;
            }
            params[6] = clampedX.stream().mapToDouble(v -> v).average().orElse(Double.NaN);
            params[7] = clampedY.stream().mapToDouble(v -> v).average().orElse(Double.NaN);
            params[8] = clampedZ.stream().mapToDouble(v -> v).average().orElse(Double.NaN);
            params[9] = 0.0;
            int[] validIdx = MathUtil.findIndices(v -> !Double.isNaN(v), observations);
            int[] invalidIdx = MathUtil.findIndices(v -> Double.isNaN(v), observations);
            omega = omegaCandidates[candidate];
            double[] absResiduals = new double[observations.length];
            double[] sqResiduals = new double[observations.length];
            // Fewer than 15 usable values ends the whole fit with no parameters. The count is the
            // same for every candidate, so this check can only stop at the first one.
            if (validIdx.length < 15) {
                Log.debug(tag, "Spin rate estimate " + candidate + ", valid index is shorter than 15, exiting");
                return new FixedMagData(clampedX, clampedY, clampedZ, null, Double.POSITIVE_INFINITY);
            }
            int iter = 0;
            while (true) {
                iterations:
                {
                    if (iter < maxIter) {
                        // The ω correction from the previous solve is applied here and kept in
                        // omega, so omega moves away from the candidate over the iterations.
                        double currentOmega = omega + params[9];
                        double[][] validDesign = new double[validIdx.length][10];
                        double[] validObs = new double[validIdx.length];
                        double[] sinTerms = times.stream().mapToDouble(t -> Math.sin(t * currentOmega)).toArray();
                        double[] cosTerms = times.stream().mapToDouble(t -> Math.cos(t * currentOmega)).toArray();
                        omega = currentOmega;
                        double[] p = params;
                        // The derivative of c·cos ωt + s·sin ωt with respect to ω is −c·t·sin ωt +
                        // s·t·cos ωt, built from the current c (p[0..2]) and s (p[3..5]).
                        double[] sinDerivX = times.stream().mapToDouble(t -> -p[0] * t).toArray();
                        double[] sinDerivY = times.stream().mapToDouble(t -> -p[1] * t).toArray();
                        double[] sinDerivZ = times.stream().mapToDouble(t -> -p[2] * t).toArray();
                        double[] cosDerivX = times.stream().mapToDouble(t -> p[3] * t).toArray();
                        double[] cosDerivY = times.stream().mapToDouble(t -> p[4] * t).toArray();
                        double[] cosDerivZ = times.stream().mapToDouble(t -> p[5] * t).toArray();
                        double[] omegaDerivX = MathUtil.add(MathUtil.multiplyElementwise(sinDerivX, sinTerms), MathUtil.multiplyElementwise(cosDerivX, cosTerms));
                        double[] omegaDerivY = MathUtil.add(MathUtil.multiplyElementwise(sinDerivY, sinTerms), MathUtil.multiplyElementwise(cosDerivY, cosTerms));
                        double[] omegaDerivZ = MathUtil.add(MathUtil.multiplyElementwise(sinDerivZ, sinTerms), MathUtil.multiplyElementwise(cosDerivZ, cosTerms));
                        for (int i = 0; i < clampedY.size(); i++) {
                            int row = i * 3;
                            design[row] = new double[]{cosTerms[i], 0.0, 0.0, sinTerms[i], 0.0, 0.0, 1.0, 0.0, 0.0, omegaDerivX[i]};
                            design[row + 1] = new double[]{0.0, cosTerms[i], 0.0, 0.0, sinTerms[i], 0.0, 0.0, 1.0, 0.0, omegaDerivY[i]};
                            design[row + 2] = new double[]{0.0, 0.0, cosTerms[i], 0.0, 0.0, sinTerms[i], 0.0, 0.0, 1.0, omegaDerivZ[i]};
                        }
                        for (int i = 0; i < validIdx.length; i++) {
                            int row = validIdx[i];
                            validDesign[i] = design[row];
                            validObs[i] = observations[row];
                        }
                        // Solves only over the valid rows; the residuals below are still computed
                        // for every row, so outliers can be judged again.
                        params = MathUtil.solveLeastSquares(validDesign, validObs);
                        for (int i = 0; i < observations.length; i++) {
                            sqResiduals[i] = Math.pow(absResiduals[i] = Math.abs(MathUtil.dot(design[i], params) - observations[i]), 2.0);
                        }
                        // MSE over the valid rows only; NaN observations give NaN residuals and
                        // are never among them.
                        mse = Arrays.stream(MathUtil.gather(sqResiduals, validIdx)).average().orElse(Double.NaN);
                        if (config.verbose) {
                            Log.debug(tag, "Spin rate estimate: " + candidate + " iter: " + iter + " MSE: " + mse + " omega: "
                                    + omega / (2 * Math.PI) + " x: " + Arrays.toString(params));
                        }
                        int nextIter = iter + 1;
                        // Outlier pass, run once when half of maxIter is reached. Both counts are
                        // ints, so the ratio is 0 and the test passes whenever fewer values are
                        // invalid than valid.
                        if (nextIter == Math.floorDiv(maxIter, 2) && invalidIdx.length / validIdx.length < 0.2) {
                            if (config.verbose) {
                                Log.debug(tag, "Removing outliers, valid index: " + Arrays.toString(validIdx));
                            }
                            // A row stays valid when its residual is within tolerance or within
                            // the 75th percentile of all residuals; NaN residuals are first set to
                            // infinity, so they always fall out.
                            double cut = MathUtil.percentile(absResiduals, 0.75);
                            MathUtil.fillWhere(absResiduals, v -> Double.isNaN(v), Double.POSITIVE_INFINITY);
                            validIdx = MathUtil.findIndices(v -> v <= tolerance || v <= cut, absResiduals);
                            invalidIdx = MathUtil.findIndices(v -> v > Math.max(tolerance, cut), absResiduals);
                            if (config.verbose) {
                                Log.debug(tag, "Cut value: " + cut + " valid index: " + Arrays.toString(validIdx));
                            }
                            // With fewer than 12 rows left, the candidate's iterations stop and it
                            // is judged on its current MSE.
                            if (validIdx.length < 12) {
                                if (config.verbose) {
                                    Log.debug(tag, "valid index is shorter than 12, breaking out");
                                }
                                break iterations;
                            }
                        }
                        // The first half of maxIter always runs; after that, iterations continue
                        // until the ω correction or the MSE drops below 0.001. With maxIter 10,
                        // iterations 0 to 4 always continue.
                        if (nextIter <= Math.floorDiv(maxIter, 2) || !(Math.abs(params[9]) < 0.001) && !(mse < 0.001)) {
                            iter = nextIter;
                            continue;
                        }
                        if (config.verbose) {
                            Log.debug(tag, "Iter: " + iter + ", x[9]: " + params[9] + ", MSE: " + mse + ", breaking out");
                        }
                    }
                }
                // An MSE below 0.0025 at a rate between 0 and 6 revolutions per second ends the
                // search at once with this candidate; for example, MSE 0.002 at 4π rad/s (2 rps)
                // is taken.
                if (mse < 0.0025) {
                    double rps = omega / (2 * Math.PI);
                    if (rps > 0.0 && rps < 6.0) {
                        System.arraycopy(params, 0, bestParams, 0, params.length);
                        Log.debug(tag, "Nominal exit after finding a solution with a small enough MSE");
                        bestInvalidIdx = invalidIdx;
                        found = true;
                        break;
                    }
                }
                // Otherwise the candidate is remembered when it beats the best MSE so far within
                // the same rate range, so a negative fitted rate never qualifies.
                if (mse < bestMse) {
                    double rps = omega / (2 * Math.PI);
                    if (rps > 0.0 && rps < 6.0) {
                        System.arraycopy(params, 0, bestParams, 0, params.length);
                        if (config.verbose) {
                            Log.debug(tag, "improved from previous best MSE");
                        }
                        bestMse = mse;
                        bestInvalidIdx = invalidIdx;
                        found = true;
                        bestOmega = omega;
                    }
                }
                candidate++;
                continue candidates;
            }
            break;
        }
        // Rebuilds the design at the final rate, so that invalid observations (the clamped NaNs
        // and outliers) can be replaced by the model's values.
        if (found) {
            if (config.verbose) {
                Log.debug(tag, "Updating best result");
            }
            System.arraycopy(bestParams, 0, params, 0, 10);
            // omega is the accepted candidate's last rate and params[9] its final correction, so
            // the reported rate includes that correction.
            double finalOmega = omega + params[9];
            double[] sinTerms = times.stream().mapToDouble(t -> Math.sin(t * finalOmega)).toArray();
            double[] cosTerms = times.stream().mapToDouble(t -> Math.cos(t * finalOmega)).toArray();
            double[] p = params;
            double[] sinDerivX = times.stream().mapToDouble(t -> -p[0] * t).toArray();
            double[] sinDerivY = times.stream().mapToDouble(t -> -p[1] * t).toArray();
            double[] sinDerivZ = times.stream().mapToDouble(t -> -p[2] * t).toArray();
            double[] cosDerivX = times.stream().mapToDouble(t -> p[3] * t).toArray();
            double[] cosDerivY = times.stream().mapToDouble(t -> p[4] * t).toArray();
            double[] cosDerivZ = times.stream().mapToDouble(t -> p[5] * t).toArray();
            double[] omegaDerivX = MathUtil.add(MathUtil.multiplyElementwise(sinDerivX, sinTerms), MathUtil.multiplyElementwise(cosDerivX, cosTerms));
            double[] omegaDerivY = MathUtil.add(MathUtil.multiplyElementwise(sinDerivY, sinTerms), MathUtil.multiplyElementwise(cosDerivY, cosTerms));
            double[] omegaDerivZ = MathUtil.add(MathUtil.multiplyElementwise(sinDerivZ, sinTerms), MathUtil.multiplyElementwise(cosDerivZ, cosTerms));
            for (int i = 0; i < clampedY.size(); i++) {
                int row = i * 3;
                design[row] = new double[]{cosTerms[i], 0.0, 0.0, sinTerms[i], 0.0, 0.0, 1.0, 0.0, 0.0, omegaDerivX[i]};
                design[row + 1] = new double[]{0.0, cosTerms[i], 0.0, 0.0, sinTerms[i], 0.0, 0.0, 1.0, 0.0, omegaDerivY[i]};
                design[row + 2] = new double[]{0.0, 0.0, cosTerms[i], 0.0, 0.0, sinTerms[i], 0.0, 0.0, 1.0, omegaDerivZ[i]};
            }
            double[] fitted = new double[design.length];
            for (int i = 0; i < design.length; i++) {
                fitted[i] = MathUtil.dot(design[i], params);
            }
            for (int i = 0; i < bestInvalidIdx.length; i++) {
                int row = bestInvalidIdx[i];
                observations[row] = fitted[row];
            }
            double[] fixedX = new double[clampedX.size()];
            double[] fixedY = new double[clampedY.size()];
            double[] fixedZ = new double[clampedZ.size()];
            for (int i = 0; i < clampedX.size(); i++) {
                int row = i * 3;
                fixedX[i] = observations[row];
                fixedY[i] = observations[row + 1];
                fixedZ[i] = observations[row + 2];
            }
            List<Double> fixedXs = DoubleStream.of(fixedX).boxed().collect(Collectors.toList());
            List<Double> fixedYs = DoubleStream.of(fixedY).boxed().collect(Collectors.toList());
            List<Double> fixedZs = DoubleStream.of(fixedZ).boxed().collect(Collectors.toList());
            // Rows: amplitude, phase, angular rate and offset per axis
            double[][] parameters = new double[4][3];
            parameters[0][0] = Math.sqrt(Math.pow(params[0], 2.0) + Math.pow(params[3], 2.0));
            parameters[0][1] = Math.sqrt(Math.pow(params[1], 2.0) + Math.pow(params[4], 2.0));
            parameters[0][2] = Math.sqrt(Math.pow(params[2], 2.0) + Math.pow(params[5], 2.0));
            // atan2(c, s) is the phase φ for which c·cos ωt + s·sin ωt = A·sin(ωt + φ); c = 0 and
            // s = 1 give 0.
            parameters[1][0] = Math.atan2(params[0], params[3]);
            parameters[1][1] = Math.atan2(params[1], params[4]);
            parameters[1][2] = Math.atan2(params[2], params[5]);
            double[] rateRow = parameters[2];
            rateRow[0] = finalOmega;
            rateRow[1] = finalOmega;
            rateRow[2] = finalOmega;
            double[] offsetRow = parameters[3];
            offsetRow[0] = params[6];
            offsetRow[1] = params[7];
            offsetRow[2] = params[8];
            Log.debug(tag, "fixMagData yielded spin rate estimate " + finalOmega / (2 * Math.PI) + " rps");
            return new FixedMagData(fixedXs, fixedYs, fixedZs, parameters, mse);
        }
        Log.debug(tag, "Couldn't fix mag data");
        return new FixedMagData(clampedX, clampedY, clampedZ, null, Double.POSITIVE_INFINITY);
    }

    /**
     * Gauss-Newton for the calibration parameters. Each pass gets residuals and the Jacobian from
     * evaluateMse, solves for the step with solveNormal and adds it. It stops when the step is
     * shorter than 1e-9 or after maxIterations passes, and returns the last point. A singular
     * system is caught and logged, leaving the point of the last completed step. calibrationFactor
     * is the target magnitude.
     */
    protected double[] gaussNewton(double[] x0, double[][] M1, SolverConfig config, double calibrationFactor) {
        SolverConfig solverConfig = config == null ? new SolverConfig(Double.NaN, Double.NaN) : config;
        // Copy of the start, returned by the early exit below.
        double[] fallback = x0.clone();
        EvalResult gradEval = new EvalResult();
        double[] x1 = x0;

        evaluateMse(x0, M1, calibrationFactor, gradEval);
        double oldMSE = gradEval.value;

        int it = 0;
        try {
            while (it < solverConfig.maxIterations) {
                evaluateMse(x1, M1, calibrationFactor, gradEval);

                double[] dx = solveNormal(gradEval.hessian, gradEval.gradient);

                x1 = MathUtil.add(x1, dx);

                double delta = Math.sqrt(dotProduct(dx, dx));

                // gradEval.value is the cost at the point the step was computed from, before dx
                // was added.
                double newMSE = gradEval.value;

                Log.debug(tag, "i: " + it +
                        ", " + newMSE +
                        ", " + delta +
                        ", x: " + Arrays.toString(x1));

                if (it < 1 && oldMSE < newMSE) {
                    Log.debug(tag, "it = " + it + ", MSE = " + newMSE +", oldMSE = " + oldMSE + ", |dx| = " + delta + " --> Emergency exit due to increased MSE");
                    return fallback;
                }

                if (delta < 1e-09) {
                    Log.debug(tag, "Breaking out due to step length " + delta);
                    break;
                }

                it++;
                oldMSE = newMSE;
            }
        } catch (Exception e) {
            Log.error(tag, "singular matrix exception");
            e.printStackTrace();
        }

        return x1;
    }

    /**
     * Any component above 1.5 in magnitude becomes NaN, which fixMagData treats as absent: 1.6 and
     * −1.7 become NaN, while −1.4 is kept.
     */
    protected static double clampOutlier(double value) {
        return Math.abs(value) > 1.5 ? Double.NaN : value;
    }

    static double[] divideEach(double[] values, double divisor) {
        return Arrays.stream(values).map(v -> v / divisor).toArray();
    }

    static double[] scaleEachBy(double[] values, double factor) {
        return Arrays.stream(values).map(v -> v * factor).toArray();
    }

    static double[] subtractEach(double[] values, double offset) {
        return Arrays.stream(values).map(v -> v - offset).toArray();
    }

    /**
     * Routes to the singleton's forwardPass with the column flag set; when getInstance returned
     * null, this throws NullPointerException.
     */
    static double[][] applyForward(double[][] A, double[] x) {
        return getInstance().forwardPass(A, x, true);
    }

    /**
     * Uses the singleton rather than this, so static methods such as evaluateMse can take a dot
     * product.
     */
    static double dotProductOf(double[] a, double[] b) {
        return getInstance().dotProduct(a, b);
    }

    /**
     * Adapts evaluateOrientation to GradientEvaluator; userData[0] must be the rotation matrix, or
     * null for the identity.
     */
    static void evaluateOrientationAdapter(double[] theta, double[][] M, EvalResult f, Object... userData) {
        evaluateOrientation(theta, M, (double[][]) userData[0], f);
    }

    /**
     * Fills w with one value per sample of M; normalizeMagField uses these values as the sample
     * magnitudes.
     */
    abstract void updateWeights(double[][] M, double[] w);

    /**
     * minimizeNewton applies it to the inverse Hessian, and findBasis ranks its three Newton runs
     * by the result, smallest first.
     */
    abstract double norm(double[][] phi);

    /**
     * A unit diagonal and zero offsets leave the readings unchanged, so the magnitude filter in
     * buildShotData then applies to the raw values.
     */
    protected ShotData buildShotDataUncalibrated(Shot shot) {
        return buildShotData(shot, MathUtil.identity(3), new double[3]);
    }

    abstract double innerProduct(double[] y0, double[] y);

    /**
     * Used through applyForward to project the sample rows onto one direction vector; the callers
     * read column 0 of the result.
     */
    abstract double[][] forwardPass(double[][] M, double[] x, boolean asColumn);

    /**
     * findBasis calls it to carry the chosen direction from a rotated frame back to the sample
     * frame, and reads column 0.
     */
    abstract double[][] backwardPass(double[][] M, double[] x, boolean squeeze, boolean b, boolean squeeze2);

    /**
     * The boolean flags are transposition choices for each operand and for the result.
     * computeVariance, evaluateOrientation and evalCostGrad pass false, true, true to turn row
     * samples into rotated row samples.
     */
    abstract double[][] multiplyMatrices(double[][] a, double[][] b, boolean transposeA, boolean transposeB, boolean transposeResult);

    /**
     * refineSolution calls it with a cost-only function, step 1e-6, threshold 1e-8 and
     * maxProcessIterations, and uses the returned point as the angles.
     */
    abstract double[] applyStep(double[] x0, ScalarFunction formula, double h, double eta, int maxIter);

    /**
     * calibrate uses it to add the repeated offset matrix to the scaled samples.
     */
    abstract double[][] addMatrices(double[][] matrices1, double[][] matrices2);

    /**
     * Used when no Newton run converged. CostObjective calls evalCostGrad with no rotation, so B
     * must already be rotated.
     */
    protected double[] refineSolution(double[] theta, double[][] B, int n, SolverConfig config) {
        return applyStep(theta, new CostObjective(B, n), 1e-06, 1e-08, config.maxProcessIterations);
    }

    /**
     * Always transposes the data, so data must hold one sample per row, as magShotDirNN supplies
     * it.
     */
    protected void computeAttitudeFromBasis(double[][] data, double[] angles, EvalBase evalBase) {
        evaluateGradientDirection(data, angles, true, evalBase);
    }

    abstract double[][] outerProduct(double[] u, double[] v);

    /**
     * gaussNewton passes the Jacobian from evaluateMse's hessian field and the residuals from its
     * gradient field, and adds the returned step.
     */
    abstract double[] solveNormal(double[][] m1, double[] gradf);

    /**
     * The Newton step −H⁻¹·g, by Cholesky; throws when H is not positive definite.
     */
    abstract double[] solveCholesky(double[][] matrix, double[] vector);

    abstract double[][] scaleMatrix(double[][] matrix, double factor);

    @Override
    public EventListener.Priority getPriority() {
        return EventListener.Priority.BACKGROUND;
    }

    /**
     * W1⁻¹·W2. minimizeNewton passes the Hessian and I, so its norm is that of the inverse
     * Hessian, the covariance the three runs are compared by.
     */
    abstract double[][] leftDivide(double[][] W1, double[][] W2);

    /**
     * The result is the angle itself, since the time step is 1 − 0. The arguments land in
     * computeAngleA's (d, a) slots in order, so the first argument weights sin θ and the second
     * weights cos θ.
     */
    protected double solveAngleA(double a, double d, double g) {
        return computeAngleA(1.0, 0.0, a, d, g);
    }

    abstract double dotProduct(double[] a, double[] b);

    /**
     * Same slot order as solveAngleA, with the other root.
     */
    protected double solveAngleB(double a, double d, double g) {
        return computeAngleB(1.0, 0.0, a, d, g);
    }

    public void setPersistenceService(PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

    /**
     * A NaN magAz marks the config as needsInit. maxIterations bounds the Newton, line-search
     * and Gauss-Newton loops alike.
     */
    static class SolverConfig {
        public SolverConfig(double magAz, double magEle) {
            this.magAz = magAz;
            this.magEle = magEle;

            if (Double.isNaN(magAz)) {
                this.needsInit = true;
            }
        }

        double magAz;
        double magEle;
        double tiltAngle;
        boolean verbose = false;
        double lowerBound = 0;
        int maxRetries = 5;
        double lastNorm = Double.NaN;
        int maxEvaluations = 5000;
        double stepScale = 0.07451551529573508d;
        double lineSearchTolerance = 1e-6;
        int maxProcessIterations = 2000;
        double newtonTolerance = 1e-6;
        int maxIterations = 50;
        double[] angleGrid = MathUtil.linspace(-Math.PI, Math.PI, 360);
        boolean needsInit = false;
        boolean restricted = false;
        boolean enableSignumSwitch = true;
        /**
         * Set by SpinAxisCalibrator to get only the static values and spin rate of a shot.
         */
        boolean staticOnly = false;
        /**
         * Direction bins the global search balances its samples over, and its iteration count.
         */
        int directionGroups = 5;
        int searchIterations = 100;
        /**
         * The spread of the fitted tilt over the shots.
         */
        double tiltAngleVar = Double.NaN;
        double tiltAngleStd = Double.NaN;
    }

    /**
     * Contract used by lineSearch: fill evalResult.value and evalResult.gradient for point x.
     * userData carries caller-specific extras such as a rotation.
     */
    interface GradientEvaluator {
        void evaluate(double[] x, double[][] M1, EvalResult evalResult, Object... userData);
    }

    /**
     * Shared result holder whose fields mean different things per producer. evaluateOrientation
     * fills value and gradient, and evalCostGrad fills all three. evaluateMse stores residuals in
     * gradient and the Jacobian in hessian.
     */
    static class EvalResult {
        double value;
        double[] gradient;
        double[][] hessian;

        public EvalResult() {

        }

        @Override
        public String toString() {
            return "EvalResult {\n" +
                    "\tf=" + value +
                    "\n\tgrad=" + Arrays.toString(gradient) +
                    "\n\tH=" + (hessian == null ? "null" : Arrays.toString(hessian[0])) +
                    "\n}";
        }

        public EvalResult(double value, double[] gradient, double[][] hessian) {
            this.value = value;
            this.gradient = gradient;
            this.hessian = hessian;
        }
    }

    /**
     * Cost-only view of evalCostGrad for applyStep, with no extra rotation applied to M.
     */
    class CostObjective implements ScalarFunction {
        double[][] M;
        int i;

        public CostObjective(double [][] M, int i) {
            this.M = M;
            this.i = i;
        }

        @Override
        public double value(double[] x) {
            return CalibrationBase.this.evalCostGrad(x, M, null).value;
        }
    }

    static class LineSearchResult {
        double alpha;
        double functionValue;

        public LineSearchResult() {

        }
    }

    static class MinimizeResult {
        double[] point;
        double value;

        public MinimizeResult(double[] point, double value) {
            this.point = point;
            this.value = value;
        }
    }

    interface ScalarFunction {
        double value(double[] x);
    }

    /**
     * norm stays positive infinity when minimizeNewton failed or did not converge.
     */
    class NewtonResult {
        double[] solution;
        double norm;

        public NewtonResult() {

        }
    }

    /**
     * Per-shot working data. spinRate is NaN until fixMagData or magShotDirNN provides one, and
     * processShot fires an event only once it is set.
     */
    class ShotData extends MagSampleBase {
        double staticValue;
        double direction = Double.NaN;
        double spinRate = Double.NaN;
        double computedDirection = Double.NaN;
        String identifier;

        public ShotData(String identifier, int n) {
            super(n);
            this.identifier = identifier;
        }

        /**
         * Of the two angles solving the equation built from magAz, magEle, direction and
         * staticValue, picks the one nearer config.tiltAngle. Ties go to theta2. The result is
         * also kept in computedDirection.
         */
        double computeTiltAngle(SolverConfig config) {
            double infamousD = Math.cos(config.magEle) * Math.cos(config.magAz - this.direction);
            double infamousA = Math.sin(config.magEle);
            double infamousG = -this.staticValue;

            // solveAngleA's first argument weights sin θ, so the equation solved here is D·cos θ +
            // A·sin θ + G = 0, with D, A and G the three values above.
            double theta1 = CalibrationBase.this.solveAngleA(infamousA, infamousD, infamousG);
            double theta2 = CalibrationBase.this.solveAngleB(infamousA, infamousD, infamousG);

            if (Math.abs(theta1 - config.tiltAngle) < Math.abs(theta2 - config.tiltAngle)) {
                this.computedDirection = theta1;
            }
            else {
                this.computedDirection = theta2;
            }
            return computedDirection;
        }

        @Override
        public String toString() {
            return "Shot{" +
                    "direction=" + direction +
                    ", staticValue=" + staticValue +
                    '}';
        }
    }

    /**
     * The constructor sizes the sample arrays at n; computeShotSpinRates later replaces them with
     * shorter copies and fills the derived fields.
     */
    abstract static class MagSampleBase {
        double[] magnitudes;
        double[] cumNormDeviation;
        double[] solution;
        int sampleCount;
        int idxStart;
        int idxEnd;
        double median;
        double magDelay;
        int maxSamples = 80;

        double[] magX;
        double[] magY;
        double[] magZ;
        double[] times;

        public MagSampleBase(int n) {
            this.magX = new double[n];
            this.magY = new double[n];
            this.magZ = new double[n];
            this.times = new double[n];
        }
    }

    /**
     * Shots recorded for one ball in one session. totalSamples adds each shot's sample count at
     * the time it is added, and only ShotData entries contribute ids for contains.
     */
    static class SessionShots {
        List shots = new ArrayList<>();
        int totalSamples = 0;
        List shotIds = new ArrayList<>();

        void add(MagSampleBase shot) {
            this.totalSamples += shot.magX.length;
            shots.add(shot);

            if(shot instanceof ShotData) {
                shotIds.add(((ShotData)shot).identifier);
            }
        }

        /**
         * Linear search over the recorded ids; onPersistenceStoreEvent uses it to skip a shot that
         * was already processed.
         */
        boolean contains(String shotIdentifier) {
            return shotIds.contains(shotIdentifier);
        }
    }

    /**
     * Two candidate rates per axis for the step from sample − 1 to sample, with x holding the
     * sample times. candidates lists them A then B for each axis in turn, the order
     * estimateSpinRatesFull pairs by index.
     */
    class CostTerms {
        final double angleA1;
        final double angleB1;
        final double angleA2;
        final double angleB2;
        final double angleA3;
        final double angleB3;
        double[] candidates;

        public CostTerms(int sample, double[] x, CoefficientSet coefficientSet) {
            angleA1 = computeAngleA(x[sample], x[sample - 1], coefficientSet.coeffD, coefficientSet.coeffA, coefficientSet.residualX);
            angleB1 = computeAngleB(x[sample], x[sample - 1], coefficientSet.coeffD, coefficientSet.coeffA, coefficientSet.residualX);
            angleA2 = computeAngleA(x[sample], x[sample - 1], coefficientSet.coeffE, coefficientSet.coeffB, coefficientSet.residualY);
            angleB2 = computeAngleB(x[sample], x[sample - 1], coefficientSet.coeffE, coefficientSet.coeffB, coefficientSet.residualY);
            angleA3 = computeAngleA(x[sample], x[sample - 1], coefficientSet.coeffF, coefficientSet.coeffC, coefficientSet.residualZ);
            angleB3 = computeAngleB(x[sample], x[sample - 1], coefficientSet.coeffF, coefficientSet.coeffC, coefficientSet.residualZ);

            candidates = new double[]{angleA1, angleB1, angleA2, angleB2, angleA3, angleB3};
        }
    }

    /**
     * Terms of rotating sample k−1 about the axis x, taken as a unit vector, into sample k.
     * Rotating v by θ gives v⊥·cos θ + (x × v)·sin θ + x(x·v). coeffA/B/C are the components of v⊥
     * = v − x(x·v), coeffD/E/F those of x × v, and residualX/Y/Z the axial part minus sample k.
     * Each axis thus satisfies coeff·cos θ + cross·sin θ + residual = 0, which computeAngleA and
     * computeAngleB solve.
     */
    class CoefficientSet {
        final double coeffA;
        final double coeffD;
        final double residualX;
        final double coeffB;
        final double coeffE;
        final double residualY;
        final double coeffC;
        final double coeffF;
        final double residualZ;

        public CoefficientSet(int sample, double[] x, double[][] vectors) {
            coeffA = (1.0 - Math.pow(x[0], 2)) * vectors[sample - 1][0] - x[0] * x[1] * vectors[sample - 1][1] - x[0] * x[2] * vectors[sample - 1][2];
            coeffD = x[1] * vectors[sample - 1][2] - x[2] * vectors[sample - 1][1];
            residualX = (Math.pow(x[0], 2) * vectors[sample - 1][0] + x[0] * x[1] * vectors[sample - 1][1] + x[0] * x[2] * vectors[sample - 1][2])
                    - vectors[sample][0];

            coeffB = (1.0 - Math.pow(x[1], 2)) * vectors[sample - 1][1] - x[1] * x[0] * vectors[sample - 1][0] - x[1] * x[2] * vectors[sample - 1][2];
            coeffE = x[2] * vectors[sample - 1][0] - x[0] * vectors[sample - 1][2];
            residualY = Math.pow(x[1], 2) * vectors[sample - 1][1] + x[1] * x[0] * vectors[sample - 1][0] + x[1] * x[2] * vectors[sample - 1][2]
                    - vectors[sample][1];

            coeffC = (1.0 - Math.pow(x[2], 2)) * vectors[sample - 1][2] - x[2] * x[0] * vectors[sample - 1][0] - x[2] * x[1] * vectors[sample - 1][1];
            coeffF = x[0] * vectors[sample - 1][1] - x[1] * vectors[sample - 1][0];
            residualZ = Math.pow(x[2], 2) * vectors[sample - 1][2] + x[2] * x[0] * vectors[sample - 1][0] + x[2] * x[1] * vectors[sample - 1][1]
                    - vectors[sample][2];
        }
    }

    /**
     * Wraps evalAccMse for the simplex search, which varies only x[0], the scale applied to B.
     */
    class AccMseObjective implements ScalarFunction {
        double[] acc;
        double[] B;
        double[][] M;

        public AccMseObjective(double [] acc, double[] B, double[][] M) {
            this.acc = acc;
            this.B = B;
            this.M = M;
        }

        @Override
        public double value(double[] x) {
            return CalibrationBase.this.evalAccMse(x, acc, B, M);
        }
    }

    /**
     * step reports counter/total after each processed shot; with total 0 the double division gives
     * infinity.
     */
    class Progress {
        int counter = 0;
        int total;
        ProgressListener listener;

        public Progress(int total, ProgressListener listener) {
            this.total = total;
            this.listener = listener;
        }

        public void reportSolution(double[] solution) {
            ProgressListener listener = this.listener;
            if(listener != null) {
                listener.onProgress(1.0, null, solution);
            }
        }

        public void reportMessage(int progress, String message) {
            ProgressListener listener = this.listener;
            if(listener != null) {
                listener.onProgress(progress, message, null);
            }
        }

        public void step(){
            int current = ++counter;
            ProgressListener listener = this.listener;
            if(listener != null) {
                listener.onProgress((double)current/total, null, null);
            }
        }
    }

    public interface ProgressListener {
        void onProgress(double progress, String message, double[] solution);
    }

    /**
     * Result of magShotDirNN. The version here fills spinAxis, staticValues and, with the signum
     * switch on, spinRates; processShot also reads solution.
     */
    class ShotOutput {
        double[] axisX;
        double[] axisY;
        double[] axisZ;
        double[] coefficients;
        double[][] solution;
        double[] staticValues;
        double[] initialGuess;
        double[] spinRates;
        double fitError;
        double minValue;
        double[] spinAxis;
        double[] cosTerms;
        double[] sinTerms;
        double[] shotTimes;
        double[][] transforms;
        double[][] inverseTransforms;
        double[][] jacobianBlocks;
        double[][] basisCandidates;
        double[] residuals;
        double[] jacobian;
        double[] stepSize;
        double[][] rotationCandidates;
        double[][] hessianBlocks;
        double[] weights;
        double[] limits;
        double[] stability;
        double[] gradient;
        double[] angleRange;
        double[] angleOffsets;
        double[] mse;
        double[] phaseShifts;
        double[][] summary;
        double[] magField;
        double[] staticField;
        double[] dTilt;
        double[] dAz;
        double[] angleFitValues;
        double[] fittedStaticValues;
        double[][] branch1Angles;
        double[][] branch2Angles;
        double[] branch1Flat;
        double[] branch2Flat;
        double[][] dcm1;
        double[][] dcm2;
        double[][] dcmBc1;
        double[][] dcmBc2;
        double[] sac1;
        double[] sac2;
        double spinAngle1;
        double spinAngle2;
        double[] rotatedAcceleration;
        double[] dcm1Acceleration;
        double[] dcm2Acceleration;
        double[] dcmBc1Acceleration;
        double[] dcmBc2Acceleration;
    }

    /**
     * Filled by evaluateGradientDirection with the frame matrix, the data expressed in it, and the
     * axis, which is the frame's second row.
     */
    static class EvalBase {
        double[][] newBasis;
        double[][] basisChangeMatrix;
        double[] spinAxis;

        public EvalBase() {

        }
    }

    /**
     * Adds the (elevation, azimuth) pair that findBasis chooses; computeAttitudeFromBasis reads it
     * to fill the inherited fields.
     */
    static class BasisResult extends EvalBase {
        double[] angles;

        public BasisResult() {

        }
    }

    /**
     * Output of normalizeMagField: the scaled samples, their magnitudes relative to the mean, and
     * the mean absolute deviation that decided whether samples were scaled individually.
     */
    class NormalizedField {

        public NormalizedField(double[][] normalizedMagField, double[] magFieldNorm, double stddev) {
            this.field = normalizedMagField;
            this.magnitudes = magFieldNorm;
            this.deviation = stddev;
        }

        double[][] field;
        double[] magnitudes;
        double deviation;
    }
}
