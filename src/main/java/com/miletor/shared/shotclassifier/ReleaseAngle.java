/*
 * Estimates a shot's speed and flight angle at release and at the end of flight by solving a
 * two-point boundary value problem with Newton's method. calculateVelocitiesAndAngles builds a
 * drag-free starting guess and sets up constant difference and averaging matrices. Each iteration
 * then evaluates flightModel at every grid point, forms the residual and its Jacobian through
 * calcF and calcJ2, and passes the reduced square system to solve, which updates the state vector
 * in place. ReleaseAngleMathCommons overrides calcF, calcJ2 and solve to supply the matrix
 * arithmetic.
 */
package com.miletor.shared.shotclassifier;

import com.miletor.shared.util.Log;

import java.util.Arrays;

public abstract class ReleaseAngle {
    protected final String TAG = this.getClass().getSimpleName();
    protected static final double G = 9.80665d;
    /**
     * N grid intervals give N + 1 = 32 points of noDim = 4 values each (speed, angle, x, y), so
     * 128 unknowns in all.
     */
    protected final static int N = 31;
    protected final static int noDim = 4;
    /**
     * Newton stops after maxIter passes or as soon as the step norm returned by solve drops below
     * tolerance.
     */
    protected static final int maxIter = 6;
    protected final static double tolerance = 1E-6;

    /**
     * Splits a row-major array into rows of cols values; a row whose span runs past the end of
     * values stays all zero. For rows 2, cols 3 and five values, row 0 is values[0..2] and row 1
     * is zeros.
     */
    private double[][] convertOneDimensionalToTwoDimensional(int rows, int cols, double[] values) {
        int len = values.length;
        double[][] result = new double[rows][];
        int position = 0;

        for (int cpt = 0; cpt < rows; cpt++) {
            double[] subArray = new double[cols];
            int newPosition = position + cols;
            if (len >= newPosition) {
                System.arraycopy(values, position, subArray, 0, cols);
            }
            result[cpt] = subArray;
            position = newPosition;
        }

        return result;
    }

    /**
     * Returns n evenly spaced values from a to b inclusive; n must be at least 2, because n = 1
     * makes the first value 0/0. For a = 0, b = 3.1, n = 32 the step is 0.1.
     */
    protected static double[] linspace(double a, double b, int n) {
        double[] y = new double[n];
        for (int ii = 0; ii < n; ii++) {
                y[ii] = ii * (b - a) / (n -1) + a;
        }
        return y;
    }

    /**
     * Computes 1 / (10v/sv + 2): 0.5 at v = 0 and 1/12 at v = sv, falling towards zero as v grows.
     */
    double cl(double v, double sv) {
      return 1 / ( v * 10 / (sv ) + 2 );
    }

    /**
     * Derivative of cl with respect to v, -(10/sv)(10v/sv + 2)^-2, used in row 1 of the
     * flightModel Jacobian.
     */
    double dC_Ldv(double v, double sv) {
        return Math.pow(v * 10 / (sv ) + 2, -2) * -10 / (sv );
    }

    // No-op in the base class.
    void calcF(SparseMatrix mtxJac2, double[] f1, int xLength, int yLength, SparseMatrix mtxF, double[] modelConstant, double[] f) {
    }

    // No-op in the base class.
    void calcJ2(int d, double[] tmp, int rows, int tmpCols, SparseMatrix s_B, double[] J2) {
    }

    // Sparse matrix in coordinate form: data[k] sits at (rowIndices[k], colIndices[k]).
    public class SparseMatrix {
        double[] data;
        int[] rowIndices;
        int[] colIndices;
        /**
         * rows and cols give the full matrix size, which the coordinate arrays alone cannot show
         * when trailing rows or columns are empty.
         */
        int rows;
        int cols;

        public SparseMatrix(double[] data, int[] rowIndices, int[] colIndices, int rows, int cols) {
            this.data = data;
            this.rowIndices = rowIndices;
            this.colIndices = colIndices;
            this.rows = rows;
            this.cols = cols;
        }
    }

    enum ModelType {
        NO_RESISTANCE,
        RESISTANCE,
        RESISTANCE_MAGNUS
    }

    // The base class has no solver.
    double solve(double[] data, double[] f,int[] rowIndices, int[] colIndices, int rows, int cols, double[] outputVec) {
        return Double.NaN;
    }

    /**
     * Evaluates the four right-hand sides at one point from z[0] (speed) and z[1] (angle) and
     * their 4x4 Jacobian over (speed, angle, x, y); columns 2 and 3 are zero because nothing
     * depends on position. Returns {f, jacobian}.
     */
    Object[] flightModel(double[] z, ModelType modelType) {
        Object[] result = new Object[2];
        // S is the area of a circle of radius 0.1175; R is non-zero only for RESISTANCE and
        // RESISTANCE_MAGNUS, B only for RESISTANCE_MAGNUS, so NO_RESISTANCE leaves gravity alone.
        double S = Math.PI * Math.pow(0.1175, 2);
        final double m = 1.2; //kg
        double R = ((modelType == ModelType.RESISTANCE) || (modelType == ModelType.RESISTANCE_MAGNUS)) ? (S * 0.5d / m * 1.290d) : 0;
        double B = (modelType == ModelType.RESISTANCE_MAGNUS) ? (S * 1.290d / m) : 0;

        double[] f = new double[4];
        double[][] j = new double[4][];
        f[0] = -1 * R * Math.pow(z[0], 2) + G * (-1 * Math.sin(z[1]));
        // Divides by z[0], so a zero speed at any grid point yields an infinite or NaN residual.
        f[1] = -1 * G * Math.cos(z[1]) / z[0] + cl(z[0], 0.88125) * B * z[0];
        f[2] = z[0] * Math.cos(z[1]);
        f[3] = z[0] * Math.sin(z[1]);

        j[0] = new double[] {-2 * R * z[0], -1 * G * Math.cos(z[1]), 0, 0};
        // d f[1]/dv applies the product rule to cl(v)·B·v, and d f[1]/dθ is G·sin θ / v.
        j[1] = new double[] {G * Math.cos(z[1]) / ( Math.pow( z[0], 2 ) ) + cl(z[0], 0.88125) * B + B * dC_Ldv(z[0], 0.88125) * z[0], G * Math.sin(z[1])/ z[0], 0, 0};
        j[2] = new double[] {Math.cos(z[1]), -1 * z[0] * Math.sin(z[1]), 0, 0};
        j[3] = new double[] {Math.sin(z[1]), z[0] * Math.cos(z[1]), 0,  0};
        result[0] = f;
        result[1] = j;

        return result;
    }

    /**
     * Builds a drag-free guess on n points from t = 0 to xf: constant horizontal velocity
     * cos(theta)·v0 and vertical velocity sin(theta)·v0 − G·t, from which speed, angle and
     * positions follow. Returns four arrays (speed, angle, x, y), each of length n.
     */
    double[][] initialGuess(double v0, double theta, double x0, double z0, double xf, int n) {
        double[] t = linspace(0, xf, n);
        double[] z1 = new double[t.length];
        double[] z0Array = new double[t.length];
        Arrays.fill(z0Array, Math.cos(theta) * v0);
        double[] z3 = new double[t.length];
        double[] z4 = new double[t.length];
        double[] z5 = new double[t.length];
        double[] z6 = new double[t.length];
        for (int ii = 0; ii < t.length; ii++) {
            z1[ii] = Math.sin(theta) * v0 - t[ii] * G;
            z3[ii] = Math.sqrt(Math.pow(z0Array[ii], 2) + Math.pow(z1[ii], 2));
            z4[ii] = Math.atan2(z1[ii], z0Array[ii]);
            z5[ii] = z0Array[ii] * t[ii] + x0;
            z6[ii] = z1[ii] * t[ii] + z0;
        }

        return new double[][] {z3, z4, z5, z6};
    }

    /**
     * Returns {release speed, release angle in degrees, final speed, final angle in degrees} for a
     * path over 0..xf that starts at x 0, height zRelease and ends at xTarget, height 3.05.
     * velocity seeds the guess, whose angle is π/3.
     */
    public double[] calculateVelocitiesAndAngles(double xf, double xTarget, double zRelease, double velocity) {
        ModelType modelType = ModelType.RESISTANCE_MAGNUS;
        double xRelease = 0;
        // h matches the spacing of the N + 1 points initialGuess lays over 0..xf, e.g. xf 3.1
        // gives h 0.1.
        double h = xf / (N);
        double[][] z0Array = initialGuess(velocity, Math.PI / 3, xRelease, zRelease, xf, N + 1);
        // Interleaves the four arrays point by point, so point k's values sit at z0[4k..4k+3].
        double[] z0 = new double[z0Array.length * z0Array[0].length];
        for (int i = 0; i < z0Array[0].length; i++) {
            z0[(i * noDim)] = z0Array[0][i]; //v0
            z0[(i * noDim) + 1] = z0Array[1][i]; //theta0
            z0[(i * noDim) + 2] = z0Array[2][i]; //x0
            z0[(i * noDim) + 3] = z0Array[3][i]; //y0
        }

        // BUILD A: 132 x 136, dense and in coordinate form
        double[] A = new double[132 * 136];
        // 252 entries: two per row for the 124 difference rows plus four boundary entries.
        double[] AValues = new double[252];
        int[] ARows = new int[252];
        int[] ACols = new int[252];
        int aCnt = 0;

        // Row i = 4k + c averages component c of points k and k+1; together with B this gives the
        // trapezoidal rule (2/h)(z_{k+1} − z_k) − (f_k + f_{k+1}) = 0.
        for (int i = 0; i < noDim * N; i++) {
            A[136 * i + i] = 1;
            AValues[aCnt] = 1;
            ARows[aCnt] = i;
            ACols[aCnt++] = i;
            A[136 * i + i + 4] = 1;
            AValues[aCnt] = 1;
            ARows[aCnt] = i;
            ACols[aCnt++] = i + 4;
        }

        // Boundary rows pick targets from modelConstants: row 126 col 130 and row 127 col 131 for
        // release x and height, row 130 col 134 and row 131 col 135 for end x and height. Dense
        // index is row·136 + col, e.g. 131·136 + 135 = 17951.
        A[18495 - 544] = 1;
        AValues[aCnt] = 1;
        ARows[aCnt] = 131;
        ACols[aCnt++] = 135;
        A[18358 - 544] = 1;
        AValues[aCnt] = 1;
        ARows[aCnt] = 130;
        ACols[aCnt++] = 134;
        A[17947 - 544] = 1;
        AValues[aCnt] = 1;
        ARows[aCnt] = 127;
        ACols[aCnt++] = 131;
        A[17810 - 544] = 1;
        AValues[aCnt] = 1;
        ARows[aCnt] = 126;
        ACols[aCnt++] = 130;
        SparseMatrix s_A = new SparseMatrix(AValues, ARows, ACols, 132, 136);

        // BUILD B: 132 x 128, dense and in coordinate form
        double[] B = new double[132 * 128];
        double[] BValues = new double[252];
        int[] BRows = new int[252];
        int[] BCols = new int[252];
        int bCnt = 0;

        for (int i = 0; i < noDim * N; i++) {
            BValues[bCnt] = B[128 * i + i] = -2.0 / h;
            BRows[bCnt] = i;
            BCols[bCnt++] = i;

            B[128 * i + i + 4] = 2.0 / h;
            BValues[bCnt] = 2.0 / h;
            BRows[bCnt] = i;
            BCols[bCnt++] = i + 4;
        }

        // These rows select the first point's x (col 2) and height (col 3) and the last point's x
        // (col 126) and height (col 127), so each boundary residual is state minus target; rows
        // 124, 125, 128 and 129 stay empty in A and B. Dense index is row·128 + col, e.g. 131·128
        // + 127 = 16895.
        B[16895] = 1;
        BValues[bCnt] = 1;
        BRows[bCnt] = 131;
        BCols[bCnt++] = 127;
        B[16766] = 1;
        BValues[bCnt] = 1;
        BRows[bCnt] = 130;
        BCols[bCnt++] = 126;
        B[16259] = 1;
        BValues[bCnt] = 1;
        BRows[bCnt] = 127;
        BCols[bCnt++] = 3;
        B[16130] = 1;
        BValues[bCnt] = 1;
        BRows[bCnt] = 126;
        BCols[bCnt++] = 2;
        SparseMatrix s_B = new SparseMatrix(BValues, BRows, BCols, 132, 128);

        // flight model values followed by the release and target conditions
        double[] modelConstants = new double[136];
        // Entries 0..127 are refilled with model values every iteration; entry 130 stays 0,
        // matching xRelease.
        modelConstants[128] = velocity;
        modelConstants[129] = Math.PI / 3;
        modelConstants[131] = zRelease;
        modelConstants[134] = xTarget;
        modelConstants[135] = 3.05;

        // diagonal blocks of the flight model Jacobian, 136 x 128
        double[] tmp = new double[136 * 128];
        // tmp is not cleared between iterations, but each pass rewrites the same 4x4 blocks, and
        // rows 128..135 stay zero.
        for (int i = 0; i < maxIter; i++) {
            for (int ii = 0; ii < N + 1; ii++) {
                int offset = ii * noDim;
                Object[] obj = flightModel(new double[] {z0[offset], z0[offset + 1]}, modelType);
                double[] F = (double[]) obj[0];
                double[][] mtxJ2 = (double[][]) obj[1];
                // Model values sit at the point's own offset, so row 4k + c of A times
                // modelConstants yields f_k + f_{k+1}.
                System.arraycopy(F, 0, modelConstants, offset, noDim);
                for (int jj = 0; jj < noDim; jj++) {
                    // Jacobian row jj of point k lands at tmp row 4k + jj, columns 4k..4k+3,
                    // building block-diagonal df/dz.
                    System.arraycopy(mtxJ2[jj], 0, tmp, (offset + jj) * 128 + offset, noDim);
                }
            }
            // Residual B·z − A·c and its Jacobian B − A·tmp, each with 132 rows.
            double[][] f = calcF(z0, modelConstants, s_A, s_B);
            double[][] mtxJ = calcJ2(tmp, 128, s_A, s_B, B);

            // keep the non-zero rows of the Jacobian and count their non-zero entries
            int size = Math.min(mtxJ[0].length, mtxJ.length);
            // size is 128; dropping the four all-zero rows 124, 125, 128 and 129 leaves a square
            // 128 x 128 system, so J has room for at most 128 non-zero rows.
            double[][] J = new double[size][size];
            double[] values = new double[size];
            int count = 0;
            int row = 0;
            for(int x = 0; x < mtxJ.length; x++) {
                for(int y = 0; y < mtxJ[0].length; y++) {
                    if(mtxJ[x][y] != 0d) {
                        for(int k = 0; k < mtxJ[x].length; k++) {
                            if(mtxJ[x][k] != 0d) {
                                // count totals the non-zero entries of kept rows, and the base
                                // solve sizes its coordinate arrays from it.
                                count++;
                            }
                        }
                        System.arraycopy(mtxJ[x], 0, J[row], 0, size);
                        values[row] = f[x][0];
                        row++;
                        // Leaves the scan at the first non-zero entry, so each kept row is copied
                        // once.
                        break;
                    }
                }
            }

            // solve writes the Newton step into z0 and returns its norm; a NaN result never passes
            // the test, so all maxIter passes then run.
            double err = this.solve(J, values, z0, count);
            if(err < tolerance) break;
        }

        // Point 0 holds release values and the last point (z0[124], z0[125]) the final speed and
        // angle; angles go from radians to degrees.
        double v0 = z0[0];
        double theta = z0[1] * 180d / Math.PI;
        double vN = z0[z0.length - 4];
        double thetaN = z0[z0.length - 3] * 180d / Math.PI;

        Log.debug(TAG, "iv: " + v0 + ", la: " + theta + ", ev: " + vN + ", ea: " + thetaN);
        return new double[]{v0, theta, vN, thetaN};
    }

    /**
     * Fills a 132-value residual through the seven-argument hook and returns it as a 132 x 1
     * column.
     */
    protected double[][] calcF(double[] z, double[] modelConstants, SparseMatrix s_A, SparseMatrix s_B) {
        double[] f = new double[132];
        this.calcF(s_B, z, z.length, 1, s_A, modelConstants, f);
        return convertOneDimensionalToTwoDimensional(132, 1, f);
    }

    /**
     * Starts from a copy of dense B so the hook can subtract A·tmp in place, then reshapes the 132
     * x 128 result.
     */
    protected double[][] calcJ2(double[] tmp, int tmpCols, SparseMatrix s_A, SparseMatrix s_B, double[] B) {
        double[] J2 = Arrays.copyOf(B, B.length);
        // tmp.length / tmpCols is 136, which is the row count of tmp.
        this.calcJ2(s_B.cols, tmp, (tmp.length / tmpCols), tmpCols, s_A, J2);
        return convertOneDimensionalToTwoDimensional(s_B.rows, s_B.cols, J2);
    }

    /**
     * Gathers J's non-zero entries column by column into coordinate arrays of length len, which
     * must be at least their count; rows here is J's column count. The coordinate solve receives z
     * as its output vector.
     */
    protected double solve(double[][] J, double[] F, double[] z, int len) {
        int rows = J[0].length;
        int cols = J.length;
        double[] ijs = new double[len];
        int[] rowCoordinates = new int[len];
        int[] colCoordinates = new int[len];
        int count = 0;
        for(int x = 0; x < rows; x++) {//columns
            for(int y = 0; y < cols; y++) {//rows
                if(J[y][x] != 0d) {
                    ijs[count] = J[y][x];
                    rowCoordinates[count] = y;
                    colCoordinates[count++] = x;
                }
            }

        }
        return this.solve(ijs, F, rowCoordinates, colCoordinates, cols, rows, z);
    }
}
