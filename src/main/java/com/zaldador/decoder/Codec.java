package com.zaldador.decoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Demodulates Encoder3v6's layout: 73 samples a bit, bit 0 at harmonic 3 and bit 1 at harmonic 6
 * of 73. Subclasses change only the window and the tables.
 */
public class Codec implements Decoder {

    protected int windowSize() {
        return 73;
    }

    protected int zeroHarmonic() {
        return 3;
    }

    protected int oneHarmonic() {
        return 6;
    }

    protected double sinAt(int i) {
        return Twiddle73.sinAt(i);
    }

    protected double cosAt(int i) {
        return Twiddle73.cosAt(i);
    }

    @Override
    public String getName() {
        return "3v6";
    }

    // energy of one harmonic over the window starting at start
    private double energy(short[] samples, int start, int harmonic) {
        double re = 0, im = 0;
        for (int i = 0; i < windowSize(); i++) {
            re += samples[start + i] * cosAt(i * harmonic);
            im += samples[start + i] * sinAt(i * harmonic);
        }
        return re * re + im * im;
    }

    @Override
    public List<List<Boolean>> decode(short[] samples) {
        int size = windowSize();
        List<List<Boolean>> frames = new ArrayList<List<Boolean>>();

        // bit timing: the phase whose windows tell the two tones apart best
        int phase = 0;
        double bestScore = -1;
        int windows = (samples.length - size + 1) / size;
        for (int p = 0; p < size; p++) {
            double score = 0;
            for (int k = 0; k < windows; k++) {
                score += Math.abs(energy(samples, p + k * size, oneHarmonic()) - energy(samples, p + k * size, zeroHarmonic()));
            }
            if (score > bestScore) {
                bestScore = score;
                phase = p;
            }
        }

        windows = (samples.length - phase) / size;
        double[] zeros = new double[windows];
        double[] ones = new double[windows];
        double loudest = 0;
        for (int k = 0; k < windows; k++) {
            zeros[k] = energy(samples, phase + k * size, zeroHarmonic());
            ones[k] = energy(samples, phase + k * size, oneHarmonic());
            loudest = Math.max(loudest, zeros[k] + ones[k]);
        }

        // Leading 1s are the preamble; a frame starts at its first 0 (the start bit). Inside a
        // frame at most ten 1s follow each other, so an eleventh, or silence, ends it.
        List<Boolean> frame = null;
        int run = 0;
        boolean clear = true;
        for (int k = 0; k <= windows; k++) {
            boolean silent = k == windows || zeros[k] + ones[k] < loudest / 16;
            boolean bit = !silent && ones[k] > zeros[k];
            run = bit ? run + 1 : 0;
            if (frame != null && (silent || run > 10)) {
                if (clear && isFramed(frame)) frames.add(frame);
                frame = null;
            }
            if (silent || (frame == null && bit)) continue;

            if (frame == null) {
                frame = new ArrayList<Boolean>();
                clear = true;
            }
            // a tone of the other codec leaves both harmonics strong
            if (Math.min(zeros[k], ones[k]) * 8 > Math.max(zeros[k], ones[k])) clear = false;
            frame.add(bit);
        }
        return frames;
    }

    // at least three bytes (the shortest frame of either layout), and every whole 11-bit group: a
    // 0 start bit, eight data bits, then two 1s
    private static boolean isFramed(List<Boolean> bits) {
        if (bits.size() < 33) return false;
        for (int i = 0; i + 11 <= bits.size(); i += 11) {
            if (bits.get(i) || !bits.get(i + 9) || !bits.get(i + 10)) return false;
        }
        return true;
    }
}
