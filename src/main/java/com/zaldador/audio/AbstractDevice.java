/*
 * Base for devices that guard the audio link with a non-blocking ReentrantLock and an opened flag.
 * open and close start and stop the sink and sample reader, and a command runs acquire, then send
 * and receive, then release. acquire fails at once with -202 when another thread holds the lock
 * and with -201 when the device is not open. send and receive turn stream failures into -201, a
 * null read into -301 and an undecodable one into -303. The check helpers turn bad reply lengths
 * into -302 and a nonzero two-byte status into -204.
 */
package com.zaldador.audio;

import com.zaldador.log.Logger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractDevice implements Device {
    /**
     * Reentrant, so one thread may acquire more than once but must release as many times; a
     * release from a thread not holding it throws IllegalMonitorStateException.
     */
    protected final Lock lock;
    protected boolean opened;
    protected AudioSink audioSink;
    protected SampleReader sampleReader;
    protected AudioCodec encoder;
    protected Decoder decoder;

    public AbstractDevice(AudioCodec encoder, Decoder decoder) {
        this.lock = new ReentrantLock();
        this.audioSink = new ThreadedAudioWriter();
        this.sampleReader = new SingleBufferAudioReader();
        this.encoder = encoder;
        this.decoder = decoder;
    }

    @Override
    public void open() {
        audioSink.open();
        sampleReader.open();
        // opened is set only after both streams open, so an exception from either leaves acquire
        // refusing with -201.
        opened = true;
        Logger.debug("device open");
    }

    @Override
    public void close() {
        audioSink.close();
        sampleReader.close();
        opened = false;
        Logger.debug("device close");
    }

    @Override
    public abstract void detect();

    protected void acquire() throws DeviceException {
        if (!lock.tryLock()) throw new DeviceException(ErrorCodes.ERROR_BUSY, "device busy");
        // The lock is already taken here, so it has to be given back on this path or the device
        // would stay busy for good.
        if (!opened) {
            // 设备已关闭或未打开
            lock.unlock();
            throw new DeviceException(ErrorCodes.ERROR_NOT_OPENED, "device not opened");
        }
    }

    protected void release() {
        lock.unlock();
    }

    protected void send(byte[] data) throws DeviceException {
        try {
            audioSink.write(encoder.decode(data, 0, data.length));
        } catch (AudioWriteException e) {
            throw new DeviceException(ErrorCodes.ERROR_NOT_OPENED, e.getMessage());
        }
    }

    protected byte[] receive(int timeout) throws DeviceException {
        short[] buffer = null;
        try {
            buffer = sampleReader.read(timeout);
        } catch (RecorderException e) {
            throw new DeviceException(ErrorCodes.ERROR_NOT_OPENED, e.getMessage());
        }

        if (buffer == null) {
            throw new DeviceException(ErrorCodes.ERROR_TIMEOUT, "communicate timeout");
        } else {
            byte[] result = decoder.decode(buffer);
            if (result == null) {
                throw new DeviceException(ErrorCodes.ERROR_COMMUNICATION, "communicate failed");
            }
            return result;
        }
    }

    protected void checkLength(int actual, int expected) throws DeviceException {
        if (actual != expected) {
            throw new DeviceException(ErrorCodes.ERROR_LENGTH, String.format("error len: %d, expected len: %d", actual, expected));
        }
    }

    protected void checkMinLength(int actual, int atLeast) throws DeviceException {
        if (actual < atLeast) {
            throw new DeviceException(ErrorCodes.ERROR_LENGTH, String.format("error len: %d, at least len: %d", actual, atLeast));
        }
    }

    protected void checkStatus(byte[] b) throws DeviceException {
        // Needs at least two bytes; any nonzero byte fails, each printed as two hex digits, e.g.
        // {0x01, 0x02} gives status 0102.
        if (b[0] != 0 || b[1] != 0) {
            throw new DeviceException(ErrorCodes.ERROR_DEVICE_FAILED, String.format("device failed with status: %02X%02X", b[0], b[1]));
        }
    }
}
