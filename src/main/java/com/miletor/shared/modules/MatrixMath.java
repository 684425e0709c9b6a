/*
 * Static linear-algebra and optimisation helpers that copy plain double arrays into Apache Commons
 * Math matrices or vectors, run one library operation and copy the result back out. Linear systems
 * go through Cholesky (symmetric positive definite), LU (general square) or QR decompositions.
 * Products take transpose flags. optimize runs a Nelder-Mead simplex search from a perturbed
 * start, and svd fills a caller-supplied holder. No state is kept between calls.
 */
package com.miletor.shared.modules;

import java.util.Arrays;

import org.apache.commons.math4.legacy.analysis.MultivariateFunction;
import org.apache.commons.math4.legacy.linear.CholeskyDecomposition;
import org.apache.commons.math4.legacy.linear.LUDecomposition;
import org.apache.commons.math4.legacy.linear.MatrixUtils;
import org.apache.commons.math4.legacy.linear.QRDecomposition;
import org.apache.commons.math4.legacy.linear.RealMatrix;
import org.apache.commons.math4.legacy.linear.RealVector;
import org.apache.commons.math4.legacy.linear.SingularValueDecomposition;
import org.apache.commons.math4.legacy.optim.InitialGuess;
import org.apache.commons.math4.legacy.optim.MaxEval;
import org.apache.commons.math4.legacy.optim.PointValuePair;
import org.apache.commons.math4.legacy.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math4.legacy.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math4.legacy.optim.nonlinear.scalar.noderiv.NelderMeadTransform;
import org.apache.commons.math4.legacy.optim.nonlinear.scalar.noderiv.Simplex;
import org.apache.commons.math4.legacy.optim.nonlinear.scalar.noderiv.SimplexOptimizer;
import org.apache.commons.math4.legacy.stat.descriptive.moment.Mean;

public abstract class MatrixMath {

    public static double[][] add(double[][] A, double[][] B) {
        return MatrixUtils.createRealMatrix(A)
                .add(MatrixUtils.createRealMatrix(B))
                .getData();
    }

    /**
     * Solves A·x = b by Cholesky and returns −x; for example A = [[2]] and b = [4] give [−2]. A
     * must be symmetric positive definite, or the decomposition throws.
     */
    public static double[] solve(final double[][] A, final double[] b) {
        RealMatrix input = MatrixUtils.createRealMatrix(A);

        RealVector output = MatrixUtils.createRealVector(b);

        return new CholeskyDecomposition(input)
                .getSolver()
                .solve(output)
                .mapMultiply(-1.0)
                .toArray();

    }

    /**
     * A⁻¹·B by Cholesky, so A must be symmetric positive definite; with B = I it gives A⁻¹.
     */
    public static double[][] leftDivide(double[][] A, double[][] B) {
        RealMatrix a = MatrixUtils.createRealMatrix(A);
        RealMatrix b = MatrixUtils.createRealMatrix(B);

        return new CholeskyDecomposition(a)
                .getSolver()
                .solve(b)
                .getData();
    }


    /**
     * Returns a new array one longer, e.g. [1, 2] and 3 give [1, 2, 3]; optimize uses it to put
     * the fitness after the parameters.
     */
    static double[] appendValue(double[] a, double v) {
        return concat(a, new double[]{v});
    }

    static double[] concat(double[] a, double[] b) {
        // copyOf pads the tail with zeros, which arraycopy then overwrites with b.
        double[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * The Euclidean length of each row, one sample a row.
     */
    public static void rowNorms(double A[][], double[] out) {
        RealMatrix a = MatrixUtils.createRealMatrix(A);

        // The length of out decides how many rows are read, so it must not exceed the row count of
        // A.
        for(int i = 0;i < out.length;++i) {
            out[i] = a.getRowVector(i).getNorm();
        }
    }

    /**
     * The sum of the diagonal; of a covariance matrix, the total variance.
     */
    public static double trace(double[][] A) {
        return MatrixUtils.createRealMatrix(A)
                .getTrace();
    }

    /**
     * Accepts any nonsingular square A, not only symmetric positive definite ones, and B may hold
     * several right-hand columns.
     */
    static double[][] solveByLU(double[][] A, double[][] B) {
        return new LUDecomposition(MatrixUtils.createRealMatrix(A))
                .getSolver()
                .solve(
                        MatrixUtils.createRealMatrix(B))
                .getData();
    }

    /**
     * A·b, with b taken as a column when asColumn is set (so A·x for applyForward), else as a row.
     */
    public static double[][] combineWithVector(double[][] A, double[] b, boolean asColumn) {
        RealMatrix a = MatrixUtils.createRealMatrix(A);

        // With a row vector, A must have one column and the result is as wide as b is long.
        RealMatrix vector = asColumn ? MatrixUtils.createColumnRealMatrix(b) : MatrixUtils.createRowRealMatrix(b);

        a = a.multiply(vector);

        return a.getData();
    }

    public static double[][] combineVector(double[][] A, double[] B, boolean transpose, boolean rowInput, boolean transposeOutput) {

        // rowInput makes B a k×1 column, otherwise a 1×k row; e.g. with A 3×2 and transpose set,
        // Aᵀ (2×3) times a 3-long column gives a 2×1 result.
        RealMatrix v = rowInput ? MatrixUtils.createColumnRealMatrix(B) : MatrixUtils.createRowRealMatrix(B);

        double[][] df2 = v.getData();

        return combine(A, df2, transpose, false, transposeOutput);
    }

    public static double[][] combine(double[][] A, double[][] B, boolean inputATransposed, boolean inputBTransposed, boolean resultTransposed) {
        RealMatrix a = MatrixUtils.createRealMatrix(A);

        RealMatrix b = MatrixUtils.createRealMatrix(B);

        // Transposes apply to the inputs before the product and to the result after it, so setting
        // only resultTransposed yields (A·B)ᵀ = Bᵀ·Aᵀ.
        a = inputATransposed ? a.transpose() : a;
        b = inputBTransposed ? b.transpose() : b;

        a = a.multiply(b);

        a = resultTransposed ? a.transpose() : a;

        double[][] result = a.getData();

        return result;
    }

    public static double[] optimize(double[] guessedParams, CalibrationBase.ScalarFunction function, double minFactor, double maxFactor, int iterations) {

        // minFactor and maxFactor become the optimizer's relative and absolute convergence
        // thresholds. iterations caps the function evaluations, past which the library throws. The
        // transform uses the usual Nelder-Mead reflection, expansion, contraction and shrink
        // coefficients.
        PointValuePair optimized = (new SimplexOptimizer(minFactor, maxFactor)).optimize(
                new MaxEval(iterations),
                new ObjectiveFunction(new MultivariateFunction() {
                    @Override
                    public double value(double[] doubles) {
                        return function.value(doubles);
                    }
                }),
                GoalType.MINIMIZE,
                new InitialGuess(guessedParams),
                new NelderMeadTransform(1.0, 2.0, 0.5, 0.5),
                toPerturbedVector(guessedParams)
        );

        // The function is evaluated once more at the optimum and appended, so for two parameters
        // the result holds three values, the last being the fitness.
        double[] params = optimized.getPoint();
        double fitness = function.value(optimized.getPoint());
        return appendValue(params, fitness);


    }

    /**
     * Fills U, V, the diagonal S and the rank of A = U·S·Vᵀ.
     */
    static void svd(double[][] A, SpinAxisCalibrator.SvdResult out) {
        SingularValueDecomposition svd = new SingularValueDecomposition(MatrixUtils.createRealMatrix(A));
        out.u = svd.getU().getData();
        out.v = svd.getV().getData();
        out.s = svd.getS().getData();
        out.rank = svd.getRank();
    }

    public static double[][] outer(double[] df1, double[] df2) {
        // Entry (i, j) is df1[i]·df2[j], so lengths m and n give an m×n matrix.
        return MatrixUtils.createRealVector(df1).outerProduct(MatrixUtils.createRealVector(df2)).getData();
    }

    public static double[] solveWithInverse(double[][] A, double[] b) {

        RealMatrix input = MatrixUtils.createRealMatrix(A);

        RealVector output = MatrixUtils.createRealVector(b);

        // No inverse is formed: the QR solver is used, which for a taller-than-wide A gives the
        // least-squares solution.
        return new QRDecomposition(input).getSolver().solve(output).toArray();

    }

    public static double[][] scale(double[][] n, double v) {
        return MatrixUtils.createRealMatrix(n).scalarMultiply(v).getData();
    }

    public static double mean(double[] vector) {
        Mean sv = new Mean();

        // Returns NaN for an empty array.
        return sv.evaluate(vector);
    }

    public static double dot(double[] A, double[] b) {
        return MatrixUtils.createRealVector(A).dotProduct(MatrixUtils.createRealVector(b));
    }

    static Simplex toPerturbedVector(double[] A) {
        // The perturbed start values become the simplex's step lengths along each axis.
        return Simplex.alongAxes(Arrays.stream(A).map(b -> perturb(b)).toArray());
    }

    private static double perturb(double b) {
        final double offset = 0.00025;
        final double p = 0.05;
        // Zero gets a fixed 0.00025 so no axis has a zero step; any other value grows by 5%, e.g.
        // 2.0 becomes 2.1 and −4.0 becomes −4.2.
        return b == 0.0 ? offset : b * (1.0 + p);
    }

    public static double bilinearForm(double[] x, double[] y) {
        // The 1×1 product of x as a row and y as a column, so their dot product; the lengths must
        // match.
        return MatrixUtils.createRowRealMatrix(x).multiply(MatrixUtils.createColumnRealMatrix(y)).getEntry(0,0);
    }
}
