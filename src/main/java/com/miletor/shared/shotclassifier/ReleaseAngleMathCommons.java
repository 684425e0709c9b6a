/*
 * Supplies ReleaseAngle's matrix arithmetic with Apache Commons Math: coordinate-form matrices
 * become OpenMapRealMatrix instances, residual and Jacobian come from matrix products, and each
 * Newton step is solved by LU decomposition. getInstance hands out one shared instance.
 */
package com.miletor.shared.shotclassifier;

import java.util.Arrays;

import org.apache.commons.math4.legacy.linear.LUDecomposition;
import org.apache.commons.math4.legacy.linear.MatrixUtils;
import org.apache.commons.math4.legacy.linear.OpenMapRealMatrix;
import org.apache.commons.math4.legacy.linear.RealMatrix;

public class ReleaseAngleMathCommons extends ReleaseAngle {
    private static ReleaseAngle singleton;

    /**
     * Lazily creates the shared instance; synchronized so concurrent first calls build only one.
     */
    public synchronized static ReleaseAngle getInstance() {
        if (singleton == null) {
            singleton = new ReleaseAngleMathCommons();
        }
        return singleton;
    }

    protected ReleaseAngleMathCommons() {
    }

    @Override
    protected double[][] calcF(double[] z, double[] modelConstants, SparseMatrix s_A, SparseMatrix s_B) {
        RealMatrix bMatrix = toRealMatrix(s_B);
        RealMatrix aMatrix = toRealMatrix(s_A);

        // Residual B·z − A·c as a 132 x 1 array; z needs 128 entries and modelConstants 136.
        return bMatrix.multiply(MatrixUtils.createColumnRealMatrix(z)).subtract(aMatrix.multiply(MatrixUtils.createColumnRealMatrix(modelConstants))).getData();
    }

    /**
     * Rebuilds tmp, stored row-major with tmpCols columns, as a dense matrix and returns B − A·tmp
     * built from s_B.
     */
    @Override
    protected double[][] calcJ2(double[] tmp, int tmpCols, SparseMatrix s_A, SparseMatrix s_B, double[] B) {
        RealMatrix aMatrix = toRealMatrix(s_A);
        RealMatrix bMatrix = toRealMatrix(s_B);

        int tmpRows = tmp.length / tmpCols;
        RealMatrix tmpA = MatrixUtils.createRealMatrix(tmpRows, tmpCols);
        for (int i = 0; i < tmpRows; i++) {
            final int offset = i * tmpCols;
            double[] subArray = Arrays.copyOfRange(tmp, offset, offset + tmpCols);
            tmpA.setRow(i, subArray);
        }
        return bMatrix.subtract(aMatrix.multiply(tmpA)).getData();
    }

    /**
     * Solves J·u = F by LU, subtracts u from z in place and returns a norm of u; a singular J
     * makes the solver throw.
     */
    @Override
    protected double solve(double[][] J, double[] F, double[] z, int len) {
        RealMatrix jA = MatrixUtils.createRealMatrix(J);
        LUDecomposition decomposition = new LUDecomposition(jA);
        RealMatrix u = decomposition.getSolver().solve(MatrixUtils.createColumnRealMatrix(F));
        RealMatrix zA = MatrixUtils.createColumnRealMatrix(z).subtract(u);

        System.arraycopy(zA.getColumn(0), 0, z, 0, z.length);
        return u.getNorm();
    }

    /**
     * Copies each coordinate entry into a sparse matrix; a repeated coordinate keeps only its last
     * value.
     */
    RealMatrix toRealMatrix(SparseMatrix a) {
        RealMatrix result = new OpenMapRealMatrix(a.rows, a.cols);
        for (int i = 0; i < a.data.length; i++) {
            result.setEntry(a.rowIndices[i], a.colIndices[i], a.data[i]);
        }
        return result;
    }
}
