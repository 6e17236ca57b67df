/*
 * Checks MultiDecoder with FrameDecoder as checker and both FSK codecs. A frame encoded by
 * Encoder3v6 or Encoder1v2 and cut at several start samples decodes back unchanged. A broken sum
 * or plain silence gives null. The codec that succeeded last is tried first next time. Two
 * SineTable peak samples come out as 127.
 */
package com.zaldador.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zaldador.decoder.Codec;
import com.zaldador.decoder.Freq1v1Decoder;
import com.zaldador.decoder.SineTable;
import com.zaldador.ru01.frame.FrameDecoder;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemodulatorTest {
    // FrameDecoder's layout: {0x01, length, type, data..., byte sum of length..data}
    private static final byte[] FRAME = {0x01, 0x03, 0x02, 0x12, 0x34, (byte) 0xFF, 0x4A};

    /**
     * Index 0 counts calls to Codec (3v6) and index 1 counts Freq1v1Decoder (1v2). The counts are
     * per test, since JUnit builds a new instance for each test.
     */
    private final int[] calls = new int[2];

    // as RfidReader builds it, with demodulators that count their calls
    private MultiDecoder processor() {
        // Codec is added first, and winnerIsTriedFirstNextTime counts calls on the basis of that
        // order.
        MultiDecoder processor = new MultiDecoder();
        processor.setChecker(new FrameDecoder());
        processor.addDemodulator(new Codec() {
            @Override public List<List<Boolean>> decode(short[] samples) { calls[0]++; return super.decode(samples); }
        });
        processor.addDemodulator(new Freq1v1Decoder() {
            @Override public List<List<Boolean>> decode(short[] samples) { calls[1]++; return super.decode(samples); }
        });
        return processor;
    }

    // cut as the readers cut: from the first sample above 4095 at or after start, then silence
    private static short[] segment(short[] encoded, int start) {
        while (Math.abs(encoded[start]) <= 4095) start++;
        // The skipping loop has no bound, so some sample at or after start must exceed 4095. The
        // copy drops the quiet lead-in and adds 120 zero samples after the signal.
        return Arrays.copyOf(Arrays.copyOfRange(encoded, start, encoded.length), encoded.length - start + 120);
    }

    @Test
    public void bothCodecsDecodeFromAnyStartingSample() {
        MultiDecoder processor = processor();
        // 37 is about half of a 73-sample bit, and below 13 is about half of a 24-sample bit, so
        // the bit-phase search has to find timing that is off the grid.
        for (int start : new int[]{0, 37, 2000}) {
            assertArrayEquals(FRAME, processor.decode(segment(new Encoder3v6().encode(FRAME), start)));
        }
        for (int start : new int[]{0, 13, 150}) {
            assertArrayEquals(FRAME, processor.decode(segment(new Encoder1v2().encode(FRAME), start)));
        }
    }

    @Test
    public void wrongSumGivesNull() {
        byte[] bad = FRAME.clone();
        // The sum 0x4A becomes 0x4B, so FrameDecoder rejects the frame.
        bad[6]++;
        assertNull(processor().decode(segment(new Encoder3v6().encode(bad), 0)));
        // 4000 zero samples contain no frame.
        assertNull(processor().decode(new short[4000]));
    }

    @Test
    public void winnerIsTriedFirstNextTime() {
        MultiDecoder processor = processor();
        short[] fsk1v2 = segment(new Encoder1v2().encode(FRAME), 0);
        // Codec is tried first and fails, then 1v2 decodes, giving {1,1}. On the repeat only the
        // winner, 1v2, runs, giving {1,2}. For 3v6, 1v2 is tried first and fails, then Codec
        // succeeds, giving {2,3}.
        processor.decode(fsk1v2);
        assertArrayEquals(new int[]{1, 1}, calls);
        assertArrayEquals(FRAME, processor.decode(fsk1v2));
        assertArrayEquals(new int[]{1, 2}, calls);
        assertArrayEquals(FRAME, processor.decode(segment(new Encoder3v6().encode(FRAME), 0)));
        assertArrayEquals(new int[]{2, 3}, calls);
        // 3v6 won last, so only Codec runs: calls[0] reaches 3 and calls[1] stays 3.
        processor.decode(segment(new Encoder3v6().encode(FRAME), 0));
        assertEquals(3, calls[0]);
        assertEquals(3, calls[1]);
    }

    @Test
    public void sineTablePeaksAtFullAmplitudeKeepTheirSign() {
        assertEquals(127, SineTable.sampleAt(6, 128));
        assertEquals(127, SineTable.sampleAt(18, -128));
    }
}
