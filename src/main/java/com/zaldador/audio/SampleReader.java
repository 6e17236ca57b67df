/*
 * Source of recorded sample blocks, each read with a timeout in milliseconds.
 */
package com.zaldador.audio;

public interface SampleReader {
    void open();

    void close();

    short[] read(int timeoutMs);

    void flush();
}
