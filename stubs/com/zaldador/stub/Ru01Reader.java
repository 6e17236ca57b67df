/*
 * Stand-in, not the real thing: the RU01 RFID reader on the headset jack. It hears what the phone
 * plays (Ru01Speaker), cuts it into bursts at silence, reads each burst with the library's own
 * MultiDecoder and Packet's layout, and answers in FrameDecoder's layout, encoded with Encoder3v6,
 * through ShadowAudioRecord's source at real-time pace (zeros while it has nothing to say).
 * Its answers come from the state below, which its commands read and change. Memory offsets and
 * counts are in 16-bit words.
 */
package com.zaldador.stub;

import com.zaldador.audio.Encoder3v6;
import com.zaldador.audio.MultiDecoder;
import com.zaldador.checker.FrameChecker;
import com.zaldador.decoder.Codec;
import com.zaldador.decoder.Freq1v1Decoder;
import com.zaldador.decoder.HexUtils;
import com.zaldador.decoder.ShortBuffer;
import com.zaldador.ru01.frame.Packet;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowAudioRecord;

public class Ru01Reader implements FrameChecker {
    public static final int RATE = 44100;
    private static final int QUIET = 200;
    private static final byte[] OK = {0x00, 0x00};
    // an error status with one byte set, as AudioService.checkDeviceError reads 00 01
    private static final byte[] NO_TAG = {0x00, 0x01};
    private static final byte[] REFUSED = {0x01, 0x04};
    private static volatile Ru01Reader current;

    public static class Tag {
        public byte[] epc;
        public byte[] tid;
        public byte[] temperature;
        public byte[] rssi;
        public boolean locked;
        public final byte[][] banks = new byte[4][32];

        public Tag(byte[] epc, byte[] tid, byte[] temperature, byte[] rssi) {
            this.epc = epc;
            this.tid = tid;
            this.temperature = temperature;
            this.rssi = rssi;
        }
    }

    // the eighth character of the version turns RSSI on when above '2'
    public volatile String version = "RU01-V12";
    public volatile int param = 0x00A1B2C3;
    // the battery as readSensor's two bytes: volts, hundredths
    public volatile int volts = 3, hundredths = 95;
    public volatile byte buzzer = 1;
    public volatile boolean silent;
    public final List<Tag> tags = new ArrayList<Tag>();
    // every request heard, as decoded
    public final List<byte[]> requests = new CopyOnWriteArrayList<byte[]>();

    private Tag selected;
    private boolean continuous;
    private final MultiDecoder ear = new MultiDecoder();
    private final Encoder3v6 voice = new Encoder3v6();
    private final ShortBuffer burst = new ShortBuffer();
    private int quiet;
    private short[] speech = new short[0];
    private int spoken;
    private volatile long heard, recorded;

    /**
     * Plugs a fresh reader in: the speaker reaches it and every AudioRecord hears it.
     */
    public static Ru01Reader install() {
        Ru01Reader reader = new Ru01Reader();
        reader.tags.add(new Tag(new byte[]{(byte) 0xE2, 0x00, 0x00, 0x17, 0x22, 0x0A, 0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB},
                new byte[]{(byte) 0xE2, (byte) 0x80, 0x11, 0x60, 0x20, 0x00, 0x12, 0x34}, new byte[]{0x01, 0x2C}, new byte[]{0x40, 0x30, 0x10, 0x12}));
        reader.tags.add(new Tag(new byte[]{0x30, 0x08, 0x33, (byte) 0xB2, (byte) 0xDD, (byte) 0xD9, 0x01, 0x40},
                new byte[]{(byte) 0xE2, (byte) 0x80, 0x11, 0x60, 0x20, 0x00, 0x56, 0x78}, new byte[]{0x00, 0x00}, new byte[]{0x20, 0x10, 0x08, 0x06}));
        current = reader;
        ShadowAudioRecord.setSourceProvider(record -> reader.new Microphone());
        return reader;
    }

    static Ru01Reader current() {
        return current;
    }

    // waits until samples queued after due would have played or been recorded; returns the new due
    static long pace(long due, int samples) {
        due = Math.max(due, System.nanoTime()) + samples * 1000000000L / RATE;
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1000000, (int) (wait % 1000000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return due;
    }

    public long heardSamples() {
        return heard;
    }

    public long recordedSamples() {
        return recorded;
    }

    private Ru01Reader() {
        ear.setChecker(this);
        ear.addDemodulator(new Codec());
        ear.addDemodulator(new Freq1v1Decoder());
    }

    // Packet's layout: {cmd, length, cmd + length, payload..., byte sum of payload}
    @Override
    public int decode(byte[] f) {
        if (f.length < 3 || f[2] != (byte) (f[0] + f[1])) return -1;
        if (f[1] == 0) return f.length == 3 ? 0 : -1;
        return f.length == f[1] + 3 && f[f.length - 1] == HexUtils.checksum(f, 3, f.length - 4) ? 0 : -1;
    }

    void hear(short[] samples, int offset, int len) {
        heard += len;
        listen(samples, offset, len);
    }

    // the speaker stopped: whatever it played has ended
    void stopped() {
        listen(new short[QUIET], 0, QUIET);
    }

    private synchronized void listen(short[] samples, int offset, int len) {
        for (int i = offset; i < offset + len; i++) {
            boolean loud = Math.abs(samples[i]) > 4095;
            if (loud || burst.size() > 0) burst.append(samples[i]);
            quiet = loud ? 0 : quiet + 1;
            if (quiet >= QUIET && burst.size() > 0) {
                byte[] request = ear.decode(burst.toArray());
                burst.clear();
                if (request != null) requests.add(request);
                if (request != null && !silent) answer(request);
            }
        }
    }

    /**
     * Says one frame: its Encoder3v6 samples, then silence.
     */
    public synchronized void say(byte[] frame) {
        short[] samples = voice.encode(frame);
        short[] rest = Arrays.copyOfRange(speech, spoken, speech.length);
        speech = Arrays.copyOf(rest, rest.length + samples.length + 2000);
        System.arraycopy(samples, 0, speech, rest.length, samples.length);
        spoken = 0;
    }

    // FrameDecoder's layout: {0x01, length, type, data..., byte sum of length..data}
    private void reply(int type, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x01);
        out.write(0);
        out.write(type);
        for (byte[] part : parts) out.write(part, 0, part.length);
        byte[] frame = Arrays.copyOf(out.toByteArray(), out.size() + 1);
        frame[1] = (byte) (frame.length - 4);
        frame[frame.length - 1] = HexUtils.checksum(frame, 1, frame.length - 2);
        say(frame);
    }

    private boolean rssiMode() {
        return version.length() >= 8 && version.charAt(7) > '2';
    }

    private synchronized Tag target() {
        if (selected != null && tags.contains(selected)) return selected;
        return tags.isEmpty() ? null : tags.get(0);
    }

    private synchronized byte[] tagList() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tags.size());
        for (Tag tag : tags) {
            out.write(tag.epc.length + (rssiMode() ? 4 : 0));
            out.write(tag.epc, 0, tag.epc.length);
            if (rssiMode()) out.write(tag.rssi, 0, 4);
            // a trailing byte that RfidReader skips
            out.write(0);
        }
        return out.toByteArray();
    }

    // the word offset after the bank byte: two bytes with RSSI, else one
    private static int pointer(byte[] p, int wide) {
        return wide == 1 ? ((p[1] & 0xff) << 8) | (p[2] & 0xff) : p[1] & 0xff;
    }

    private void answer(byte[] request) {
        int cmd = request[0];
        byte[] p = request.length > 3 ? Arrays.copyOfRange(request, 3, request.length - 1) : new byte[0];
        int wide = rssiMode() ? 1 : 0;
        Tag tag = target();
        switch (cmd) {
            case Packet.CMD_READ_PARAM: // readParam
                reply(Packet.CMD_READ_PARAM, new byte[]{(byte) (param >> 24), (byte) (param >> 16), (byte) (param >> 8), (byte) param});
                break;
            case Packet.CMD_SET_PARAM: // setParam
                param = ((p[0] & 0xff) << 24) | ((p[1] & 0xff) << 16) | ((p[2] & 0xff) << 8) | (p[3] & 0xff);
                reply(Packet.CMD_SET_PARAM);
                break;
            case Packet.CMD_BATTERY_BUZZER: // readSensor, or setMode with the buzzer
                if (p.length > 0) buzzer = p[0];
                reply(Packet.CMD_BATTERY_BUZZER, new byte[]{(byte) volts, (byte) hundredths, buzzer});
                break;
            case Packet.CMD_VERSION: // getVersion
                reply(Packet.CMD_VERSION, version.getBytes());
                break;
            case Packet.CMD_CONTINUOUS_INVENTORY: // continuous inventory on (1) or off
                synchronized (this) {
                    continuous = p[0] == 1;
                }
                reply(Packet.CMD_CONTINUOUS_INVENTORY);
                break;
            case Packet.CMD_INVENTORY: // readTags: an acknowledgement, then the tags
                reply(Packet.CMD_INVENTORY);
                reply(Packet.CMD_INVENTORY, tagList());
                break;
            case Packet.CMD_WRITE_TAG: { // write memory: {bank, offset (two bytes with RSSI), count, data...}
                int bank = p[0], offset = pointer(p, wide);
                int start = 3 + wide;
                if (tag == null) reply(Packet.CMD_WRITE_TAG, NO_TAG);
                else if (tag.locked || bank < 0 || bank > 3 || offset * 2 + p.length - start > 32) reply(Packet.CMD_WRITE_TAG, REFUSED);
                else {
                    System.arraycopy(p, start, tag.banks[bank], offset * 2, p.length - start);
                    reply(Packet.CMD_WRITE_TAG, OK);
                }
                break;
            }
            case Packet.CMD_READ_TAG: { // read memory: {bank, offset (two bytes with RSSI), count}
                int bank = p[0], offset = pointer(p, wide);
                int count = p[2 + wide] & 0xff;
                if (tag == null) reply(Packet.CMD_READ_TAG, NO_TAG);
                else if (bank < 0 || bank > 3 || (offset + count) * 2 > 32) reply(Packet.CMD_READ_TAG, REFUSED);
                else reply(Packet.CMD_READ_TAG, OK, Arrays.copyOfRange(tag.banks[bank], offset * 2, (offset + count) * 2));
                break;
            }
            case Packet.CMD_LOCK_TAG: // lock
                if (tag != null) tag.locked = true;
                reply(Packet.CMD_LOCK_TAG, tag == null ? NO_TAG : OK);
                break;
            case Packet.CMD_KILL_TAG: // kill
                synchronized (this) {
                    tags.remove(tag);
                }
                reply(Packet.CMD_KILL_TAG, tag == null ? NO_TAG : OK);
                break;
            case Packet.CMD_SELECT_TAG: { // select: the tag whose EPC holds the given bytes at the given byte offset
                int offset = ((p[0] & 0xff) << 24) | ((p[1] & 0xff) << 16) | ((p[2] & 0xff) << 8) | (p[3] & 0xff);
                byte[] mask = Arrays.copyOfRange(p, 4, p.length);
                Tag found = null;
                synchronized (this) {
                    for (Tag t : tags) {
                        if (offset >= 0 && offset + mask.length <= t.epc.length
                                && Arrays.equals(mask, Arrays.copyOfRange(t.epc, offset, offset + mask.length))) found = t;
                    }
                    if (found != null) selected = found;
                }
                reply(Packet.CMD_SELECT_TAG, found == null ? NO_TAG : OK);
                break;
            }
            case Packet.CMD_EPC_AND_TID: // EPC and TID
                if (tag == null) reply(Packet.CMD_EPC_AND_TID, NO_TAG, new byte[8]);
                else reply(Packet.CMD_EPC_AND_TID, OK, tag.tid, tag.epc);
                break;
            case Packet.CMD_TEMPERATURE: // temperature
                if (tag == null) reply(Packet.CMD_TEMPERATURE, NO_TAG);
                else reply(Packet.CMD_TEMPERATURE, OK, tag.temperature);
                break;
            case Packet.CMD_BEEP: // beep
                reply(Packet.CMD_BEEP, OK);
                break;
            default:
        }
    }

    private class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private long due;

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
            due = pace(due, size);
            synchronized (Ru01Reader.this) {
                if (spoken == speech.length && continuous && !silent) reply(Packet.CMD_CONTINUOUS_INVENTORY, tagList());
                for (int i = 0; i < size; i++) {
                    data[offset + i] = spoken < speech.length ? speech[spoken++] : 0;
                }
            }
            recorded += size;
            return size;
        }
    }
}
