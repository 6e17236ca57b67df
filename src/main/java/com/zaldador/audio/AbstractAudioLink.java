/*
 * Guards one audio link with a six-value state machine kept under stateLock: open and close move
 * the link between Closed and Opened, and lock and unlock bracket a send or receive by moving
 * Opened to Running and back. The slow work runs outside the lock: opening and closing the sink
 * and reader, encoding, playing, recording and decoding. Meanwhile Opening, Closing and Cancelling
 * mark the gap so that other calls fail fast. A close during Running sets Cancelling, which makes
 * the running send or receive end with -201, and then waits for the caller's unlock before closing
 * the streams. A caller that locks must therefore unlock even after a throw.
 */
package com.zaldador.audio;

/**
 * 音频device的抽象基类。
 * 通过该类可以负责打开、关闭、锁定、解锁设备通信
 */
public abstract class AbstractAudioLink implements Device {

    /**
     * State表示当前device的状态，这些状态有：
     * {@code Closed} 设备默认初始化状态（或close完毕后的状态），表示设备音频输出流和音频接收流都处于关闭状态
     * {@code Opening} 设备open时的中间状态，表示open方法正在被执行
     * {@code Opened} 表示open之后的状态，此时设备的音频输出流和音频接收流处于打开状态
     * {@code Closing} 设备close时的中间状态，表示close方法正在被执行
     * {@code Running} 设备lock时的状态，表示设备的send,receive正在被执行。
     * {@code Cancelling} 设备在Running状态下close时的中间状态，此时send,receive正在退出执行
     */
    protected enum State {
        Closed,
        Closing,
        Opened,
        Opening,
        Running,
        Cancelling,
    }

    /**
     * Guards every read-and-change of state; send and receive read state without taking it.
     */
    protected final Object stateLock = new Object();

    /**
     * Thrown when a call is made from a state it does not accept; the message reads like "close
     * from error status: Closed".
     */
    static class InvalidStateException extends RuntimeException {
        public InvalidStateException(State state, String operation) {
            super(operation + " from error status: " + state);
            this.state = state;
        }

        public State getState() {
            return state;
        }

        private State state;
    }

    protected AudioSink audioSink;
    protected SampleReader sampleReader;
    protected AudioCodec encoder;
    protected MultiDecoder decoder;
    protected State state = State.Closed;

    /**
     * The decoder starts with no demodulators, so receive reports -303 until some are added to
     * decoder.
     */
    public AbstractAudioLink() {
        audioSink = new BufferedSpeakerSink();
        sampleReader = new SingleBufferAudioReader();
        encoder = new Encoder3v6();
        decoder = new MultiDecoder();
    }

    /**
     * 打开音频输出流，打开音频接收流
     *
     * @throws InvalidStateException 设备不在Closed状态时调用open方法
     */
    @Override
    public void open() {
        synchronized (stateLock) {
            if (state != State.Closed) {
                throw new InvalidStateException(state, "open");
            }

            // Opening is set before the slow opens so a concurrent open is rejected and lock
            // reports -201 while the streams are being opened.
            state = State.Opening;
        }
        boolean sinkOpened = false;
        try {
            // The sink is opened first; sinkOpened records whether it has to be undone if the
            // reader then fails.
            audioSink.open();
            sinkOpened = true;
            sampleReader.open();
        } catch (RuntimeException e) {
            // A failed open closes what it opened and leaves the link Closed, so open can be
            // tried again.
            if (sinkOpened) audioSink.close();
            synchronized (stateLock) {
                state = State.Closed;
            }
            throw e;
        }

        synchronized (stateLock) {
            state = State.Opened;
        }
    }

    /**
     * 关闭音频输出流，关闭音频接收流
     *
     * @throws InvalidStateException 设备不在{@code Opened}或{@code Running}的时候调用close方法
     */
    @Override
    public void close() {
        boolean cancelling;
        synchronized (stateLock) {
            // Closed, Opening, Closing and Cancelling are all rejected, so a second close racing
            // the first throws.
            if (state != State.Opened && state != State.Running) {
                throw new InvalidStateException(state, "close");
            }

            if (state == State.Running)
                state = State.Cancelling;
            if (state == State.Opened)
                state = State.Closing;
            // Read here, since an unlock after this block turns Cancelling back to Opened.
            cancelling = state == State.Cancelling;
        }

        if (cancelling) {
            // Spins until unlock puts the state back to Opened, taking stateLock anew on each pass
            // so unlock can get in between passes; the switch to Closing is made in the same
            // block, so no lock can slip in between.
            while (true) {
                synchronized (stateLock) {
                    if (state == State.Opened) {
                        state = State.Closing;
                        break;
                    }
                }

            }
        }
        // The streams are closed while the state is Closing, so open, lock and close all fail
        // during this step.
        audioSink.close();
        sampleReader.close();

        synchronized (stateLock) {
            state = State.Closed;
        }
    }

    /**
     * 对设备加锁，表示后面的send，receive要执行了
     *
     * @throws DeviceException 如果当前设备是Running，抛出-202表示设备被占用，
     *                         如果当前设备是{@code Closed} 或 {@code Opening}，抛出-201表示设备未打开
     *                         如果当前设备是{@code Cancelling} 或 {@code Closing}，抛出-201表示设备正在关闭
     * @throws InvalidStateException 除上面列出的异常情况外，抛出也会抛出此异常
     */
    public void lock() throws DeviceException {

        synchronized (stateLock) {
            if (state == State.Running) {
                throw new DeviceException(ErrorCodes.ERROR_BUSY, "busy");
            } else if (state == State.Closed || state == State.Opening) {
                throw new DeviceException(ErrorCodes.ERROR_NOT_OPENED, "not opened");
            } else if (state == State.Cancelling || state == State.Closing) {
                throw new DeviceException(ErrorCodes.ERROR_NOT_OPENED, "closing");
            } else if (state == State.Opened) {
                state = State.Running;
                return;
            }
            // All six State values are handled above, so this throw is reached only if State gains
            // a value.
            throw new InvalidStateException(state, "lock");
        }
    }

    /**
     * 对设备解锁：状态为{@code Running}或{@code Cancelling}时回到{@code Opened}
     *
     * @throws InvalidStateException 设备不是{@code Running}或{@code Cancelling}的时候调用unlock方法
     */
    public void unlock() {
        // Returning to Opened is also what releases a close spinning in Cancelling.
        synchronized (stateLock) {
            if (state == State.Running || state == State.Cancelling) {
                state = State.Opened;
                return;
            }
            throw new InvalidStateException(state, "unlock");
        }
    }

    /**
     * 编码并播放数据
     *
     * @throws DeviceException 如果设备状态是{@code Cancelling}，抛出-201表示设备正在关闭
     */
    public void send(byte[] data, int offset, int length) throws DeviceException {
        // The state check comes after playing, so a close during Running lets the write finish and
        // then turns this send into a -201 failure.
        audioSink.write(encoder.decode(data, offset, length));
        if (state == State.Cancelling) {
            throw new DeviceException(ErrorCodes.ERROR_NOT_OPENED, "closing");
        }
    }

    /**
     * 发送全部数据
     *
     * @throws DeviceException 同send(byte[], int, int)
     */
    public void send(byte[] data) throws DeviceException {
        send(data, 0, data.length);
    }

    /**
     * 读取并解码数据
     *
     * @throws DeviceException
     *          -201设备正在关闭或读到空数据
     *          -301超时
     *          -303解码失败
     */
    public byte[] receive(int timeoutMs) throws DeviceException {
        // Cancelling is checked before the buffer, so a close during the read makes even a good
        // read fail with -201.
        short[] buffer = sampleReader.read(timeoutMs);
        if (state == State.Cancelling) {
            throw new DeviceException(ErrorCodes.ERROR_NOT_OPENED, "closing");
        }
        // A null from the reader is taken as a timeout, while an empty array is taken as the
        // reader being closed.
        if (buffer == null) {
            throw new DeviceException(ErrorCodes.ERROR_TIMEOUT, "timeout");
        } else if (buffer.length == 0) {
            throw new DeviceException(ErrorCodes.ERROR_NOT_OPENED, "closing");
        } else {
            // decode gives null when no demodulator produced frames that all passed the checker,
            // which becomes -303 here.
            byte[] result = decoder.decode(buffer);
            if (result == null) {
                throw new DeviceException(ErrorCodes.ERROR_COMMUNICATION, "communicate failed");
            }
            return result;
        }
    }

    /**
     * 自检，具体逻辑由子类来实现
     */
    @Override
    public abstract void detect();
}
