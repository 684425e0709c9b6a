/*
 * Supplies CalibrationBase's numeric hooks by forwarding each one, with its arguments unchanged
 * and in the same order, to a static MatrixMath routine; the class keeps no state. The three
 * protected helpers innerProduct, scaleMatrix and outerProduct instead throw AbstractMethodError
 * whenever they are called.
 */
package com.miletor.shared.modules;

public class MatrixMathBackend extends CalibrationBase {
    @Override
    double[] applyStep(double[] x, ScalarFunction cost, double axisSize, double step, int numAxes) {
        return MatrixMath.optimize(x, cost, axisSize, step, numAxes);
    }

    protected double innerProduct(double[] a, double[] b) {
        // AbstractMethodError is an Error, not an Exception, so a catch (Exception) block in a
        // caller won't stop it; a subclass has to override this method before it is called.
        throw new AbstractMethodError();
    }

    protected double[][] scaleMatrix(double[][] matrix, double scalar) {
        throw new AbstractMethodError();
    }

    protected double[][] outerProduct(double[] a, double[] b) {
        throw new AbstractMethodError();
    }

    /**
     * Returns MatrixMath.trace of the matrix; no other norm is computed here.
     */
    @Override
    double	norm(double[][] matrix) {
        return MatrixMath.trace(matrix);
    }

    @Override
    double[][] forwardPass(double[][] A, double[] v, boolean asColumn) {
        return MatrixMath.combineWithVector(A, v, asColumn);
    }

    @Override
    double[][] backwardPass(double[][] A, double[] v, boolean flag, boolean identity, boolean accumulate) {
        return MatrixMath.combineVector(A, v, flag, identity, accumulate);
    }

    @Override
    double[][] multiplyMatrices(double[][] a, double[][] b, boolean transposeA, boolean transposeB, boolean transposeResult) {
        // The three transpose flags are passed on in this order, so swapping them here would
        // change which operand or result is transposed.
        return MatrixMath.combine(a, b, transposeA, transposeB, transposeResult);
    }

    @Override
    double[][] addMatrices(double[][] A, double[][] B) {
        return MatrixMath.add(A,B);
    }

    @Override
    double[][] leftDivide(double[][] A, double[][] B) {
        return MatrixMath.leftDivide(A,B);
    }

    @Override
    double dotProduct(double[] x, double[] y) {
        return MatrixMath.dot(x,y);
    }

    /**
     * The least-squares step of J·dx = residual, by QR, as gaussNewton takes it.
     */
    @Override
    double[] solveNormal(double[][] J, double[] residual) {
        return MatrixMath.solveWithInverse(J,residual);
    }

    @Override
    double[] solveCholesky(double[][] matrix, double[] vector) {
        // Uses MatrixMath.solve, a different routine from the solveWithInverse call in
        // solveNormal.
        return MatrixMath.solve(matrix, vector);
    }

    /**
     * Writes the length of each row of weights into norm; weights is left unchanged.
     */
    @Override
    void updateWeights(double[][] weights, double[] norm) {
        MatrixMath.rowNorms(weights, norm);
    }
}
