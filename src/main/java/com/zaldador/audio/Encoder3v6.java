/*
 * Uses the same framing as Encoder1v2, but with an 88-bit preamble, and each bit is written as
 * three copies of a 24-sample block plus one zero sample. Output comes from a reused ShortBuffer
 * that is cleared at the start of each call and copied out at the end.
 */
package com.zaldador.audio;

import com.zaldador.decoder.ShortBuffer;

public class Encoder3v6 implements AudioCodec {
    protected static final int PREAMBLE_LENGTH = 88;

    protected static final short[] SINE_TONE = {// 3 6
            0, 8480, 16383, 23169, 28377, 31650, 32767, 31650, 28377, 23169, 16383, 8480,
            0, -8480, -16383, -23169, -28377, -31650, -32767, -31650, -28377, -23169, -16383, -8480
    };

    protected static final short[] COSINE_TONE = {// 3 6
            0, 16383, 28377, 32767, 28377, 16383, 0, -16383, -28377, -32767, -28377, -16383,
            0, 16383, 28377, 32767, 28377, 16383, 0, -16383, -28377, -32767, -28377, -16383
    };

    public static void printSelfTest(String[] args) {
    }

    protected ShortBuffer buffer;

    public Encoder3v6() {
        this.buffer = new ShortBuffer(1 << 16);
    }

    public short[] encode(byte[] data) {
        return decode(data, 0, data.length);
    }

    @Override
    public short[] decode(byte[] data, int offset, int length) {
        buffer.clear();
        for (int i = 0; i < PREAMBLE_LENGTH; i++) {// 前导位，全部为1
            appendBit(true);
        }

        // One byte gives (88 + 11) × 73 = 7227 samples; up to 73 bytes, 891 bits, fit in the
        // initial 65536 slots before the buffer grows.
        for (int i = 0; i < length; i++) {// 按照"起始位0+8位数据+两个1"的模式进行封包
            // 起始位
            appendBit(false);
            // 有效数据，低位在前
            for (int bit = 0; bit < 8; bit++) {
                appendBit(((data[i + offset] >> bit) & 1) == 1);
            }

            // 补一个1
            appendBit(true);

            // 停止位
            appendBit(true);
        }
        return buffer.toArray();
    }

    protected void appendBit(boolean b) {
        buffer.append(b ? COSINE_TONE : SINE_TONE);
        buffer.append(b ? COSINE_TONE : SINE_TONE);
        buffer.append(b ? COSINE_TONE : SINE_TONE);
        // The trailing zero makes each bit 73 samples rather than 72.
        buffer.append((short) 0);
    }

    @Override
    public String getName() {
        return "3v6";
    }

}
