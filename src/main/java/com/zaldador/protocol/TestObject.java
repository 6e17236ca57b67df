/*
 * Mutable holder for an opcode byte, an enabled flag (false by default) and short-array payloads.
 */
package com.zaldador.protocol;

import java.util.ArrayList;
import java.util.List;

public class TestObject {
    public boolean enabled;
    public byte opcode;
    public List<short[]> payloads = new ArrayList<short[]>();

    public TestObject(byte opcode) {
        this.opcode = opcode;
    }
}
