/*
 * Device lifecycle: open, then detect, which can throw DeviceException, then close.
 */
package com.zaldador.audio;

public interface Device {
    void open();

    void close();

    void detect() throws DeviceException;
}
