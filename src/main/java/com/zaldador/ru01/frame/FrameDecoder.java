/*
 * Decodes byte frames laid out as marker, length, type, data and checksum into the public fields
 * of one reusable instance. decode first parses the input as given and, on failure, tries repaired
 * copies in a fixed order: first byte replaced by the 0x01 marker, leading bytes dropped, then a
 * 0x01 marker prepended. The first copy that parses wins; otherwise the code from the unmodified
 * frame is returned. decodeExpecting reads the type field after decode.
 */
package com.zaldador.ru01.frame;

import com.zaldador.checker.FrameChecker;
import com.zaldador.decoder.HexUtils;

public class FrameDecoder implements FrameChecker {

    /**
     * These fields hold the last successful parse; a failed parse returns before assigning any of
     * them.
     */
    public byte marker;
    public byte length;
    public byte type;
    public byte[] data;
    public byte checksum;

    /**
     * Runs decodeExpecting on sample frames, including ones with a wrong or extra leading marker,
     * and prints each result code; bytes6 expects type 0x02.
     */
    public static void main(String[] args) {
        FrameDecoder decoder = new FrameDecoder();
        byte[] bytes1 = new byte[]{0x00, 0x01};
        System.out.println("bytes1: " + decoder.decodeExpecting(bytes1, (byte) 0x01));
        byte[] bytes2 = new byte[]{0x02, 0x00, 0x01};
        System.out.println("bytes2: " + decoder.decodeExpecting(bytes2, (byte) 0x01));
        byte[] bytes3 = new byte[]{0x04, 0x01, 0x01, 0x02, 0x03, 0x04, 0x0f};
        System.out.println("bytes3: " + decoder.decodeExpecting(bytes3, (byte) 0x01));
        byte[] bytes4 = new byte[]{0x01, 0x01, 0x04, 0x01, 0x01, 0x02, 0x03, 0x04, 0x0f};
        System.out.println("bytes4: " + decoder.decodeExpecting(bytes4, (byte) 0x01));
        byte[] bytes5 = new byte[]{0x01, 0x01, 0x01, 0x04, 0x01, 0x01, 0x02, 0x03, 0x04, 0x0f};
        System.out.println("bytes5: " + decoder.decodeExpecting(bytes5, (byte) 0x01));
        byte[] bytes6 = new byte[]{0x01, 0x01, 0x01, 0x03, 0x02, 0x12, 0x34, 0x01, 0x4c};
        System.out.println("bytes6: " + decoder.decodeExpecting(bytes6, (byte) 0x02));
    }

    @Override
    public int decode(byte[] frame) {
        int code = parseFrame(frame);
        // retry with the first byte forced to the standard marker
        if (code != 0 && frame.length > 0 && frame[0] != 0x01) {
            // The repair works on a copy, so the caller's array is left as given.
            byte[] f = new byte[frame.length];
            System.arraycopy(frame, 0, f, 0, frame.length);
            f[0] = 0x01;
            if (parseFrame(f) == 0) {
                return 0;
            }
        }
        // Reached when the marker-replacement retry was skipped or failed.
        if (code != 0 && skipLeadingPrefix(frame) == 0) {
            return 0;
        }
        // retry with a standard marker prepended
        if (code != 0) {
            // Prepending shifts every byte, so {0x04, 0x01, ...} becomes {0x01, 0x04, 0x01, ...}
            // and 0x04 is then read as the length.
            byte[] f = new byte[frame.length + 1];
            f[0] = 0x01;
            System.arraycopy(frame, 0, f, 1, frame.length);
            if (parseFrame(f) == 0) {
                return 0;
            }
        }
        // Every retry failed, so the error from the unmodified frame is reported, not one from a
        // repaired copy.
        return code;
    }

    // returns -5 when the frame parses but carries another type
    public int decodeExpecting(byte[] bytes, byte expectingMessageId) {
        int code = decode(bytes);
        // A non-zero code from decode passes through unchanged; -5 only replaces success.
        if (code == 0 && type != expectingMessageId) {
            code = -5;
        }
        return code;
    }

    public boolean isStandard() {
        return marker == 0x01;
    }

    public boolean isEscape() {
        return marker == -2;
    }

    /**
     * Masking reads the byte as unsigned, so a stored (byte) 0x80 gives 128 rather than -128.
     */
    public int getLength() {
        return length & 0xff;
    }

    // 0 on success; -1 too short, -2 unknown marker, -3 truncated, -4 bad checksum
    private int parseFrame(byte[] frame) {
        if (frame.length < 3) {
            return -1;
        }

        // -2 is the byte 0xFE; such a frame is accepted from its first byte alone and only marker
        // is updated.
        if (frame[0] == -2) {
            marker = frame[0];
            return 0;
        }

        if (frame[0] != 0x01) {
            return -2;
        }

        // A zero length byte skips the size and checksum checks, so {0x01, 0x00, 0x05} parses with
        // type 0x05 and no data copied.
        if (frame[1] != 0) {
            int payloadLength = frame[1] & 0xff;
            // The frame needs marker, length, type, payloadLength data bytes and a checksum: with
            // length 4 that is at least 8 bytes; trailing extras are ignored.
            if (frame.length < payloadLength + 4) {
                return -3;
            }
            // The checksum byte follows the data at index payloadLength + 3 and is compared with
            // HexUtils.checksum taken from the length byte onward.
            byte sum = frame[payloadLength + 3];
            byte checksum = HexUtils.checksum(frame, 1, payloadLength + 2);
            if (sum != checksum) {
                return -4;
            }
        }

        marker = frame[0];
        length = frame[1];
        type = frame[2];

        if (getLength() > 0) {
            data = new byte[getLength()];
            System.arraycopy(frame, 3, data, 0, getLength());
            checksum = frame[getLength() + 3];
        }

        return 0;
    }

    // drops leading bytes while the next one is a standard marker and tries each remainder
    private int skipLeadingPrefix(byte[] frame) {
        // Each pass drops one byte, so {0x01, 0x01, 0x01, 0x04, ...} is tried as {0x01, 0x01,
        // 0x04, ...} and then {0x01, 0x04, ...}; the loop ends once the second byte is not 0x01.
        while (frame.length > 1 && frame[1] == 0x01) {
            byte[] f = new byte[frame.length - 1];
            System.arraycopy(frame, 1, f, 0, frame.length - 1);
            frame = f;
            if (parseFrame(frame) == 0) {
                return 0;
            }
        }
        return -1;
    }

}
