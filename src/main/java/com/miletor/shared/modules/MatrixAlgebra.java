package com.miletor.shared.modules;

/**
 * Every override only forwards to MatrixMath with the same arguments, adding no checks. Null or
 * size errors come from the called method.
 */
public abstract class MatrixAlgebra extends CalibrationModule2 {

    /**
     * Two steps: M goes only to the first call, and its result feeds the constructor whose method
     * gives the value.
     */
    @Override
    double determinantOf(double[][] M) {
        org.apache.commons.math4.legacy.linear.RealMatrix lu = org.apache.commons.math4.legacy.linear.MatrixUtils.createRealMatrix(M);
        return new org.apache.commons.math4.legacy.linear.LUDecomposition(lu).getDeterminant();
    }

    @Override
    void applyTo(double[][] m, double[] output) {
        MatrixMath.getDiagonal(m, output);
    }

    @Override
    double traceOf(double[][] M) {
        return MatrixMath.sum(M);
    }

    @Override
    double innerProduct(double[] a, double[] b) {
        return MatrixMath.bilinearForm(a, b);
    }

    @Override
    double[][] solveLinear(double[][] src, double[] y, boolean useCholesky) {
        return MatrixMath.addDiagonal(src, y, useCholesky);
    }

    @Override
    double[][] solveWithOptions(double[][] src, double[] y, boolean guess, boolean useCholesky, boolean pinv) {
        return MatrixMath.combineVector(src, y, guess, useCholesky, pinv);
    }

    @Override
    double[][] multiplyWithOptions(double[][] src2, double[][] src1, boolean vecOverRows, boolean guess, boolean useR2) {
        return MatrixMath.combine(src2, src1, vecOverRows, guess, useR2);
    }

    @Override
    double[] sampleFunction(double[] c, ScalarFunction f, double t0, double tEnd, int steps) {
        return MatrixMath.optimize(c, f, t0, tEnd, steps);
    }

    @Override
    double[][] matrixMultiply(double[][] a, double[][] b) {
        return MatrixMath.multiply(a, b);
    }

    @Override
    double[][] outerProduct(double[] a, double[] b) {
        return MatrixMath.outer(a, b);
    }

    @Override
    double[] matrixVectorProduct(double[][] M, double[] X) {
        return MatrixMath.solveWithInverse(M, X);
    }

    @Override
    double[] multiplyByVector(double[][] M, double[] x) {
        return MatrixMath.solve(M, x);
    }

    @Override
    double[][] scaleMatrix(double[][] M, double c) {
        return MatrixMath.scale(M, c);
    }

    @Override
    double[][] addMatrices(double[][] A, double[][] B) {
        return MatrixMath.transposeTimes(A, B);
    }

    @Override
    double dot(double[] v, double[] bs) {
        return MatrixMath.dot(v, bs);
    }
}
