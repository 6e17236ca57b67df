package com.zaldador.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable holder: an opcode plus an ordered list of sample payloads, which starts empty.
 */
public class Frame {
    public boolean enabled;
    public byte opcode;
    public List<short[]> payloads = new ArrayList<short[]>();

    public Frame(byte opcode) {
        this.opcode = opcode;
    }
}
