/*
 * Fills SpinAxisCalibrator's numeric hooks by passing each call's arguments straight to a
 * MatrixMath routine, except determinantOf, which uses Apache Commons Math. The class holds no
 * state, so its methods may be called in any order. It is still abstract, so it must be subclassed
 * before it can be created.
 */
package com.miletor.shared.modules;

public abstract class MatrixAlgebra extends SpinAxisCalibrator {

    @Override
    double determinantOf(double[][] M) {
        // Wraps M as a RealMatrix and reads the determinant from its LU decomposition, so cost
        // grows with the cube of the size rather than factorially as in MathUtil.determinant;
        // LUDecomposition rejects non-square input.
        org.apache.commons.math4.legacy.linear.RealMatrix lu = org.apache.commons.math4.legacy.linear.MatrixUtils.createRealMatrix(M);
        return new org.apache.commons.math4.legacy.linear.LUDecomposition(lu).getDeterminant();
    }

    @Override
    void updateWeights(double[][] m, double[] output) {
        // Nothing is returned; output is handed to MatrixMath.rowNorms to be filled.
        MatrixMath.rowNorms(m, output);
    }

    @Override
    double norm(double[][] M) {
        // Returns MatrixMath.trace of M as this hook's value.
        return MatrixMath.trace(M);
    }

    @Override
    double innerProduct(double[] a, double[] b) {
        return MatrixMath.bilinearForm(a, b);
    }

    @Override
    double[][] forwardPass(double[][] src, double[] y, boolean asColumn) {
        return MatrixMath.combineWithVector(src, y, asColumn);
    }

    @Override
    double[][] backwardPass(double[][] src, double[] y, boolean guess, boolean useCholesky, boolean pinv) {
        return MatrixMath.combineVector(src, y, guess, useCholesky, pinv);
    }

    @Override
    double[][] multiplyMatrices(double[][] a, double[][] b, boolean transposeA, boolean transposeB, boolean transposeResult) {
        // The three transpose flags pass through unchanged; MathUtil.product makes the same call
        // with all three false.
        return MatrixMath.combine(a, b, transposeA, transposeB, transposeResult);
    }

    @Override
    double[] applyStep(double[] c, ScalarFunction f, double t0, double tEnd, int steps) {
        return MatrixMath.optimize(c, f, t0, tEnd, steps);
    }

    @Override
    double[][] addMatrices(double[][] a, double[][] b) {
        return MatrixMath.add(a, b);
    }

    @Override
    double[][] outerProduct(double[] a, double[] b) {
        return MatrixMath.outer(a, b);
    }

    @Override
    double[] solveNormal(double[][] M, double[] X) {
        // Takes the same route as MathUtil.solveLeastSquares.
        return MatrixMath.solveWithInverse(M, X);
    }

    @Override
    double[] solveCholesky(double[][] M, double[] x) {
        return MatrixMath.solve(M, x);
    }

    @Override
    double[][] scaleMatrix(double[][] M, double c) {
        return MatrixMath.scale(M, c);
    }

    @Override
    double[][] leftDivide(double[][] A, double[][] B) {
        return MatrixMath.leftDivide(A, B);
    }

    @Override
    double dotProduct(double[] v, double[] bs) {
        return MatrixMath.dot(v, bs);
    }

    @Override
    void decomposeSvd(double[][] matrix, SpinAxisCalibrator.SvdResult result) {
        MatrixMath.svd(matrix, result);
    }
}
