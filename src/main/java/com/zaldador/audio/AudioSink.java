/*
 * Audio output: opened, written with 16-bit sample buffers, then closed.
 */
package com.zaldador.audio;

public interface AudioSink {
    void open();

    void close();

    void write(short[] buffer);
}
