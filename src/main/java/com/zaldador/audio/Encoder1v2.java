/*
 * Turns bytes into audio samples: a preamble of one-bits, then for each byte a zero start bit,
 * eight data bits from the least significant, and two one-bits. Each bit is played as one fixed
 * 24-sample block. The shared ShortBuffer is cleared and refilled on every call and the result is
 * a fresh array, so the same encoder can be reused for the next message.
 */
package com.zaldador.audio;

import android.os.Build;

import com.zaldador.decoder.ShortBuffer;

public class Encoder1v2 implements AudioCodec {
    protected static final int PREAMBLE_LENGTH = selectPreambleLength();

    /**
     * Build.BRAND is compared in lower case; one brand gets 22 preamble bits, every other brand
     * 11.
     */
    private static int selectPreambleLength() {//根据品牌meizu和其他设备预设不同的前置音
        String brand = Build.BRAND.toLowerCase();
        if (brand.equals("meizu")) {
            return 22;
        }

        return 11;
    }

    protected static final short[] SINE_TONE = {// 1 2
            0, 8480, 16383, 23169, 28377, 31650, 32767, 31650, 28377, 23169, 16383, 8480,
            0, -8480, -16383, -23169, -28377, -31650, -32767, -31650, -28377, -23169, -16383, -8480
    };

    protected static final short[] COSINE_TONE = {// 1 2
            0, 16383, 28377, 32767, 28377, 16383, 0, -16383, -28377, -32767, -28377, -16383,
            0, 16383, 28377, 32767, 28377, 16383, 0, -16383, -28377, -32767, -28377, -16383
    };

    protected ShortBuffer buffer;

    public Encoder1v2() {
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

        // Output length is (preamble + 11 per byte) × 24 samples: two bytes with 11 preamble bits
        // give 33 × 24 = 792.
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
    }

    @Override
    public String getName() {
        return "1v2";
    }
}
