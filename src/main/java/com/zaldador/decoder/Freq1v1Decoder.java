package com.zaldador.decoder;

/**
 * Demodulates Encoder1v2's layout: 24 samples a bit, bit 0 at harmonic 1 and bit 1 at harmonic 2
 * of 24.
 */
public class Freq1v1Decoder extends Codec {

    @Override
    protected int windowSize() {
        return 24;
    }

    @Override
    protected int zeroHarmonic() {
        return 1;
    }

    @Override
    protected int oneHarmonic() {
        return 2;
    }

    @Override
    protected double sinAt(int i) {
        return Twiddle24.sinAt(i);
    }

    @Override
    protected double cosAt(int i) {
        return Twiddle24.cosAt(i);
    }

    @Override
    public String getName() {
        return "1v2";
    }
}
