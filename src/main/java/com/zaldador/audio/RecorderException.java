/*
 * Unchecked failure raised while recording, carrying only a message.
 */
package com.zaldador.audio;

public class RecorderException extends RuntimeException {
    public RecorderException(String message) {
        super(message);
    }
}
