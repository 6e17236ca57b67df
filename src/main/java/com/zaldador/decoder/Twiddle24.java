/*
 * Holds the sine and cosine of 2πk/24, looked up by index k, for the indices reached as k = i and
 * k = 2i with i in 0..23. The table is 23·2 + 1 = 47 long. Where both harmonics reach an index,
 * the two writes agree: index 2 gets sin(4π/24) both from i = 2 (harmonic 1) and from i = 1
 * (harmonic 2).
 */
package com.zaldador.decoder;

public class Twiddle24 {
    private static int SIZE = 24;
    private static int HARMONIC_A = 1;
    private static int HARMONIC_B = 2;

    private static int TABLE_LENGTH = (SIZE - 1) * HARMONIC_B + 1;

    private static double[] sinTable = new double[TABLE_LENGTH];
    private static double[] cosTable = new double[TABLE_LENGTH];

    static {
        for (int i = 0; i < SIZE; i++) {
            double sinA = Math.sin(2 * Math.PI * i * HARMONIC_A / SIZE);
            double sinB = Math.sin(2 * Math.PI * i * HARMONIC_B / SIZE);
            double cosA = Math.cos(2 * Math.PI * i * HARMONIC_A / SIZE);
            double cosB = Math.cos(2 * Math.PI * i * HARMONIC_B / SIZE);
            sinTable[i * HARMONIC_A] = sinA;
            sinTable[i * HARMONIC_B] = sinB;
            cosTable[i * HARMONIC_A] = cosA;
            cosTable[i * HARMONIC_B] = cosB;
        }
    }

    public static double sinAt(int i) {
        return sinTable[i];
    }

    public static double cosAt(int i) {
        return cosTable[i];
    }
}
