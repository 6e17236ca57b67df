package com.zaldador.decoder;

/**
 * Pulse demodulators, which MultiDecoder keeps in the first slot.
 */
public interface PulseDecoder extends Decoder {
}
