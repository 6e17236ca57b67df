package com.zaldador.decoder;

import java.util.List;

/**
 * A demodulator: turns one recorded segment into one bit list per frame found in it.
 */
public interface Decoder {
    List<List<Boolean>> decode(short[] samples);

    String getName();
}
