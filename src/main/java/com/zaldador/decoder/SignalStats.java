/*
 * Integer sums over a window of samples, combined into Σx² − (Σx)²/n and its mean. For {1, 2, 3}
 * this is 14 − 36/3 = 2, and the variance is 2/3 = 0 after integer division; a len of 0 throws
 * ArithmeticException.
 */
package com.zaldador.decoder;

public class SignalStats {
    public static long sumOfSquares(short[] values, int offset, int len) {
        long sum = 0;
        for (int i = 0; i < len; i++) {
            sum += values[i + offset] * values[i + offset];
        }
        return sum;
    }

    public static long squareOfSumOverLength(short[] values, int offset, int len) {
        long sum = 0;
        for (int i = 0; i < len; i++) {
            sum += values[i + offset];
        }
        return sum * sum / len;
    }

    public static long sumOfSquaredDeviations(short[] values, int offset, int len) {
        return sumOfSquares(values, offset, len) - squareOfSumOverLength(values, offset, len);
    }

    public static long variance(short[] values, int offset, int len) {
        return sumOfSquaredDeviations(values, offset, len) / len;
    }
}
