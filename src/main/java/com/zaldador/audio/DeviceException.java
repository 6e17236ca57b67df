package com.zaldador.audio;

/**
 * A failed device operation. The code is one of the negative codes of ErrorCodes.
 */
public class DeviceException extends Exception {
    private final int code;

    public DeviceException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
