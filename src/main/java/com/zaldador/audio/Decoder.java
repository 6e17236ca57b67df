package com.zaldador.audio;

public interface Decoder {
    /**
     * Returns the checked frame found in the samples, or null.
     */
    byte[] decode(short[] samples);
}
