/*
 * Holds the sine and cosine of 2πk/73, looked up by index k, for the indices reached as k = 3i and
 * k = 6i with i in 0..72. The table is 72·6 + 1 = 433 long. Where both harmonics reach an index,
 * the two writes agree: sinAt(6) is sin(12π/73) both from i = 2 (harmonic 3) and from i = 1
 * (harmonic 6).
 */
package com.zaldador.decoder;

public final class Twiddle73 {
    private static int SIZE = 73;
    private static int HARMONIC_A = 3;
    private static int HARMONIC_B = 6;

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
