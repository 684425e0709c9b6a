package com.miletor.shared.modules;

/**
 * Hands each CalibrationBase operation to a MatrixMath static method with the arguments in the
 * same order, adding no logic of its own.
 */
public class MatrixMathBackend extends CalibrationBase {
    @Override
    double[] applyStep(double[] x, ScalarFunction cost, double axisSize, double step, int numAxes) {
        return MatrixMath.optimize(x, cost, axisSize, step, numAxes);
    }

    protected double innerProduct(double[] a, double[] b) {
        throw new AbstractMethodError();
    }

    protected double[][] scaleMatrix(double[][] matrix, double scalar) {
        throw new AbstractMethodError();
    }

    protected double[][] outerProduct(double[] a, double[] b) {
        throw new AbstractMethodError();
    }

    /**
     * Returns MatrixMath.sum of the matrix; no other norm is computed here.
     */
    @Override
    double	norm(double[][] matrix) {
        return MatrixMath.sum(matrix);
    }

    @Override
    double[][] forwardPass(double[][] A, double[] v, boolean method) {
        return MatrixMath.combineWithVector(A, v, method);
    }

    @Override
    double[][] multiplyMatrices(double[][] A, double[] v, boolean flag, boolean identity, boolean accumulate) {
        return MatrixMath.transposeTimes(A, v, flag, identity, accumulate);
    }

    @Override
    double[][] backwardPass(double[][] J, double[][] lambda, boolean flag, boolean identity, boolean accumulate) {
        return MatrixMath.multiply(J, lambda, flag, identity, accumulate);
    }

    @Override
    double[][] addMatrices(double[][] A, double[][] B) {
        return MatrixMath.add(A,B);
    }

    @Override
    double[][] subtractMatrices(double[][] A, double[][] B) {
        return MatrixMath.subtract(A,B);
    }

    @Override
    double dotProduct(double[] x, double[] y) {
        return MatrixMath.dot(x,y);
    }

    /**
     * Delegates to MatrixMath.solve, so the result is whatever that solver returns for J and
     * residual.
     */
    @Override
    double[] transposeMultiplyVector(double[][] J, double[] residual) {
        return MatrixMath.solve(J,residual);
    }

    @Override
    double[] multiplyMatrixVector(double[][] matrix, double[] vector) {
        return MatrixMath.multiplyMatrixVector(matrix, vector);
    }

    /**
     * Scales the rows of weights in place; the caller's array is changed and nothing is returned.
     */
    @Override
    void updateWeights(double[][] weights, double[] norm) {
        MatrixMath.scaleRowsInPlace(weights, norm);
    }
}
