/*
 * Builds outgoing command packets from a command byte and, after setPayload, a length byte, a
 * header checksum, the payload and a trailing payload checksum. Without setPayload, toBytes emits
 * only {cmd, 0, cmd}.
 */
package com.zaldador.ru01.frame;

import com.zaldador.decoder.HexUtils;

public class Packet {

    /**
     * Command codes passed to the constructor as cmd.
     */
    public final static byte CMD_READ_PARAM = 0x01;
    public final static byte CMD_SET_PARAM = 0x11;
    public final static byte CMD_BATTERY_BUZZER = 0x02;
    public final static byte CMD_CONTINUOUS_INVENTORY = 0x03;
    public final static byte CMD_INVENTORY = 0x04;
    public final static byte CMD_WRITE_TAG = 0x05;
    public final static byte CMD_VERSION = 0x06;
    public final static byte CMD_READ_TAG = 0x07;
    public final static byte CMD_LOCK_TAG = 0x09;
    public final static byte CMD_KILL_TAG = 0x13;
    public final static byte CMD_SELECT_TAG = 0x15;
    public final static byte CMD_EPC_AND_TID = 0x17;
    public final static byte CMD_TEMPERATURE = 0x18;
    public final static byte CMD_BEEP = 0x19;

    public byte cmd;
    public byte length;
    public byte checksum;
    public byte[] payload;
    public byte crc;

    /**
     * With no payload the length stays 0, so the checksum cmd + length is just cmd.
     */
    public Packet(byte cmd) {
        this.cmd = cmd;
        this.checksum = cmd;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
        // The length counts the payload plus one, so 2 payload bytes give 3.
        this.length = (byte) (payload.length + 1);
        // The header checksum is the byte sum wrapping at 256: cmd 0x11 with length 3 gives 0x14.
        this.checksum = (byte) (cmd + length);

        // This trailing byte covers only the payload, not cmd or length.
        this.crc = HexUtils.checksum(payload, 0, payload.length);
    }

    public byte[] toBytes() {
        if (length == 0) {
            // cmd Length checksum
            return new byte[]{cmd, length, checksum};
        }

        // cmd Length checksum (data) crc; the length byte is unsigned
        byte[] bytes = new byte[(length & 0xff) + 3];
        // The array holds length + 3 bytes, the payload plus four: 2 payload bytes give 6 bytes
        // with crc at index 5.
        bytes[0] = cmd;
        bytes[1] = length;
        bytes[2] = checksum;
        System.arraycopy(payload, 0, bytes, 3, payload.length);
        bytes[bytes.length - 1] = crc;
        return bytes;
    }

}
