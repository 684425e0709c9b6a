/*
 * Static helpers for dense double arrays stored as double[][] rows: building diagonal and identity
 * matrices, slicing, filtering by a ValuePredicate, transposing, concatenating, norms, a recursive
 * determinant and elementwise vector arithmetic. Slicing methods such as minor and withoutIndices
 * work out which rows and columns to keep and hand them to selectSubMatrix, which does the copy.
 * Solving, products, means and dot products are passed on to MatrixMath, so those methods only
 * shape the arguments. The class keeps no state beyond a fixed log tag, and several methods assume
 * rectangular input by sizing from the first row.
 */
package com.miletor.shared.modules;

import com.miletor.shared.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

public abstract class MathUtil {

    /**
     * Log tag passed to every Log call in this class.
     */
    private static String tag = "w6";

    /**
     * Square space-by-space matrix with value on the diagonal and zeros elsewhere, since Java
     * zero-fills new arrays; identity(n) is diagonal(1, n).
     */
    protected static double[][] diagonal(double value, int space) {
        double[][] matrix = new double[space][space];
        for (int j=0;j<space;j++) {
            matrix[j][j] = value;
        }
        return matrix;
    }

    protected static double[][] diagonalFromArray(double[] items) {
        double[][] m = new double[items.length][items.length];
        for (int i=0;i<items.length;i++) {
            m[i][i] = items[i];
        }
        return m;
    }

    /**
     * Indices are collected in ascending order, and the result is empty when nothing matches; for
     * example, a test of v > 1 on {0, 2, 5} gives {1, 2}.
     */
    protected static int[] findIndices(ValuePredicate p, double[] items) {
        List<Integer> indices = new ArrayList<>();
        for (int i=0;i<items.length;i++) {
            if (p.accepts(items[i])) {
                indices.add(i);
            }
        }
        return indices.stream().mapToInt(i -> i).toArray();
    }

    protected static int[][] findCoordinates(ValuePredicate p, double[][] items) {
        Log.debug(tag,"called 2d find, which is untested");
        List<int[]> coords = new ArrayList<int[]>();
        for (int i=0;i<items.length;i++) {
            // The column bound comes from row 0, so every row must be at least as long as the
            // first, and longer rows are scanned only up to that length.
            for (int j = 0; j < items[0].length; j++) {
                if (p.accepts(items[i][j])) {
                    coords.add(new int[] {i,j});
                }
            }
        }
        // Each entry is a {row, column} pair, in row-major scan order.
        int[][] coordsArr = new int[coords.size()][2];
        for (int i=0;i<coords.size();i++) {
            coordsArr[i] = coords.get(i);
        }
        return coordsArr;
    }

    protected static double[] flatten(double[][] values) {
        // Assumes a rectangular input sized by the first row.
        int len = values.length*values[0].length;
        double[] flattened = new double[len];
        for (int i=0;i<len;i++) {
            // Column-major order: index i reads row i mod rows and column i div rows, so
            // {{1,2},{3,4}} yields {1,3,2,4}.
            flattened[i] = values[i%values.length][Math.floorDiv(i, values.length)];
        }

        return flattened;
    }

    protected static double[][] subMatrix(double[][] array, int first_row, int last_row, int first_col, int last_col) {
        // All four bounds are inclusive, so rows first_row to last_row give last_row-first_row+1
        // rows; bounds 1 and 2 copy two rows.
        double[][] sub = new double[last_row-first_row+1][last_col-first_col+1];

        for (int i=0;i<sub.length;i++) {
            // Each row is copied, so the result shares no storage with array.
            System.arraycopy(array[first_row + i], first_col, sub[i], 0, sub[i].length);
        }
        return sub;
    }

    /**
     * Drops row i and column j; determinant uses this for its cofactor expansion.
     */
    protected static double[][] minor(double[][] m, int i, int j) {
        return withoutIndices(m, new int[]{i}, new int[]{j});
    }

    protected static double[][] withoutIndices(double[][] m, int[] rowIndices, int[] colIndices) {
        List<Integer> rowList = new ArrayList<>();
        // Keeps each index that is not listed; listed indices that repeat or lie out of range have
        // no effect, so removing {0} from a 3-row matrix keeps rows {1, 2}.
        for (int i=0;i<m.length;i++) {
            final int finalInt = i;
            if (!IntStream.of(rowIndices).anyMatch(x -> x == finalInt)) {
                rowList.add(i);
            }
        }

        List<Integer> colList = new ArrayList<>();
        // The column count is taken from row 0.
        for (int i=0;i<m[0].length;i++) {
            final int finalInt = i;
            if (!IntStream.of(colIndices).anyMatch(x -> x == finalInt)) {
                colList.add(i);
            }
        }

        return selectSubMatrix(m, rowList.stream().mapToInt(Integer::intValue).toArray(), colList.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Only takes complete rows/columns, without intermediary (for inner squares, use {@link #subMatrix(double[][], int, int, int, int)}
     * @param m matrix
     * @param i row indices
     * @param j column indices
     * @return the selected rows and columns of m
     */
    protected static double[][] selectSubMatrix(double[][] m, int[] i, int[] j) {
        double[][] subMatrix = new double[i.length][j.length];
        for (int ind_i=0;ind_i<i.length;ind_i++) {
            for (int ind_j=0;ind_j<j.length;ind_j++) {
                // Indices may repeat or come in any order, so this can also reorder or duplicate
                // rows and columns.
                subMatrix[ind_i][ind_j] = m[i[ind_i]][j[ind_j]];
            }
        }
        return subMatrix;
    }

    protected static double[] linspace(double from, double to, int n) {
        double[] values = new double[n];
        for (int i=0;i<n;i++) {
            // Evenly spaced with both endpoints included: linspace(0, 1, 5) gives 0, 0.25, 0.5,
            // 0.75, 1.
            values[i] = from + (to-from)*i/(n-1);
        }
        return values;
    }

    /**
     * Both outputs are x.length by y.length, with xOut[i][j] = x[i] and yOut[i][j] = y[j]; for
     * x={1,2} and y={5,6,7}, xOut is {{1,1,1},{2,2,2}} and yOut is {{5,6,7},{5,6,7}}.
     */
    protected static double[][][] meshgrid(double[] x, double[] y) {
        double[][] xOut = new double[x.length][y.length];
        double[][] yOut = new double[x.length][y.length];

        for (int i=0;i<xOut.length;i++) {
            Arrays.fill(xOut[i], x[i]);
        }

        for (int i=0;i<yOut.length;i++) {
            System.arraycopy(y, 0, yOut[i], 0, y.length);
        }

        return new double[][][] { xOut, yOut };
    }

    protected static double[] solve(double[][] M, double[] B) {
        // B is wrapped as a one-row matrix for MatrixMath.combine, and row 0 of the result is
        // returned as the vector.
        return MatrixMath.combine(M, new double[][] {B}, false, true, true)[0];
    }

    protected static double pNorm(double[] vals, double p) {
        // Rejects p of zero or below; infinity takes the largest absolute value, and any other p
        // gives (sum of |x|^p)^(1/p), so p=2 on {3, 4} gives 5.
        if (p <= 0) {
            Log.error(tag, "Cannot compute p-norm for p <= 0");
            throw new IllegalArgumentException();
        } else if (p == Double.POSITIVE_INFINITY) {
            return max(abs(vals));
        } else {
            return Math.pow(Arrays.stream(vals).map(x -> Math.pow(Math.abs(x),p)).sum(),1/p);
        }
    }

    protected static double percentile(double[] vals, double p) {
        int n = vals.length;
        double[] valCopy = new double[n];
        sortedCopy(vals, valCopy);
        // The index is (int)(p*n) - 1 clamped to [0, n-1] on the sorted copy, so p=0.25 with n=10
        // reads index 1, the second smallest; p at or below 1/n gives the minimum, p at or above 1
        // gives the maximum, and an empty array has no valid index.
        return valCopy[Math.min(n-1,Math.max(0,(int) (p*n)-1))];
    }

    protected static double[][] repeat(double[][] m, int n, int axis) {
        // n = 1 returns m itself, n = 2 stacks m twice through concatenate, and larger n puts m's
        // rows in front of repeat(m, n-1), so n = 3 gives m over m over m. Results hold m's row
        // arrays rather than copies, so writing into a row of the result changes m.
        if (n<1) {
            Log.error(tag,"'repeats' needs to be a positive integer");
            throw new IllegalArgumentException();
        } else if (n == 1) {
            Log.debug(tag, "Redundant repeat with 'repeats'="+n);
            return m;
        } else if (n ==2) {
            return concatenate(m,m,axis);
        }else {
            return concatRows(m, repeat(m, n - 1, axis));
        }
    }

    protected static void fillWhere(double[] vals, ValuePredicate p, double fillValue) {
        // Overwrites matching entries of vals in place.
        int[] ind = findIndices(p, vals);
        int n = ind.length;
        for (int i=0;i<n;i++) {
            vals[ind[i]] = fillValue;
        }
    }

    /**
     * Writes vals[i] into column colInd of each row in place; vals needs at least m.length
     * entries.
     */
    protected static void setColumn(double[][] m, double[] vals, int colInd) {
        for (int i=0;i<m.length;i++) {
            m[i][colInd] = vals[i];
        }
    }

    protected static int argMin(double[] vals) {
        // The reduction keeps the earlier index unless a later value is strictly smaller, so ties
        // return the first minimum; an empty array makes getAsInt throw NoSuchElementException.
        return IntStream.range(0, vals.length).reduce((i1,i2) -> vals[i1] > vals[i2] ? i2 : i1).getAsInt();
    }

    /**
     * dst must be at least src.length long; only its first src.length entries are overwritten, but
     * the whole of dst is then sorted.
     */
    protected static void sortedCopy(double[] src, double[] dst) {
        System.arraycopy(src,0,dst,0,src.length);
        Arrays.sort(dst);
    }

    public static double max(double[] arr) {
        // Starting at negative infinity means an empty array returns negative infinity; a NaN
        // entry makes the result NaN, because Math.max passes NaN on.
        double max = Double.NEGATIVE_INFINITY;
        for (double i: arr) {
            max = Math.max(max, i);
        }
        return max;
    }

    public static double[][] concatRows(double[][] a1, double[][] a2) {
        // Copies row references, not row contents, so the result shares rows with a1 and a2, and
        // rows may differ in length.
        double[][] arr = new double[a1.length + a2.length][];
        System.arraycopy(a1, 0, arr, 0, a1.length);
        System.arraycopy(a2, 0, arr, a1.length, a2.length);
        return arr;
    }

    protected static double[][] concatenate(double[][] a1, double[][] a2, int axis) {
        // Only axis 0, stacking rows, is handled; other axes log and return null. The width check
        // compares the first rows only.
        if (axis != 0) {
            //only implemented for axis=0...
            Log.error(tag, "Concat not implemented for axes other than 0");
            return null;
        }
        if (a1[0].length != a2[0].length) {
            Log.error(tag, "Array dimension 1 should match, but got "+a1[0].length+" and "+a2[0].length);
            throw new IllegalArgumentException();
        }

        double[][] arr = new double[a1.length + a2.length][a1[0].length];
        // Row references replace the freshly allocated rows, so the result shares rows with a1 and
        // a2.
        System.arraycopy(a1, 0, arr, 0, a1.length);
        System.arraycopy(a2, 0, arr, a1.length, a2.length);
        return arr;
    }

    /**
     * checks vector lengths
     *
     * res<sub>0</sub> = a<sub>1</sub> * b<sub>2</sub> - a<sub>2</sub> * b<sub>1</sub><br>
     * res<sub>1</sub> = a<sub>2</sub> * b<sub>0</sub> - a<sub>0</sub> * b<sub>2</sub><br>
     * res<sub>2</sub> = a<sub>0</sub> * b<sub>1</sub> - a<sub>1</sub> * b<sub>0</sub>
     * @param a a
     * @param b b
     * @return cross product of vectors
     */
    protected static double[] cross(double[] a, double[] b) {
        if (a.length != 3 || b.length != 3) {
            Log.error(tag, "Cannot take cross product for vectors with lengths other than 3, got a.length="+a.length+" and b.length="+b.length);
            throw new IllegalArgumentException();
        }
        double[] res = new double[3];
        // For example, a={1,0,0} and b={0,1,0} give {0, 0, 1}.
        res[0] = a[1] * b[2] - a[2] * b[1];
        res[1] = a[2] * b[0] - a[0] * b[2];
        res[2] = a[0] * b[1] - a[1] * b[0];
        return res;
    }

    protected static double[] gather(double[] values, int[] indices) {
        double[] subset = new double[indices.length];
        for (int i=0; i<indices.length;i++) {
            // indices may repeat or come in any order; each output entry picks values[indices[i]].
            subset[i] = values[indices[i]];
        }
        return subset;
    }

    /**
     * Laplace expansion along row 0: each term is the entry times the determinant of its minor,
     * added for even columns and subtracted for odd, so {{a,b},{c,d}} gives a*d - b*c. Work grows
     * factorially with size, and a non-square input returns null.
     */
    protected static Double determinant(double[][] matrix) {
        if (matrix.length != matrix[0].length) {
            Log.debug(tag, "Matrix is not square, cannot calculate determinant");
            return null;
        } else if (matrix.length == 1) {
            return matrix[0][0];
        } else {
            Double res = 0d;
            for (int i=0;i<matrix[0].length;i++) {
                Log.debug(tag, "i=" + i);
                if (i%2 == 0) {
                    res = res + matrix[0][i]*determinant(minor(matrix, 0, i));
                } else {
                    res = res - matrix[0][i]*determinant(minor(matrix, 0, i));
                }
            }
            return res;
        }
    }

    /**
     * Missing or short rows are padded with zeros:
     *     <code>
     *         new double[][] {{1,2,3},{4,5},null}
     *         ->
     *         new double[][] {{1,4,0},{2,5,0},{3,0,0}}
     *     </code>
     * @param A
     * @return Transposed matrix
     */
    protected static double[][] transpose(double[][] A) {
        Objects.requireNonNull(A);
        // The output height is the longest row, with null rows counted as length 0, so an empty A
        // gives an empty result.
        int maxColLength = Arrays.stream(A).mapToInt(x -> x == null ? 0 : x.length).max().orElse(0);
        int n = A.length;
        double[][] out = new double[maxColLength][n];
        for (int i=0;i<n;i++) {
            for (int j=0;j<maxColLength;j++) {
                if (A[i]==null || j>=A[i].length) {
                    break;
                } else {
                    out[j][i] = A[i][j];
                }
            }
        }
        return out;
    }

    protected static double[] extractDiagonal(double[][] matrix) {
        // The length comes from the column count, so the matrix needs at least as many rows as
        // columns.
        double[] diag = new double[matrix[0].length];
        int n = diag.length;
        for (int i=0;i<n;i++) {
            diag[i] = matrix[i][i];
        }
        return diag;
    }

    protected static double[][] asMatrix(double[] arr, int axis) {
        double[][] mat;
        // Axis 0 gives a 1 x n matrix whose single row is arr itself, so later writes show through
        // both; axis 1 gives an n x 1 column of copied values.
        switch (axis) {
            case 0:
                mat = new double[1][arr.length];
                mat[0] = arr;
                return mat;
            case 1:
                mat = new double[arr.length][1];
                for (int i=0;i<arr.length;i++) {
                    mat[i][0] = arr[i];
                }
                return mat;
            default:
                Log.error(tag, "axis needs to be either 0 or 1, but got "+axis);
                throw new IllegalArgumentException();
        }
    }

    /**
     * Gives the same result as diagonalFromArray but takes varargs, so diagonalMatrix(2, 3) gives
     * {{2,0},{0,3}}.
     */
    protected static double[][] diagonalMatrix(double... diagEls) {
        double[][] M = new double[diagEls.length][diagEls.length];
        for (int i=0;i<M.length;i++) {
            M[i][i] = diagEls[i];
        }
        return M;
    }

    protected static double[] scale(double[] values, double scaleValue) {
        return IntStream.range(0, values.length).mapToDouble(i -> values[i]*scaleValue).toArray();
    }

    protected static double[] multiplyElementwise(double[] a, double[] b) {
        // The length follows a, so b must be at least as long as a.
        return IntStream.range(0, a.length).mapToDouble(i -> a[i] * b[i]).toArray();
    }

    protected static double[][] identity(int n) {
        return diagonal(1d, n);
    }

    protected static double[] column(double[][] matrix, int index) {
        return columnStream(matrix, index).toArray();
    }

    protected static DoubleStream columnStream(double[][] values, int index) {
        return Arrays.stream(values).mapToDouble(x -> x[index]);
    }

    protected static double[][] solveByLU(double[][] A, double[][] B) {
        return MatrixMath.solveByLU(A, B);
    }

    protected static double[][] product(double[][] A, double[][] B) {
        return MatrixMath.combine(A, B, false, false, false);
    }

    protected static double euclideanNorm(double[] vector) {
        return pNorm(vector, 2);
    }

    protected static double frobeniusNorm(double[][] M) {
        // Flattening turns the 2-norm into the square root of the sum of squared entries, so
        // {{1,2},{2,4}} gives 5.
        return pNorm(flatten(M), 2);
    }

    protected static int productOf(int[] values) {
        int product = 1;
        // An empty array gives 1, and int overflow wraps without error.
        for (int v : values) product *= v;
        return product;
    }

    protected static double[] solveLeastSquares(double[][] matrix, double[] vector) {
        return MatrixMath.solveWithInverse(matrix, vector);
    }

    protected static double[] abs(double[] values) {
        return IntStream.range(0, values.length).mapToDouble(i -> Math.abs(values[i])).toArray();
    }

    protected static double[] add(double[] a, double[] b) {
        // The result has the shorter length, so the extra entries of the longer array are dropped.
        return IntStream.range(0, Math.min(a.length, b.length)).mapToDouble(i -> a[i] + b[i]).toArray();
    }

    protected static double mean(double[] values) {
        return MatrixMath.mean(values);
    }

    protected static double[] subtract(double[] values, double value) {
        // Subtracts one scalar from every entry; difference is the elementwise form.
        return IntStream.range(0, values.length).mapToDouble(i -> values[i] - value).toArray();
    }

    protected static double[] difference(double[] a, double[] b) {
        // Like add, this stops at the shorter array's length.
        return IntStream.range(0, Math.min(a.length, b.length)).mapToDouble(i -> a[i] - b[i]).toArray();
    }

    protected static double dot(double[] a, double[] b) {
        return MatrixMath.dot(a, b);
    }

    /**
     * Test on single values used by findIndices, findCoordinates and fillWhere; it has one method,
     * so a lambda can supply it.
     */
    interface ValuePredicate {

        boolean accepts(double v);
    }
}
