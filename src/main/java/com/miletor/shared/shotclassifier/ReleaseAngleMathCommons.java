package com.miletor.shared.shotclassifier;

import java.util.Arrays;

import jl.j_2;
import jl.k_2;
import jl.m_2;
import jl.p_2;

public class ReleaseAngleMathCommons extends ReleaseAngle {
    private static ReleaseAngle singleton;

    /**
     * The instance is created once, on first call. The method is synchronized so concurrent
     * callers share that instance.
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
    protected double[][] calcF(double[] z, double[] modelConstants, SparseMatrix s_A, SparseMatrix mtxJ2) {
        p_2 j2A = toRealMatrix(mtxJ2);
        p_2 s_BRealMatrix = toRealMatrix(s_A);

        double[][] f = j2A.y(k_2.g(z)).x(s_BRealMatrix.y(k_2.g(modelConstants))).a();
        return f;
    }

    @Override
    protected double[][] calcJ2(double[] tmp, int rows, SparseMatrix s_A, SparseMatrix s_B, double[] B) {
        p_2 s_BRealMatrix = toRealMatrix(s_A);
        p_2 j2A = toRealMatrix(s_B);

        int tmpCols = rows;

        // Rebuilds tmp as tmpRows x tmpCols, here 136 x 128, one row per slice.
        int tmpRows = tmp.length / tmpCols;
        p_2 tmpA = k_2.i(tmpRows, tmpCols);
        for (int i = 0; i < tmpRows; i++) {
            final int offset = i * tmpCols;
            double[] subArray = Arrays.copyOfRange(tmp, offset, offset + tmpCols);
            tmpA.p(i, subArray);
        }
        return j2A.x(s_BRealMatrix.y(tmpA)).a();
    }

    @Override
    protected double solve(double[][] J, double[] F, double[] z, int len) {
        p_2 jA = k_2.j(J);
        j_2 decomposition = new j_2(jA);
        // Does not use len.
        p_2 u = decomposition.b().a(k_2.g(F));
        p_2 zA = k_2.g(z).x(u);

        // The updated state overwrites z in place, and the returned value becomes the convergence
        // error.
        System.arraycopy(zA.n(0), 0, z, 0, z.length);
        return zA.k();
    }

    p_2 toRealMatrix(SparseMatrix a) {
        // Builds an a.rows x a.cols matrix from the coordinate entries.
        p_2 result = new m_2(a.rows, a.cols);
        for (int i = 0; i < a.data.length; i++) {
            result.B(a.rowIndices[i], a.colIndices[i], a.data[i]);
        }
        return result;
    }
}
