/*
 * Precomputed sin(2πi/24)·j as bytes, for phase steps i of 0..53 and amplitudes j of 0..128.
 * sampleAt mirrors negative amplitudes, and sampleAtShifted adds a quarter period (6 of 24), which
 * gives the cosine; e.g. sampleAt(6, 100) is 100.
 */
package com.zaldador.decoder;

public final class SineTable {
    private static byte[][] table = new byte[54][129];

    static {
        for (int i = 0; i < 54; i++) {
            for (int j = 0; j < 129; j++) {
                // kept within -127..127, so a peak at amplitude 128 and its mirror both fit a byte
                table[i][j] = (byte) Math.max(-127, Math.min(127, Math.sin(2 * Math.PI * i / 24) * j));
            }
        }
    }

    public static byte sampleAt(int i, int j) {
        if (j >= 0) return table[i][j];
        return (byte) -table[i][-j];
    }

    public static byte sampleAtShifted(int i, int j) {
        return sampleAt((i + 6) % 48, j);
    }

    public static void printSelfTest(String[] args) {
        System.out.println(Math.sin(Math.PI / 6) * 2);
        System.out.println(Math.sin(2 * Math.PI + Math.PI / 6) * 2);
    }
}
