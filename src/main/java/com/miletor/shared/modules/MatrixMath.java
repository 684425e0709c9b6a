package com.miletor.shared.modules;

import java.util.Arrays;

import jl.f_2;
import jl.j_2;
import jl.k_2;
import jl.n_2;
import jl.p_2;
import jl.s_2;

import kl.e_2;
import kl.h_2;

public abstract class MatrixMath {

    public static double[][] multiply(double[][] A, double[][] B) {
        return k_2.j(A)
                .i(k_2.j(B))
                .a();
    }

    public static double[] solve(final double[][] A, final double[] b) {
        p_2 input = k_2.j(A);

        s_2 output = k_2.k(b);

        return new f_2(input)
                .a()
                .b(output)
                .l(-1.0)
                .n();

    }

    public static double[][] transposeTimes(double[][] A, double[][] B) {
        p_2 a = k_2.j(A);
        p_2 b = k_2.j(B);

        return new f_2(a)
                .a()
                .a(b)
                .a();
    }


    static double[] appendValue(double[] a, double v) {
        return concat(a, new double[]{v});
    }

    static double[] concat(double[] a, double[] b) {
        // Copies a and pads it to the combined length; b then fills the tail. For example, [1, 2]
        // and [3] give [1, 2, 3].
        double[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    public static void getDiagonal(double A[][], double[] out) {
        p_2 a = k_2.j(A);

        // Fills exactly out.length entries, so the caller sizes out.
        for(int i = 0;i < out.length;++i) {
            out[i] = a.c(i).h();
        }
    }

    public static double sum(double[][] A) {
        return k_2.j(A)
                .k();
    }

    static double[][] transposeTimesMatrix(double[][] A, double[][] B) {
        return new j_2(k_2.j(A))
                .b()
                .a(
                        k_2.j(B))
                .a();
    }

    public static double[][] addDiagonal(double[][] A, double[] b, boolean rowVector) {
        p_2 a = k_2.j(A);

        p_2 diag = rowVector ? k_2.g(b) : k_2.l(b);

        a = a.y(diag);

        return a.a();
    }

    public static double[][] combineVector(double[][] A, double[] B, boolean transpose, boolean rowInput, boolean transposeOutput) {

        p_2 v = rowInput ? k_2.g(B) : k_2.l(B);

        double[][] df2 = v.a();

        return combine(A, df2, transpose, false, transposeOutput);
    }

    public static double[][] combine(double[][] A, double[][] df2, boolean inputATransposed, boolean inputBTransposed, boolean resultTransposed) {
        p_2 a = k_2.j(A);

        p_2 b = k_2.j(df2);

        a = inputATransposed ? a.o() : a;
        b = inputBTransposed ? b.o() : b;

        a = a.y(b);

        a = resultTransposed ? a.o() : a;

        double[][] result = a.a();

        return result;
    }

    /**
     * Returns the best parameters with their function value appended: three parameters give an
     * array of four, with the fitness last.
     */
    public static double[] optimize(double[] guessedParams, CalibrationBase.ScalarFunction function, double minFactor, double maxFactor, int iterations) {

        h_2 optimized = (new ml.f_2(minFactor, maxFactor)).p(
                new kl.f_2(iterations),
                new ll.c_2(new gl.a_2() {
                    @Override
                    public double a(double[] doubles) {
                        return function.value(doubles);
                    }
                }),
                ll.a_2.MINIMIZE,
                new e_2(guessedParams),
                new ml.b_2(1.0, 2.0, 0.5, 0.5),
                toPerturbedVector(guessedParams)
        );

        double[] params = optimized.e();
        // The function is evaluated once more at the result to get the appended fitness.
        double fitness = function.value(optimized.e());
        return appendValue(params, fitness);


    }

    public static double[][] outer(double[] df1, double[] df2) {
        return k_2.k(df1).m(k_2.k(df2)).a();
    }

    public static double[] solveWithInverse(double[][] A, double[] b) {

        p_2 input = k_2.j(A);

        s_2 output = k_2.k(b);

        return new n_2(input).b().b(output).n();

    }

    public static double[][] scale(double[][] n, double v) {
        return k_2.j(n).D(v).a();
    }

    public static double mean(double[] vector) {
        pl.h_2 sv = new pl.h_2();

        return sv.i(vector);
    }

    public static double dot(double[] A, double[] b) {
        return k_2.k(A).c(k_2.k(b));
    }

    static ml.c_2 toPerturbedVector(double[] A) {
        return ml.c_2.b(Arrays.stream(A).map(b -> perturb(b)).toArray());
    }

    /**
     * A zero is replaced by 0.00025, since scaling it would leave it at zero. Any other value is
     * scaled by 1.05: 2.0 gives 2.1, and -4.0 gives -4.2.
     */
    private static double perturb(double b) {
        final double offset = 0.00025;
        final double p = 0.05;
        return b == 0.0 ? offset : b * (1.0 + p);
    }

    public static double bilinearForm(double[] x, double[] y) {
        return k_2.g(x).y(k_2.l(y)).z(0,0);
    }
}
