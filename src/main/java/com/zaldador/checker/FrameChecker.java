package com.zaldador.checker;

public interface FrameChecker {
    /**
     * Returns 0 when the frame is valid, a negative code otherwise.
     */
    int decode(byte[] frame);
}
