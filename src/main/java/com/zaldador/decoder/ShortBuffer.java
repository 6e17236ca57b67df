/*
 * A growable array of 16-bit samples: length counts the used prefix of samples, appends copy in at
 * the end, and toArray copies the used part out.
 */
package com.zaldador.decoder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ShortBuffer {
    private short[] samples;
    private int length;

    public ShortBuffer() {
        this.samples = new short[32];
    }

    public ShortBuffer(int size) {
        if (size < 0) throw new IllegalArgumentException("size < 0");
        this.samples = new short[size];
    }

    private void ensureCapacity(int 增量) {
        if (length + 增量 <= samples.length) return;

        // Grows to twice the needed size, e.g. 65536 used plus 73 more gives 131218 slots.
        short[] newBuff = new short[(length + 增量) * 2];

        System.arraycopy(samples, 0, newBuff, 0, length);
        samples = newBuff;
    }

    public synchronized void clear() {
        // Keeps the array, so a cleared buffer reuses its earlier capacity.
        length = 0;
    }

    public synchronized void truncate(int count) {
        // Drops count samples from the end, never going below empty.
        length = Math.max(length - count, 0);
    }

    public int size() {
        return length;
    }

    public synchronized short[] toArray() {
        short[] arr = new short[length];

        System.arraycopy(samples, 0, arr, 0, length);
        return arr;
    }

    public synchronized void append(short[] buff, int offset, int count) {
        // The OR of offset and count is negative when either one is, so a single test covers both.
        if ((offset | count) < 0 || offset > buff.length || buff.length - offset < count) {
            throw new ArrayIndexOutOfBoundsException();
        }

        if (count == 0) return;

        ensureCapacity(count);
        System.arraycopy(buff, offset, samples, length, count);
        length += count;
    }

    public synchronized void append(short[] buff) {
        append(buff, 0, buff.length);
    }

    public synchronized void append(short b) {
        if (length == samples.length) {
            ensureCapacity(1);
        }

        samples[length++] = b;
    }

    public synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream stream = new DataOutputStream(out);

        for (int i = 0; i < length; i++) {
            // Each sample becomes two bytes, high byte first; out is left open.
            stream.writeShort(samples[i]);
        }
    }
}
