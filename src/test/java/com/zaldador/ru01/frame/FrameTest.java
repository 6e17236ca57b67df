/*
 * Checks the byte layouts of Packet and FrameDecoder. On the decoding side it covers
 * FrameDecoder's self-check printout, the repair of the leading 0x01 marker, and the negative
 * codes for a truncated frame, a wrong checksum and an unexpected type. On the encoding side it
 * checks Packet.toBytes with and without a payload, and that length bytes of 128 and above are
 * read as unsigned.
 */
package com.zaldador.ru01.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FrameTest {

    @Test
    public void selfCheckPrintsItsExpectedCodes() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is captured so that main's printout can be compared, and it is restored in
        // the finally block even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            FrameDecoder.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Carriage returns are removed so that the comparison also holds where println writes
        // \r\n.
        assertEquals("bytes1: 0\nbytes2: 0\nbytes3: 0\nbytes4: 0\nbytes5: 0\nbytes6: 0\n", printed.toString().replace("\r", ""));
    }

    @Test
    public void retriesRepairTheMarker() {
        FrameDecoder decoder = new FrameDecoder();
        // a wrong marker is forced to 0x01
        assertEquals(0, decoder.decodeExpecting(new byte[]{0x02, 0x00, 0x05}, (byte) 0x05));
        // a missing marker is prepended
        byte[] missing = {0x04, 0x01, 0x01, 0x02, 0x03, 0x04, 0x0f};
        assertEquals(0, decoder.decode(missing));
        assertArrayEquals(new byte[]{0x01, 0x02, 0x03, 0x04}, decoder.data);
        // The caller's array stays unchanged, so the repair works on a copy.
        assertEquals(0x04, missing[0]);
        // a leading byte before the marker is dropped
        assertEquals(0, decoder.decode(new byte[]{0x01, 0x01, 0x02, 0x03, 0x12, 0x34, 0x4b}));
        assertEquals(0x03, decoder.type);
        assertArrayEquals(new byte[]{0x12, 0x34}, decoder.data);
    }

    @Test
    public void reportsTruncatedBadSumAndOtherType() {
        FrameDecoder decoder = new FrameDecoder();
        // The length byte promises 5 data bytes, but only 1 follows.
        assertEquals(-3, decoder.decode(new byte[]{0x01, 0x05, 0x01, 0x02}));
        // The correct sum is 02 + 07 + 10 + 20 = 39, not 00.
        assertEquals(-4, decoder.decode(new byte[]{0x01, 0x02, 0x07, 0x10, 0x20, 0x00}));
        // The sum is right here, but type 07 differs from the expected 03.
        assertEquals(-5, decoder.decodeExpecting(new byte[]{0x01, 0x02, 0x07, 0x10, 0x20, 0x39}, (byte) 0x03));
    }

    @Test
    public void packetBytesWithAndWithoutPayload() {
        // With no payload, the length byte is 0 and no sum byte follows.
        assertArrayEquals(new byte[]{0x06, 0x00, 0x06}, new Packet(Packet.CMD_VERSION).toBytes());
        Packet packet = new Packet(Packet.CMD_SET_PARAM);
        packet.setPayload(new byte[]{0x12, 0x34});
        // The length byte counts the payload plus its sum byte (3). The third byte is 11 + 03 =
        // 14, and the sum is 12 + 34 = 46.
        assertArrayEquals(new byte[]{0x11, 0x03, 0x14, 0x12, 0x34, 0x46}, packet.toBytes());
    }

    @Test
    public void lengthsOf128AndMoreAreUnsigned() {
        Packet packet = new Packet(Packet.CMD_WRITE_TAG);
        packet.setPayload(new byte[130]);
        // 3 header bytes, 130 payload bytes and 1 sum byte make 134, and the length byte 131 does
        // not fit a signed byte.
        assertEquals(134, packet.toBytes().length);

        byte[] frame = new byte[134];
        frame[0] = 0x01;
        frame[1] = (byte) 130;
        frame[2] = 0x07;
        // All data bytes are zero, so the sum is just length plus type: 130 + 7 = 137, stored as a
        // byte.
        frame[133] = (byte) (130 + 0x07);
        FrameDecoder decoder = new FrameDecoder();
        assertEquals(0, decoder.decode(frame));
        // The length byte 130 is negative as a signed byte, yet all 130 data bytes are read.
        assertEquals(130, decoder.data.length);
    }
}
