/*
 * Dense matrix helpers: an inverse computed by Gaussian elimination with scaled partial pivoting,
 * and matrix-vector multiplication. invert calls gaussian, which overwrites the input with the
 * upper triangle and the multipliers below it while recording row order in perm. invert then
 * applies those multipliers to an identity matrix and back-substitutes column by column.
 */
package com.syvonex.player.sdk;

/**
 * Utility class for matrix operations.
 */
public class MatrixUtils {

    /**
     * Return double[][] inverse of m.
     */
    public static double[][] invert(double m[][]) {
        int i, j, k;
        int l = m.length;
        double x[][] = new double[l][l];
        double a[][] = new double[l][l];
        int perm[] = new int[l];


        for (i = 0; i < l; i++) {
            a[i][i] = 1;
        }

        // Mutates m in place, so callers who need the original matrix must pass a copy.
        gaussian(m, perm);

        // update a with the unscrambled L
        for (i = 0; i < l - 1; i++) {
            for (j = i + 1; j < l; j++) {
                for (k = 0; k < l; k++) {
                    // Replays the stored multipliers m[perm[j]][i] on the identity rows in pivot
                    // order, applying the inverse of L to the permuted identity.
                    a[perm[j]][k] = a[perm[j]][k] - m[perm[j]][i] * a[perm[i]][k];
                }
            }
        }

        // back-substitution with the permutations
        for (i = 0; i < l; i++) {
            // Solves the upper triangle for column i from the bottom row up; a zero pivot yields
            // Infinity or NaN rather than an exception.
            x[l - 1][i] = a[perm[l - 1]][i] / m[perm[l - 1]][l - 1];
            for (j = l - 2; j >= 0; j--) {
                x[j][i] = a[perm[j]][i];
                for (k = j + 1; k < l; k++) {
                    x[j][i] = x[j][i] - m[perm[j]][k] * x[k][i];
                }
                x[j][i] = x[j][i] / m[perm[j]][j];
            }
        }

        return x;
    }

    /**
     * Returns double[] = double[][] * double[].
     */
    public static double[] multiply(double[][] a, double[] x) {
        int m = a.length;
        int n = a[0].length;
        // Only the first row's length is compared with x; every row is assumed to be that long.
        if (x.length != n) throw new RuntimeException("Illegal matrix dimensions.");
        double[] y = new double[m];
        for (int i = 0; i < m; i++)
            for (int j = 0; j < n; j++)
                y[i] += a[i][j] * x[j];
        return y;
    }

    /**
     * Performs gaussian elimination with scaled partial pivoting on m.
     * Stores the "left-hand" side of the transformed triangular matrix in m,
     * while storing the permutation of the rows in perm.
     */
    public static void gaussian(double[][] m, int[] perm) {
        int i, j, k, l;
        int pivot = 0;
        int n = perm.length;
        double max = 0, test;
        double[] s = new double[n];

        // perm starts as the identity; rows are never moved, only their indices are swapped.
        for (i = 0; i < n; i++) {
            perm[i] = i;
        }

        for (i = 0; i < n; i++) {
            max = 0.0;
            for (j = 0; j < n; j++) {
                test = Math.abs(m[i][j]);
                if (test > max) {
                    max = test;
                }
            }
            // s holds each row's largest absolute entry, used to scale the pivot candidates.
            s[i] = max;
        }

        for (k = 0; k < n - 1; k++) {
            max = 0.0;
            for (i = k; i < n; i++) {
                // Example: rows [2, 100] and [1, 1] give scaled ratios 2/100 = 0.02 and 1/1 = 1,
                // so the second row becomes the pivot despite its smaller entry.
                test = Math.abs(m[perm[i]][k]) / s[perm[i]];
                if (test > max) {
                    max = test;
                    pivot = i;
                }
            }

            l = perm[k];
            perm[k] = perm[pivot];
            perm[pivot] = l;

            for (i = k + 1; i < n; i++) {
                double q = m[perm[i]][k] / m[perm[k]][k];
                // The multiplier is stored in the eliminated slot, which invert later reads back
                // as the L factor.
                m[perm[i]][k] = q;
                for (j = k + 1; j < n; j++) {
                    m[perm[i]][j] = m[perm[i]][j] - q * m[perm[k]][j];
                }
            }
        }
    }
}
