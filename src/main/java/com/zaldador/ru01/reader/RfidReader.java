/*
 * Drives an RFID reader over an audio link. Each public operation builds a Packet for one command
 * and plays its bytes through feedAudio. It then reads back one audio frame and decodes it with a
 * FrameDecoder that must match the command sent. Operations are bracketed by beginTask and
 * endTask, and the overridden beginTask refuses to run while continuous inventory is active, so
 * the volatile readingEpc flag shared with the background thread keeps single commands and
 * continuous reading apart. getVersion decides whether tag reports carry four extra RSSI bytes,
 * and open clears that choice, so getVersion belongs after open and before any inventory.
 */
package com.zaldador.ru01.reader;

import android.content.Context;

import com.zaldador.audio.AudioService;
import com.zaldador.audio.DeviceException;
import com.zaldador.audio.ErrorCodes;
import com.zaldador.log.Logger;
import com.zaldador.decoder.Codec;
import com.zaldador.decoder.Freq1v1Decoder;
import com.zaldador.decoder.HexUtils;
import com.zaldador.ru01.ZaldaDorService;
import com.zaldador.ru01.frame.FrameDecoder;
import com.zaldador.ru01.frame.Packet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class RfidReader extends AudioService {
    /**
     * True while continuous inventory runs. It is written by caller threads (setInventory, close)
     * and read by the background loop, hence volatile, and while it is set beginTask rejects every
     * other operation.
     */
    private volatile boolean readingEpc;
    /**
     * Called from the background thread once per tag. notifyTags invokes it directly, so it is
     * expected to be set before setInventory starts continuous reading.
     */
    private InventoryListener listener;
    private Thread readerThread;
    /**
     * Set only by getVersion and cleared by open. It selects which tag record layout parseTags
     * expects and whether TagInfo.rssi gets a value.
     */
    private boolean rssiEnabled = false;

    public boolean isRssiEnabled() {
        return rssiEnabled;
    }

    public RfidReader(Context context) {
        this(context, 0);
    }

    /**
     * Installs FrameDecoder as the frame checker and both demodulators on the inherited processor,
     * so received audio can be turned into frames that receiveResponse can decode.
     */
    public RfidReader(Context context, int flags) {
        super(context, flags, "", "");
        processor.setChecker(new FrameDecoder());
        processor.addDemodulator(new Codec());
        processor.addDemodulator(new Freq1v1Decoder());
    }

    @Override
    public synchronized void open() {
        // A newly opened device starts with the plain EPC layout until getVersion reports
        // otherwise.
        rssiEnabled = false;
        super.open();
    }

    @Override
    public synchronized void close() {
        // Clearing the flag before closing lets the background loop leave at its next check of
        // readingEpc.
        readingEpc = false;
        super.close();
    }

    public void setReaderListener(InventoryListener l) {
        this.listener = l;
    }

    /**
     * Unlike the other commands, this one also wraps the exchange in startTestObject and
     * stopTestObject. It calls markTestFailed before rethrowing any DeviceException.
     */
    public int readParam() throws DeviceException {
        beginTask();
        startTestObject(Packet.CMD_READ_PARAM);

        try {
            Packet req = new Packet(Packet.CMD_READ_PARAM);
            feedAudio(req.toBytes());
            FrameDecoder resp = receiveResponse(defaultTimeoutMs, req.cmd);
            if (resp.length != 4) {
                throw new DeviceException(ErrorCodes.ERROR_LENGTH, "invalid len: " + resp.length);
            }

            // big endian
            int param = 0;
            // The reply is assembled most significant byte first, so bytes 01 02 03 04 give
            // 0x01020304. The & 0xff keeps a negative byte from sign-extending over the higher
            // bits.
            for (int i = 0; i < 4; i++) {
                param |= (resp.data[i] & 0xff) << (24 - i * 8);
            }
            return param;

        } catch (DeviceException e) {
            markTestFailed();
            throw e;
        } finally {
            stopTestObject();
            endTask();
        }
    }

    /**
     * Only the low 32 bits of the long are sent, most significant first; for example 0x100000005
     * is sent as 00 00 00 05. The reply is checked only by receiveResponse's decode.
     */
    public void setParam(long param) throws DeviceException {
        beginTask();
        try {
            Packet req = new Packet(Packet.CMD_SET_PARAM);
            byte[] data = new byte[4];
            for (int i = 0; i < 4; i++) {
                data[i] = (byte) (param >> (24 - i * 8));
            }
            req.setPayload(data);

            feedAudio(req.toBytes());
            receiveResponse(defaultTimeoutMs, req.cmd);
        } finally {
            endTask();
        }
    }

    public byte[] readSensor() throws DeviceException {
        beginTask();
        try {
            Packet req = new Packet(Packet.CMD_BATTERY_BUZZER);
            feedAudio(req.toBytes());
            FrameDecoder resp = receiveResponse(defaultTimeoutMs, req.cmd);
            assertLength(resp.length, 3);

            // Bytes 0 and 1 combine as hundreds plus units, then the result is offset and scaled
            // and clamped to 0..100. For example 4 and 10 give 410, minus 360 is 50, times 2.5 is
            // 125, clamped to 100. The second result byte is reply byte 2 copied unchanged.
            byte[] result = new byte[2];
            int temp = (resp.data[0] & 0xff) * 100 + (resp.data[1] & 0xff);
            temp -= 360;
            result[0] = (byte) Math.max(Math.min(temp * 2.5, 100), 0);
            result[1] = resp.data[2];
            return result;

        } finally {
            endTask();
        }
    }

    public void setMode(byte mode) throws DeviceException {
        beginTask();
        try {
            Packet req = new Packet(Packet.CMD_BATTERY_BUZZER);
            req.setPayload(new byte[]{mode});
            feedAudio(req.toBytes());

            FrameDecoder resp = receiveResponse(defaultTimeoutMs, req.cmd);
            assertLength(resp.length, 3);

        } finally {
            endTask();
        }
    }

    public String getVersion() throws DeviceException {
        beginTask();
        try {
            Packet req = new Packet(Packet.CMD_VERSION);
            feedAudio(req.toBytes());

            FrameDecoder resp = receiveResponse(defaultTimeoutMs, req.cmd);
            assertAtLeast(resp.getLength(), 8);

            // The comparison is on a signed byte, so values 0x80..0xFF are negative and never
            // enable RSSI. A lower value does not clear a flag set earlier; only open does that.
            if (resp.data[7] > 50) {
                rssiEnabled = true;
            }

            StringBuilder builder = new StringBuilder();
            // Each byte becomes one char as-is, so negative bytes widen to chars in the
            // U+FF80..U+FFFF range rather than being decoded as text.
            for (byte ch : resp.data) {
                builder.append((char) ch);
            }
            return builder.toString();
        } finally {
            endTask();
        }
    }

    public void setInventory(byte mode) throws DeviceException {
        // Calls the superclass beginTask directly, skipping this class's busy check; that is what
        // lets a stop request get through while readingEpc is set.
        super.beginTask();
        try {
            // stop continuous reading
            if (mode != 0x01) {
                readingEpc = false;
                reader.clearQueue();

                // this tip command cannot care about result.
                for (int i = 0; i < 5; ++i) {
                    try {
                        Packet req = new Packet(Packet.CMD_CONTINUOUS_INVENTORY);
                        req.setPayload(new byte[]{mode});
                        feedAudio(req.toBytes());
                        FrameDecoder resp = receiveResponse(defaultTimeoutMs, req.cmd);
                        assertLength(resp.getLength(), 0);
                        break;
                    } catch (DeviceException e) {
                        Logger.error("set read epc status error: " + e.getMessage());
                    }
                }
            } else {
                // A second start while the loop is running is rejected here, because the busy
                // check in the overridden beginTask was bypassed above.
                if (readingEpc) {
                    throw new DeviceException(ErrorCodes.ERROR_BUSY, "device is busy reading epc.");
                }

                // start continuous reading on a background thread
                Packet req = new Packet(Packet.CMD_CONTINUOUS_INVENTORY);
                req.setPayload(new byte[]{mode});
                feedAudio(req.toBytes());
                FrameDecoder resp = receiveResponse(defaultTimeoutMs, req.cmd);
                assertLength(resp.length, 0);
                // The flag is set only after the device acknowledges with an empty payload. If
                // that fails, the exception propagates and no thread is started.
                readingEpc = true;
                // Each pass of the loop waits up to defaultTimeoutMs for a tag frame. endTask runs
                // in the finally below right after start, so the thread reads outside any task
                // bracket.
                readerThread = new Thread() {
                    @Override
                    public void run() {
                        Logger.debug("");
                        while (readingEpc) {
                            notifyTags(Packet.CMD_CONTINUOUS_INVENTORY);
                        }
                        Logger.debug("");
                    }
                };
                readerThread.start();
            }
        } finally {
            endTask();
        }
    }

    /**
     * Two frames are read: first an acknowledgement with an empty payload, then, inside parseTags,
     * the frame holding the tag list.
     */
    public List<TagInfo> readTags() throws DeviceException {
        beginTask();
        try {
            Packet req = new Packet(Packet.CMD_INVENTORY);
            feedAudio(req.toBytes());

            FrameDecoder resp = receiveResponse(defaultTimeoutMs, req.cmd);
            assertLength(resp.length, 0);

            return parseTags(Packet.CMD_INVENTORY);
        } finally {
            endTask();
        }
    }

    public void writeMemory(byte bank, short wordOffset, byte wordCount, byte[] data) throws DeviceException {
        beginTask();
        try {
            Packet req = new Packet(Packet.CMD_WRITE_TAG);
            // Payload layout is bank, offset high byte, offset low byte, word count, then data; an
            // offset of 0x0102 is sent as 01 02.
            byte[] payload = new byte[4 + data.length];
            payload[0] = bank;
            payload[1] = (byte) ((wordOffset >> 8) & 0xff);
            payload[2] = (byte) ((wordOffset) & 0xff);
            payload[3] = wordCount;
            System.arraycopy(data, 0, payload, 4, data.length);

            req.setPayload(payload);

            feedAudio(req.toBytes());
            FrameDecoder resp = receiveResponse(defaultTimeoutMs, req.cmd);
            // The reply must be exactly two status bytes, and checkDeviceError throws unless both
            // are zero.
            assertLength(resp.length, 2);
            checkDeviceError(resp.data);
        } finally {
            endTask();
        }
    }

    /**
     * Uses the same command as writeMemory but sends a one-byte offset, so the payload is one byte
     * shorter.
     */
    public void writeBlock(byte bank, byte wordOffset, byte wordCount, byte[] data) throws DeviceException {
        beginTask();
        try {
            Packet req = new Packet(Packet.CMD_WRITE_TAG);
            byte[] payload = new byte[3 + data.length];
            payload[0] = bank;
            payload[1] = wordOffset;
            payload[2] = wordCount;
            System.arraycopy(data, 0, payload, 3, data.length);

            req.setPayload(payload);

            feedAudio(req.toBytes());
            FrameDecoder resp = receiveResponse(defaultTimeoutMs, req.cmd);
            assertLength(resp.length, 2);
            checkDeviceError(resp.data);
        } finally {
            endTask();
        }
    }

    public byte[] readMemory(byte bank, short wordOffset, byte wordCount) throws DeviceException {
        beginTask();
        try {
            Packet req = new Packet(Packet.CMD_READ_TAG);
            byte[] payload = new byte[4];
            payload[0] = bank;
            payload[1] = (byte) ((wordOffset >> 8) & 0xff);
            payload[2] = (byte) ((wordOffset) & 0xff);
            payload[3] = wordCount;

            req.setPayload(payload);

            feedAudio(req.toBytes());
            FrameDecoder resp = receiveResponse(defaultTimeoutMs, req.cmd);
            assertAtLeast(resp.getLength(), 2);
            checkDeviceError(resp.data);

            // The result is the reply without its two leading status bytes; a reply of exactly two
            // bytes yields an empty array.
            byte[] content = new byte[resp.getLength() - 2];
            System.arraycopy(resp.data, 2, content, 0, resp.getLength() - 2);
            return content;
        } finally {
            endTask();
        }
    }

    /**
     * Same command as readMemory, with a three-byte payload carrying byte offset and byte count.
     */
    public byte[] readMemoryBytes(byte bank, byte byteOffset, byte byteCount) throws DeviceException {
        beginTask();
        try {
            Packet req = new Packet(Packet.CMD_READ_TAG);
            byte[] payload = new byte[3];
            payload[0] = bank;
            payload[1] = byteOffset;
            payload[2] = byteCount;

            req.setPayload(payload);

            feedAudio(req.toBytes());
            FrameDecoder resp = receiveResponse(defaultTimeoutMs, req.cmd);
            assertAtLeast(resp.getLength(), 2);
            checkDeviceError(resp.data);

            byte[] content = new byte[resp.getLength() - 2];
            System.arraycopy(resp.data, 2, content, 0, resp.getLength() - 2);
            return content;
        } finally {
            endTask();
        }
    }

    public void lockTag(int pwd, byte mem, byte lock) throws DeviceException {
        beginTask();
        try {
            Packet req = new Packet(Packet.CMD_LOCK_TAG);
            byte[] payload = new byte[6];
            // The password is sent big-endian, so 0x12345678 goes out as 12 34 56 78.
            payload[0] = (byte) ((pwd >> 24) & 0xff);
            payload[1] = (byte) ((pwd >> 16) & 0xff);
            payload[2] = (byte) ((pwd >> 8) & 0xff);
            payload[3] = (byte) ((pwd) & 0xff);
            payload[4] = mem;
            payload[5] = lock;

            req.setPayload(payload);

            feedAudio(req.toBytes());
            FrameDecoder resp = receiveResponse(defaultTimeoutMs, req.cmd);
            assertLength(resp.length, 2);
            checkDeviceError(resp.data);
        } finally {
            endTask();
        }
    }

    public void resetTag(int pwd) throws DeviceException {
        beginTask();
        try {
            Packet req = new Packet(Packet.CMD_KILL_TAG);
            byte[] payload = new byte[4];
            payload[0] = (byte) ((pwd >> 24) & 0xff);
            payload[1] = (byte) ((pwd >> 16) & 0xff);
            payload[2] = (byte) ((pwd >> 8) & 0xff);
            payload[3] = (byte) ((pwd) & 0xff);

            req.setPayload(payload);

            feedAudio(req.toBytes());
            FrameDecoder resp = receiveResponse(defaultTimeoutMs, req.cmd);
            assertLength(resp.length, 2);
            checkDeviceError(resp.data);
        } finally {
            endTask();
        }
    }

    public void writeWord(int pwd, byte[] word) throws DeviceException {
        beginTask();
        try {
            Packet req = new Packet(Packet.CMD_SELECT_TAG);
            byte[] payload = new byte[4 + word.length];
            payload[0] = (byte) ((pwd >> 24) & 0xff);
            payload[1] = (byte) ((pwd >> 16) & 0xff);
            payload[2] = (byte) ((pwd >> 8) & 0xff);
            payload[3] = (byte) ((pwd) & 0xff);

            System.arraycopy(word, 0, payload, 4, word.length);

            req.setPayload(payload);

            feedAudio(req.toBytes());
            FrameDecoder resp = receiveResponse(defaultTimeoutMs, req.cmd);
            assertLength(resp.length, 2);
            checkDeviceError(resp.data);
        } finally {
            endTask();
        }
    }

    public byte[][] getTagInfo(int pwd) throws DeviceException {
        beginTask();
        try {
            Packet req = new Packet(Packet.CMD_EPC_AND_TID);
            req.setPayload(new byte[0]);

            feedAudio(req.toBytes());
            FrameDecoder resp = receiveResponse(defaultTimeoutMs, req.cmd);
            // Reply layout is two status bytes, eight bytes kept as tid, and everything after them
            // as epc. The returned pair puts epc first, and a 10-byte reply gives an empty epc.
            assertAtLeast(resp.getLength(), 10);
            checkDeviceError(resp.data);

            byte[] tid = new byte[8];
            byte[] epc = new byte[resp.getLength() - 10];
            System.arraycopy(resp.data, 2, tid, 0, 8);
            System.arraycopy(resp.data, 10, epc, 0, resp.getLength() - 10);

            return new byte[][]{epc, tid};
        } finally {
            endTask();
        }
    }

    public byte[] readTid() throws DeviceException {
        beginTask();
        try {
            Packet req = new Packet(Packet.CMD_TEMPERATURE);
            feedAudio(req.toBytes());

            FrameDecoder resp = receiveResponse(defaultTimeoutMs, req.cmd);
            assertAtLeast(resp.getLength(), 2);
            checkDeviceError(resp.data);

            // Everything after the two status bytes is returned.
            byte[] content = new byte[resp.getLength() - 2];
            System.arraycopy(resp.data, 2, content, 0, resp.getLength() - 2);
            return content;
        } finally {
            endTask();
        }
    }

    public void setBeep(byte beep) throws DeviceException {
        beginTask();
        try {
            Packet req = new Packet(Packet.CMD_BEEP);
            req.setPayload(new byte[]{beep});
            feedAudio(req.toBytes());
            FrameDecoder resp = receiveResponse(defaultTimeoutMs, req.cmd);
            assertLength(resp.length, 2);
            checkDeviceError(resp.data);
        } finally {
            endTask();
        }
    }

    @Override
    protected synchronized void beginTask() throws DeviceException {
        if (readingEpc) {
            throw new DeviceException(ErrorCodes.ERROR_BUSY, "device is busy reading epc");
        }
        super.beginTask();
    }

    /**
     * The frame starts with a tag count. Each record is a length byte L, then L bytes, then one
     * more byte that is skipped, so a record spans L + 2. With RSSI, the last four of the L bytes
     * are RSSI: for count 1 and L = 16, the epc is 12 bytes at positions 2..13, rssi is at 14..17,
     * and pos moves from 1 to 19.
     */
    private List<TagInfo> parseTags(byte cmd) throws DeviceException {
        try {
            List<TagInfo> tags = new ArrayList<>();
            FrameDecoder resp = receiveResponse(defaultTimeoutMs, cmd);
            assertAtLeast(resp.getLength(), 1);
            int num = resp.data[0] & 0xff;
            int pos = 1;
            if (rssiEnabled) {
                for (int i = 0; i < num; ++i) {
                    assertAtLeast(resp.getLength(), pos + 1);
                    int epcLen = resp.data[pos] & 0xff;
                    int size = epcLen + 2;
                    // This bound also covers the skipped trailing byte, so a record missing only
                    // that byte is still rejected.
                    assertAtLeast(resp.getLength(), pos + size);

                    byte[] epc = new byte[epcLen - 4];
                    System.arraycopy(resp.data, pos + 1, epc, 0, epcLen - 4);

                    byte[] rssi = new byte[4];
                    System.arraycopy(resp.data, pos + 1 + epcLen - 4, rssi, 0, 4);

                    TagInfo t = new TagInfo();
                    t.epc = epc;
                    t.rssi = calculateRssi(rssi);
                    tags.add(t);

                    pos += size;
                }
            } else {
                for (int i = 0; i < num; ++i) {
                    assertAtLeast(resp.getLength(), pos + 1);
                    int epcLen = resp.data[pos] & 0xff;
                    int size = epcLen + 2;
                    assertAtLeast(resp.getLength(), pos + size);
                    byte[] epc = new byte[epcLen];
                    System.arraycopy(resp.data, pos + 1, epc, 0, epcLen);

                    TagInfo t = new TagInfo();
                    t.epc = epc;
                    tags.add(t);

                    pos += size;
                }
            }

            return tags;
        } catch (DeviceException e) {
            // Every DeviceException here, whether a timeout, a failed decode or a short record, is
            // reported as no tag.
            throw new DeviceException(ZaldaDorService.ERROR_INVENTORY_NOTAG, "no tag");
        }
    }

    private void notifyTags(byte cmd) {
        // VAD is enabled before every read, so each pass of the background loop sets it again.
        reader.setVadEnabled(true);
        try {
            for (TagInfo tag : parseTags(cmd)) {
                listener.onInventory(tag.epc, tag.rssi);
            }
        } catch (DeviceException e) {
            // no tags. ignore it.
        }
    }

    /**
     * The bytes form two pairs, first with third and second with fourth. Each pair gives a level
     * of 20·log10(first) minus second minus 63 (both constants). The two levels are combined as a
     * root sum of squares in linear terms and converted back to dB. For example mzp 100, mhz 0 and
     * fzp 0 give a1 = 40 − 63 = −23 and b2 = 0, so the result is −23.0.
     */
    private double calculateRssi(byte[] rssi) {
        int mzp = rssi[0] & 0xff;
        int fzp = rssi[1] & 0xff;
        int mhz = rssi[2] & 0xff;
        int fhz = rssi[3] & 0xff;
        int rspGain = 30;
        int adcPga = 33;

        try {
            double a1 = 20 * Math.log10(mzp) - mhz - adcPga - rspGain;
            double b1 = 20 * Math.log10(fzp) - fhz - adcPga - rspGain;
            double a2 = Math.pow(10, a1 / 20);
            double b2 = Math.pow(10, b1 / 20);
            double sqrt = Math.sqrt(Math.pow(a2, 2) + Math.pow(b2, 2));
            double result = 20 * Math.log10(sqrt);

            // RoundingMode.UP rounds away from zero, so −52.31 becomes −52.4. If both magnitude
            // bytes are zero the result is −Infinity, BigDecimal throws NumberFormatException, and
            // the catch returns 0.
            BigDecimal bd = new BigDecimal(result);
            bd = bd.setScale(1, RoundingMode.UP);
            return bd.doubleValue();
        } catch (Exception e) {
            Logger.error("calculate rssi error: " + e.getMessage());
            return 0;
        }
    }

    public static class TagInfo {
        /**
         * rssi stays 0.0 when rssiEnabled is false, since parseTags fills it only in the RSSI
         * layout.
         */
        public byte[] epc;
        public double rssi;
    }

    /**
     * Blocks in readAudio for up to timeout. A nonzero decode status becomes ERROR_COMMUNICATION
     * carrying that status, and an escape reply becomes ERROR_DEVICE_NOASK. Each call decodes into
     * a fresh FrameDecoder.
     */
    private FrameDecoder receiveResponse(int timeout, byte cmd) throws DeviceException {
        byte[] audioFrame = readAudio(timeout);

        FrameDecoder resp = new FrameDecoder();
        int status = resp.decodeExpecting(audioFrame, cmd);
        if (status != 0) {
            throw new DeviceException(ErrorCodes.ERROR_COMMUNICATION, "read failed: " + status);
        }

        if (resp.isEscape()) {
            throw new DeviceException(ZaldaDorService.ERROR_DEVICE_NOASK, "reply noask");
        }

        return resp;
    }

    @Override
    protected void checkDeviceError(byte[] data) throws DeviceException {
        if (data[0] != 0x00 || data[1] != 0x00) {
            throw new DeviceException(ErrorCodes.ERROR_DEVICE_FAILED, "device failed: " + HexUtils.toHex(data, 0, 2));
        }
    }

    /**
     * Invoked on the background inventory thread, not on the thread that called setInventory.
     */
    public interface InventoryListener {
        void onInventory(byte[] epc, double rssi);
    }
}
