/*
 * Defines a named codec that turns a byte range into 16-bit samples.
 */
package com.zaldador.audio;

public interface AudioCodec {
    String getName();

    short[] decode(byte[] buf, int offset, int len);
}
