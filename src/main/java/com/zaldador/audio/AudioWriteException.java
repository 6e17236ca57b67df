/*
 * Unchecked failure of audio output, for example a sink whose open fails.
 */
package com.zaldador.audio;

public class AudioWriteException extends RuntimeException {
    public AudioWriteException(String message) {
        super(message);
    }
}
