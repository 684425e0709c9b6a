/*
 * Fits a magnetometer calibration per ball from readings captured during shots and pushes it into
 * the ball's shot recognizer. A discovery event creates empty per-ball buffers. Each other session
 * event appends its in-flight magnetometer triples, trims them to 300 per axis and refits. The
 * session-ended event disconnects balls and clears every per-ball map. A fit drops outlying
 * samples, checks their spread, then runs two Gauss-Newton passes on a 3×3 matrix and bias so
 * calibrated readings have length 1, and stores the result as a 12-entry list under MAGNETOMETER.
 */
package com.miletor.shared.modules;

import com.miletor.shared.equipment.BallManager;
import com.miletor.shared.equipment.model.Ball;
import com.miletor.shared.equipment.model.Equipment;
import com.miletor.shared.modules.CalibrationBase.SolverConfig;
import com.miletor.shared.services.Event;
import com.miletor.shared.services.EventListener;
import com.miletor.shared.util.Log;
import recognition.SensorTracker;
import recognition.SensorTracker.ShotCalibrator;
import recognition.SensorTracker.SensorType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

public abstract class MagCalibrationModule extends EventListenerModule {
    /**
     * Shared by every instance: when false, solveBias returns the fitted bias unconverted and
     * applyCalibration only logs instead of pushing values to the recognizer;
     * applyCalibrationForBall ignores it.
     */
    public static boolean updateCalibrationInRealTime = true;
    private static String logTag = "s3";
    /**
     * Ball id to a map from SensorType to a 12-entry list, a row-major 3×3 matrix followed by a
     * three-entry bias; calibrateBall writes the MAGNETOMETER entry and reads the ACCELERATION
     * entry for sign alignment.
     */
    protected Map calibrationsByBall = new HashMap();
    protected Map sensorDataByBall = new HashMap();
    /**
     * Ball id to an array of three lists holding x, y and z readings, created on discovery and
     * capped at 300 entries per list by appendMagnetometerData.
     */
    protected Map magSamplesByBall = new HashMap();
    protected Map accSamplesByBall = new HashMap();
    protected Map shotTimesByBall = new HashMap();
    protected BallManager ballManager;
    /**
     * Category to the actions this listener handles, filled once in the static block and read by
     * getActions and getEventTypes.
     */
    private static final Map actionsByCategory;

    // x holds the entries of the upper calibration matrix (x[0..5]) followed by the bias (x[6..8]).
    protected static void computeCostGradient(double[] x, double[][] magData, double skala, CalibrationData data) {
        // Evaluates calibrated readings p = M·m + bias for every sample column and their lengths.
        // r holds skala minus each length, j the partial derivatives of each length with respect
        // to the nine parameters (p_row·m_col/|p| for matrix entries, p_row/|p| for bias entries),
        // and r2 the mean of r squared. Example: a sample mapped to (0.6, 0.8, 0) with skala 1 has
        // length 1 and residual 0.
        int dataLength = magData[0].length;
        // Only six matrix entries are free: row two keeps just its middle element and row three
        // its last two, which is why the Jacobian has nine columns.
        double[][] mat = {new double[]{x[0], x[1], x[2]}, new double[]{0.0d, x[3], 0.0d}, new double[]{0.0d, x[4], x[5]}};
        double[] bias = {x[6], x[7], x[8]};
        double[][] pinnedMagData = MathUtil.product(mat, magData);
        for (int i = 0; i < pinnedMagData[0].length; i++) {
            MathUtil.setColumn(pinnedMagData, MathUtil.add(MathUtil.column(pinnedMagData, i), bias), i);
        }
        double[] x2pY = new double[pinnedMagData[0].length];
        for (int i2 = 0; i2 < pinnedMagData[0].length; i2++) {
            x2pY[i2] = MathUtil.columnStream(pinnedMagData, i2).reduce(0.0d, (acc, v) -> acc + Math.pow(v, 2.0d));
        }
        double[] temp1 = Arrays.stream(x2pY).map(v -> 1.0d / Math.sqrt(v)).toArray();
        data.r = Arrays.stream(x2pY).map(v -> skala - Math.sqrt(v)).toArray();
        // Rows of the inner array follow parameter order x[0..8]; the transpose gives one row per
        // sample, so j is n×9 for the least-squares solve.
        double[][] jacobian = MathUtil.transpose(new double[][]{MathUtil.multiplyElementwise(MathUtil.multiplyElementwise(temp1, magData[0]), pinnedMagData[0]), MathUtil.multiplyElementwise(MathUtil.multiplyElementwise(temp1, magData[1]), pinnedMagData[0]), MathUtil.multiplyElementwise(MathUtil.multiplyElementwise(temp1, magData[2]), pinnedMagData[0]), MathUtil.multiplyElementwise(MathUtil.multiplyElementwise(temp1, magData[1]), pinnedMagData[1]), MathUtil.multiplyElementwise(MathUtil.multiplyElementwise(temp1, magData[1]), pinnedMagData[2]), MathUtil.multiplyElementwise(MathUtil.multiplyElementwise(temp1, magData[2]), pinnedMagData[2]), MathUtil.multiplyElementwise(temp1, pinnedMagData[0]), MathUtil.multiplyElementwise(temp1, pinnedMagData[1]), MathUtil.multiplyElementwise(temp1, pinnedMagData[2])});
        data.j = jacobian;
        data.r2 = MathUtil.dot(data.r, data.r) / ((double) dataLength);
    }

    protected void calibrateFromSamples(String ballId, List<Double>[] magData, List[] accData) {
        // Turns the three per-axis lists into a 3×n array, row i holding axis i.
        calibrateBall(ballId, new double[][]{magData[0].stream().mapToDouble(Double::doubleValue).toArray(), magData[1].stream().mapToDouble(Double::doubleValue).toArray(), magData[2].stream().mapToDouble(Double::doubleValue).toArray()}, (double[][]) null);
    }

    protected void calibrateBall(String ballId, double[][] magData, double[][] accData) {
        // ranges[0] and ranges[1] are per-axis lower and upper bounds; samples with any axis
        // outside them are dropped before the spread is measured.
        double[][] ranges = computeFeasibleBounds(magData);
        double[][] feasibleSamples = filterSamplesInRange(magData, ranges[0], ranges[1]);
        double[] magStd = computeStdDev(feasibleSamples);
        Log.debug(logTag, "magStd = " + Arrays.toString(magStd));
        double[] mins = ranges[0];
        // Gives up without touching stored calibrations when the bound box is nearly a point, when
        // one axis spreads more than three times another (stds 10, 20, 35: 35 > 30), or when fewer
        // than four samples survive.
        if (MathUtil.euclideanNorm(new double[]{ranges[1][0] - mins[0], ranges[1][1] - mins[1], ranges[1][2] - mins[2]}) < 0.001d || Arrays.stream(magStd).max().getAsDouble() > 3.0d * Arrays.stream(magStd).min().getAsDouble() || feasibleSamples[0].length < 4) {
            Log.debug(logTag, "Unable to calibrate session due to unexpected\n");
            Log.debug(logTag, "feasibleMin = " + Arrays.toString(ranges[0]));
            Log.debug(logTag, "feasibleMax = " + Arrays.toString(ranges[1]));
            Log.debug(logTag, "magStd = " + Arrays.toString(magStd));
            Log.debug(logTag, "mag samples = " + feasibleSamples[0].length);
            return;
        }
        CalibrationResult magCalibration = fitMagCalibration(feasibleSamples, (SolverConfig) null);
        if (magCalibration != null) {
            // Expands the nine fitted values into a row-major matrix plus bias, writing zeros
            // where the fit holds entries fixed: [p0 p1 p2 | 0 p3 0 | 0 p4 p5 | p6 p7 p8].
            double[] calibrationData = {magCalibration.params[0], magCalibration.params[1], magCalibration.params[2], 0.0d, magCalibration.params[3], 0.0d, 0.0d, magCalibration.params[4], magCalibration.params[5], magCalibration.params[6], magCalibration.params[7], magCalibration.params[8]};
            // Replaces the bias fitted after the matrix with solveBias's result; null there means
            // the LU solve threw, and nothing is stored.
            double[] newBias = solveBias(calibrationData);
            if (newBias == null) {
                Log.debug(logTag, "Failed to convert MAG calibration bias");
                return;
            }
            calibrationData[9] = newBias[0];
            calibrationData[10] = newBias[1];
            calibrationData[11] = newBias[2];
            Log.debug(logTag, "Found MAG calibration " + Arrays.toString(calibrationData));
            Map ballsCalibrations = (Map) this.calibrationsByBall.get(ballId);
            if (ballsCalibrations == null) {
                ballsCalibrations = new HashMap();
                this.calibrationsByBall.put(ballId, ballsCalibrations);
            }
            List magnetometerCalibration = DoubleStream.of(calibrationData).boxed().collect(Collectors.toList());
            // The sign flip edits the list in place, so it must run before the list is stored and
            // applied.
            alignSignums(magnetometerCalibration, (List) ballsCalibrations.get(SensorType.ACCELERATION));
            ballsCalibrations.put(SensorType.MAGNETOMETER, magnetometerCalibration);
            // Pushes every stored sensor calibration of this ball, not only the magnetometer one.
            applyCalibration(ballId, updateCalibrationInRealTime);
            return;
        }
        Log.debug(logTag, "Did not find MAG calibration");
    }

    protected void applyCalibration(String ballId, boolean updateBall) {
        if (updateBall) {
            ShotCalibrator recognizer;
            Log.debug(logTag, "Updating calibration for ball " + ballId);
            Equipment equipment = this.ballManager.findEquipment(ballId);
            if (equipment == null) {
                Log.warn(logTag, "Couldn't find ball " + ballId);
                return;
            }
            // The equipment found for ballId is cast to Ball, so it must be a Ball.
            SensorTracker sensorTracker = ((Ball) equipment).getShotRecognizer();
            if (sensorTracker == null) {
                Log.warn(logTag, "Couldn't find recognizer for ball " + ballId);
                return;
            }
            if (sensorTracker instanceof ShotCalibrator) {
                recognizer = (ShotCalibrator) sensorTracker;
            } else {
                Log.warn(logTag, "Recognizer is not calibratable for ball " + ballId);
                return;
            }
            Map calibration = (Map) this.calibrationsByBall.get(ballId);
            // A ball with no stored calibrations gets nothing pushed; each stored sensor type is
            // sent with its own list.
            if (calibration != null) {
                for (SensorType sensorType : (Set<SensorType>) calibration.keySet()) {
                    List sensorCalibration = (List) calibration.get(sensorType);
                    Log.debug(logTag, "Updating " + sensorType + " for ball " + ballId + " to " + Arrays.toString(sensorCalibration.toArray()));
                    recognizer.calibrate(sensorType, sensorCalibration);
                }
            }
            return;
        }
        Log.debug(logTag, "Not updating calibration for ball " + ballId + " because " + "updateCalibrationInRealTime" + " is set to " + updateCalibrationInRealTime);
    }

    protected CalibrationResult fitMagCalibration(double[][] magData, SolverConfig solver) {
        double[] calibrationData;
        if (magData[0].length < 4) {
            Log.debug(logTag, "Calibration failed due to magData length: " + magData[0].length);
            return null;
        }
        // Initial guess: a diagonal matrix scaling each axis so its central 95% spans 2, and a
        // bias moving the mean of the scaled samples to zero. Example: percentiles -40 and 60 give
        // scale 0.02; a raw mean of 10 then gives bias -0.2.
        double[] skala = computeScale(magData);
        calibrationData = new double[9];
        double[] bias = Arrays.stream(MathUtil.product(MathUtil.diagonalMatrix(skala), magData)).mapToDouble(row -> Arrays.stream(row).sum() * -1.0d / magData[0].length).toArray();
        calibrationData[0] = skala[0];
        calibrationData[1] = 0.0d;
        calibrationData[2] = 0.0d;
        calibrationData[3] = skala[1];
        calibrationData[4] = 0.0d;
        calibrationData[5] = skala[2];
        calibrationData[6] = bias[0];
        calibrationData[7] = bias[1];
        calibrationData[8] = bias[2];
        Log.debug(logTag, "initial guess: " + Arrays.toString(calibrationData));
        // First pass fits toward calibrated lengths of 1 over all samples.
        CalibrationResult res = gaussNewton(calibrationData, magData, solver, 1.0d);
        Log.debug(logTag, "First gauss newton: " + res.mse + ", " + Arrays.toString(res.params));
        // Rejected when no step was kept (parameters equal the guess), when the first matrix row
        // collapsed to near zero, or when the mean squared residual is below 1e-6 or above 0.1.
        if (Arrays.equals(calibrationData, res.params) || res.norm < 1.0E-6d || res.mse < 1.0E-6d || res.mse > 0.1d) {
            Log.warn(logTag, "Calibration round 1 failed due to failed MAG calibration: norm: " + res.norm + ", mse: " + res.mse);
            return null;
        }
        double[][] A = {new double[]{res.params[0], res.params[1], res.params[2]}, new double[]{0.0d, res.params[3], 0.0d}, new double[]{0.0d, res.params[4], res.params[5]}};
        double[] b2 = {res.params[6], res.params[7], res.params[8]};
        // Applies the first-pass fit to every sample to judge how far each lies from the unit
        // sphere.
        double[][] pinnedMagData = MathUtil.product(A, magData);
        for (int i = 0; i < pinnedMagData.length; i++) {
            int row = i;
            pinnedMagData[i] = Arrays.stream(pinnedMagData[i]).map(v -> v + b2[row]).toArray();
        }
        double[][] tempPinnedMagData = new double[pinnedMagData.length][pinnedMagData[0].length];
        int count = 0;
        // Keep only samples whose calibrated magnitude is close to the unit sphere.
        for (int i2 = 0; i2 < pinnedMagData[0].length; i2++) {
            double[] p = MathUtil.column(pinnedMagData, i2);
            // Example: a calibrated length of 1.2 is kept (0.2 ≤ 0.25), a length of 1.3 is
            // dropped.
            if (Math.abs(1.0d - Math.sqrt(Arrays.stream(MathUtil.multiplyElementwise(p, p)).sum())) <= 0.25d) {
                // Copies the raw reading, not the calibrated one, packing kept columns to the
                // front; count is their number.
                MathUtil.setColumn(tempPinnedMagData, MathUtil.column(magData, i2), count);
                count++;
            }
        }
        Log.debug(logTag, "Had " + pinnedMagData[0].length + " now " + count);
        if (count < 4) {
            return null;
        }
        // Trims the unused trailing columns, leaving a 3×count array of raw readings.
        double[][] cropMagdata = MathUtil.subMatrix(tempPinnedMagData, 0, 2, 0, count - 1);
        double[] magStd = computeStdDev(cropMagdata);
        // Any axis whose raw std among the kept samples exceeds 750 fails the fit.
        if (Arrays.stream(magStd).filter(std -> std > 750.0d).count() > 0) {
            Log.error(logTag, "Mag std > 750: " + Arrays.toString(magStd));
            return null;
        }
        // Second pass restarts from the first-pass parameters on the kept samples; its result is
        // returned without the first pass's acceptance checks.
        return gaussNewton(res.params, cropMagdata, solver, 1.0d);
    }

    /**
     * Only acts when acceleration entries 0 and 4 share a sign and magnetometer entry 0 has a
     * different sign. In that case it negates entries 0..5, the first two matrix rows. Row three
     * and the bias stay as they are.
     */
    protected void alignSignums(List magnetometerCalibration, List accelerationCalibration) {
        if (accelerationCalibration == null) {
            Log.debug(logTag, "Can't check signum, no acc calibration");
            return;
        }
        double accSig1 = Math.signum(((Number) accelerationCalibration.get(0)).doubleValue());
        double accSig2 = Math.signum(((Number) accelerationCalibration.get(4)).doubleValue());
        if (accSig1 != accSig2) {
            Log.error(logTag, "Acc calibration signums does not match " + accSig1 + " != " + accSig2);
            return;
        }
        double sig = Math.signum(((Number) magnetometerCalibration.get(0)).doubleValue());
        if (accSig1 == sig) {
            Log.debug(logTag, "Acc and mag signums are the same");
            return;
        }
        for (int i = 0; i < 6; i++) {
            magnetometerCalibration.set(i, Double.valueOf(((Number) magnetometerCalibration.get(i)).doubleValue() * -1.0d));
        }
    }

    protected double[] solveBias(double[] calibration) {
        if (!updateCalibrationInRealTime) {
            // With real-time updates off, the fitted bias is returned as it is.
            return Arrays.copyOfRange(calibration, 9, 12);
        }
        try {
            double[][] x0 = MathUtil.product(MathUtil.solveByLU(new double[][]{Arrays.copyOfRange(calibration, 0, 3), Arrays.copyOfRange(calibration, 3, 6), Arrays.copyOfRange(calibration, 6, 9)}, MathUtil.identity(3)), new double[][]{Arrays.copyOfRange(calibration, 9, 10), Arrays.copyOfRange(calibration, 10, 11), Arrays.copyOfRange(calibration, 11, 12)});
            return new double[]{x0[0][0], x0[1][0], x0[2][0]};
        } catch (Exception e) {
            // Any exception from the solve yields null, which calibrateBall treats as failure.
            Log.error(logTag, "Failed to do LU decomposition " + e.getMessage());
            return null;
        }
    }

    protected double[][] filterSamplesInRange(double[][] magSamples, double[] feasibleMin, double[] feasibleMax) {
        ArrayList<Double>[] filteredMagSamples = new ArrayList[]{new ArrayList(), new ArrayList(), new ArrayList()};
        for (int i = 0; i < magSamples[0].length; i++) {
            // Bounds are inclusive and a sample is kept only if all three axes fall inside, so the
            // three output rows stay the same length.
            if (magSamples[0][i] <= feasibleMax[0] && magSamples[0][i] >= feasibleMin[0] && magSamples[1][i] <= feasibleMax[1] && magSamples[1][i] >= feasibleMin[1] && magSamples[2][i] <= feasibleMax[2] && magSamples[2][i] >= feasibleMin[2]) {
                filteredMagSamples[0].add(Double.valueOf(magSamples[0][i]));
                filteredMagSamples[1].add(Double.valueOf(magSamples[1][i]));
                filteredMagSamples[2].add(Double.valueOf(magSamples[2][i]));
            }
        }
        return new double[][]{StreamUtils.toStream(filteredMagSamples[0]).mapToDouble(Double::doubleValue).toArray(), StreamUtils.toStream(filteredMagSamples[1]).mapToDouble(Double::doubleValue).toArray(), StreamUtils.toStream(filteredMagSamples[2]).mapToDouble(Double::doubleValue).toArray()};
    }

    protected CalibrationResult gaussNewton(double[] x0, double[][] data, SolverConfig config, double skala) {
        if (config == null) {
            // Without a config, a default built from two NaN values with maxIterations 25 is used.
            config = new SolverConfig(Double.NaN, Double.NaN);
            config.maxIterations = 25;
        }
        x0.clone();
        CalibrationData cd = new CalibrationData();
        double[] x = x0;
        // This first evaluation gives the starting mse, so the first loop pass sees the same cost
        // and never exits on increase.
        computeCostGradient(x0, data, skala, cd);
        double mse = cd.r2;
        int it = 0;
        try {
            double[] prevX = x;
            while (it < config.maxIterations) {
                computeCostGradient(x, data, skala, cd);
                // dx solves J·dx ≈ r in the least-squares sense, the Gauss-Newton step moving each
                // calibrated length toward skala.
                double[] dx = MathUtil.solveLeastSquares(cd.j, cd.r);
                double dxn = Math.sqrt(MathUtil.dot(dx, dx));
                double newMse = cd.r2;
                if (mse < newMse) {
                    Log.debug(logTag, "it = " + it + ", MSE = " + newMse + ", oldMSE = " + mse + ", |dx| = " + dxn + " --> Emergency exit due to increased MSE");
                    // A step that raised the cost is undone by returning to the previous
                    // parameters.
                    x = prevX;
                    break;
                }
                prevX = x;
                x = MathUtil.add(x, dx);
                Log.debug(logTag, "i: " + it + ", " + newMse + ", " + dxn + ", x: " + Arrays.toString(x));
                if (dxn < 1.0E-9d) {
                    Log.debug(logTag, "Breaking out due to step length " + dxn);
                    break;
                }
                it++;
                // mse takes the cost measured before the step just taken, so the returned mse
                // belongs to an earlier iterate than the returned parameters.
                mse = newMse;
            }
        } catch (Exception e) {
            // A failure inside the loop ends iteration and returns the current parameters with the
            // last accepted mse.
            Log.error(logTag, "singular matrix exception");
            e.printStackTrace();
        }
        return new CalibrationResult(mse, x);
    }

    protected double[][] computeFeasibleBounds(double[][] magData) {
        double[] sorted_values = new double[magData[0].length];
        double[] feasibleMin = new double[3];
        double[] feasibleMax = new double[3];
        double[] mid = new double[3];
        double[] center = new double[3];
        double[] center2 = new double[3];
        for (int i = 0; i < magData.length; i++) {
            // sorted_values is reused as the sort buffer for each axis, so every row must have
            // magData[0].length entries.
            MathUtil.sortedCopy(magData[i], sorted_values);
            feasibleMax[i] = MathUtil.percentile(sorted_values, 0.975d);
            feasibleMin[i] = MathUtil.percentile(sorted_values, 0.025d);
            mid[i] = (feasibleMax[i] + feasibleMin[i]) / 2.0d;
            // Bounds sit two-thirds of the 95% spread either side of its midpoint. Example:
            // percentiles -40 and 60 give mid 10, br ≈ 66.67 and bounds ≈ -56.67 to 76.67.
            double br = ((feasibleMax[i] - feasibleMin[i]) * 2.0d) / 3.0d;
            center[i] = mid[i] - br;
            center2[i] = mid[i] + br;
        }
        // Index 0 holds the lower bounds, index 1 the upper.
        return new double[][]{center, center2};
    }

    @Override
    protected void onDiscoveryEvent(Event event) {
        Object extra = event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT");
        // Only balls without a calibration are set up; putIfAbsent keeps any samples already
        // buffered for a ball.
        if (extra != null && this.calibrationsByBall.get(extra) == null) {
            Log.debug(logTag, "Found " + extra + ", looking for calibrations");
            initBallData(extra.toString());
            Log.debug(logTag, "Initialize data structures for " + extra);
            this.magSamplesByBall.putIfAbsent(extra.toString(), new LinkedList[]{new LinkedList(), new LinkedList(), new LinkedList()});
            this.accSamplesByBall.putIfAbsent(extra.toString(), new LinkedList[]{new LinkedList(), new LinkedList(), new LinkedList()});
            this.shotTimesByBall.putIfAbsent(extra.toString(), new LinkedList());
        }
    }

    @Override
    protected void onEquipmentSessionEvent(Event event) {
        Object extra = event.getValue("com.miletor.shared.equipment.extra.EQUIPMENT");
        switch (event.getAction()) {
            case "com.miletor.shared.equipment.action.EQUIPMENT_DISCONNECTED":
                disconnectEquipment(extra.toString());
                break;
            default:
                // Every other action in this category, such as a shot or a non-shot, feeds the
                // shot's magnetometer data into the buffers.
                appendMagnetometerData(extra.toString(), event);
        }
    }

    @Override
    protected void onSessionEvent(Event event) {
        switch (event.getAction()) {
            case "com.miletor.basketball.action.SESSION_ENDED":
                Log.debug(logTag, "Session ended, clearing ball data");
                // Runs first because it walks the keys of calibrationsByBall, which are cleared
                // next.
                disconnectAllBalls();
                this.calibrationsByBall.clear();
                this.sensorDataByBall.clear();
                this.magSamplesByBall.clear();
                this.accSamplesByBall.clear();
                this.shotTimesByBall.clear();
                break;
        }
    }

    protected double[] computeScale(double[][] magData) {
        double[] sorted_values = new double[magData[0].length];
        double[] skala = new double[3];
        for (int i = 0; i < magData.length; i++) {
            MathUtil.sortedCopy(magData[i], sorted_values);
            // Maps each axis's central 95% spread to a width of 2, matching the unit target of the
            // fit; a zero spread yields infinity.
            skala[i] = 2.0d / (MathUtil.percentile(sorted_values, 0.975d) - MathUtil.percentile(sorted_values, 0.025d));
        }
        return skala;
    }

    protected void appendMagnetometerData(String ballId, Event event) {
        UUID shotUuid;
        Equipment equipment = this.ballManager.findEquipment(ballId);
        Object value = event.getValue("com.miletor.shared.equipment.extra.UUID");
        if (equipment == null) {
            Log.warn(logTag, "Couldn't find ball " + ballId + " for shot " + value);
            return;
        }
        Ball ball = (Ball) equipment;
        // A missing UUID extra or a malformed id throws here, and the method does not catch it.
        shotUuid = UUID.fromString(value.toString());
        Log.debug(logTag, "Requesting acceleration during shot " + value + " action " + event.getAction());
        SensorTracker sensorTracker = ball.getShotRecognizer();
        if (sensorTracker == null) {
            Log.warn(logTag, "Couldn't find recognizer for ball " + ballId);
            return;
        }
        boolean validData = false;
        List[] magSamples = (List[]) this.magSamplesByBall.get(ballId);
        // Buffers exist only after a discovery event for this ball.
        if (magSamples == null) {
            Log.warn(logTag, "Couldn't find data structure for ball " + ballId);
            return;
        }
        sensorTracker.getSensorDataDuringFlight(SensorType.ACCELERATION, shotUuid);
        float[] magData = sensorTracker.getSensorDataDuringFlight(SensorType.MAGNETOMETER, shotUuid);
        sensorTracker.getSensorDataDuringFlight(SensorType.TOTAL_ACCELERATION, shotUuid);
        if (magData != null && magData.length >= 4) {
            Log.debug(logTag, "magData: " + Arrays.toString(magData));
            // Readings are interleaved x, y, z triples; the loop reads whole triples, so the
            // length must be a multiple of three.
            for (int i2 = 0; i2 < magData.length; i2 += 3) {
                magSamples[Axis.X.ordinal()].add(Double.valueOf(magData[i2]));
                magSamples[Axis.Y.ordinal()].add(Double.valueOf(magData[i2 + 1]));
                magSamples[Axis.Z.ordinal()].add(Double.valueOf(magData[i2 + 2]));
            }
            // Keep only the most recent 300 samples per axis.
            int discard = magSamples[Axis.X.ordinal()].size() - 300;
            // Example: 320 entries on X discards the 20 oldest from every axis; the axes grow
            // together, so X's size stands for all three.
            if (discard > 0) {
                for (Axis axis : Axis.values()) {
                    List byAxis = magSamples[axis.ordinal()];
                    byAxis.subList(0, discard).clear();
                }
            }
            validData = true;
        } else {
            StringBuilder append = new StringBuilder().append("failed to read in magData, length: ");
            Object len = magData == null ? "null" : Integer.valueOf(magData.length);
            Log.debug(logTag, append.append(len).toString());
        }
        if (validData) {
            // Every valid shot triggers a full refit over the current window of up to 300 samples
            // per axis.
            calibrateFromSamples(ballId, (List[]) this.magSamplesByBall.get(ballId), (List[]) this.accSamplesByBall.get(ballId));
        }
    }

    protected double[] computeStdDev(double[][] magSamples) {
        // Sample standard deviation per axis with an n − 1 divisor. Example: values 1, 2, 3 have
        // mean 2, squared deviations summing to 2, and std 1.
        double[] means = new double[3];
        means[0] = Arrays.stream(magSamples[0]).sum();
        means[1] = Arrays.stream(magSamples[1]).sum();
        means[2] = Arrays.stream(magSamples[2]).sum();

        for (int i = 0; i < 3; i++) {
            means[i] = means[i] / (double) magSamples[i].length;
        }

        double[] stds = new double[3];
        for (int i = 0; i < magSamples.length; i++) {
            double mean = means[i];
            stds[i] = Math.sqrt(1 / (double) (magSamples[i].length - 1)
                    * Arrays.stream(magSamples[i]).map(x -> Math.pow(x - mean, 2)).sum()
            );
        }
        return stds;
    }

    /**
     * Scratch output of computeCostGradient: r per-sample residuals, r2 their mean square, j the
     * n×9 Jacobian; gaussNewton reuses one instance across iterations.
     */
    static class CalibrationData {
        double[] r;
        double r2;
        double[][] j;
    }

    static class CalibrationResult {
        double mse;
        double[] params;
        double norm;

        public CalibrationResult(double mse, double[] params) {
            this.mse = mse;
            this.params = params;
            // norm is the length of the first matrix row, params[0..2], which fitMagCalibration
            // uses to reject a collapsed fit.
            this.norm = MathUtil.euclideanNorm(Arrays.copyOfRange(params, 0, 3));
        }
    }

    private void disconnectBall(String ballId) {
        disconnectEquipment(ballId);
    }

    /**
     * Disconnects each ball that has an entry in calibrationsByBall.
     */
    protected void disconnectAllBalls() {
        ((Set<String>) this.calibrationsByBall.keySet()).forEach(_ballId -> disconnectBall(_ballId));
    }

    protected void applyCalibrationForBall(String ballId) {
        // Always pushes, ignoring updateCalibrationInRealTime.
        applyCalibration(ballId, true);
    }

    @Override
    public List getActions(String category) {
        // Unregistered categories return null.
        return (List) actionsByCategory.get(category);
    }

    @Override
    public List getEventTypes() {
        // A fresh list of the three registered categories on each call.
        return new ArrayList<>(actionsByCategory.keySet());
    }

    @Override
    public EventListener.Priority getPriority() {
        return EventListener.Priority.BACKGROUND;
    }

    protected abstract void disconnectEquipment(String str);

    abstract void initBallData(String str);

    public void setBallManager(BallManager ballManager) {
        this.ballManager = ballManager;
    }

    /**
     * Index of each axis row in the per-ball sample arrays.
     */
    private enum Axis {
        X,
        Y,
        Z
    }

    static {
        // Discovery, per-shot session outcomes and the basketball session end are the three
        // categories handled; the map is wrapped unmodifiable, so callers cannot change it.
        Map guideMap = new HashMap();
        guideMap.put("com.miletor.shared.equipment.category.DISCOVERY", Arrays.asList(new String[]{"com.miletor.shared.equipment.action.EQUIPMENT_FOUND"}));
        guideMap.put("com.miletor.shared.equipment.category.SESSION", Arrays.asList(new String[]{"com.miletor.shared.equipment.action.SHOT_TAKEN", "com.miletor.shared.equipment.action.NOT_A_SHOT"}));
        guideMap.put("com.miletor.basketball.category.SESSION_EVENT", Arrays.asList(new String[]{"com.miletor.basketball.action.SESSION_ENDED"}));
        actionsByCategory = Collections.unmodifiableMap(guideMap);
    }
}
