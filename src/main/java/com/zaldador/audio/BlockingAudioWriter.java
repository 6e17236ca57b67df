/*
 * Threaded AudioTrack writer that tracks open/closed and writing states and throws
 * AudioWriteException on misuse. open() starts a loop that writes any pending buffer in 512-sample
 * chunks and otherwise feeds a 512-sample frame of silence. writeSamples hands a buffer to that
 * loop through lock and blocks until it has been written. close() stops the loop and releases the
 * track.
 */
package com.zaldador.audio;

import com.zaldador.log.Logger;

public class BlockingAudioWriter extends AudioPlayer {
    protected enum OpenState     { Opened, Closed }
    protected enum WriteState    { Running, Stopped }

    private final Object lock;
    private final short[] silence;

    private OpenState state;
    private WriteState writeState;

    private Thread thread;
    private boolean running;
    private short[] pending;

    public BlockingAudioWriter() {
        lock = new Object();
        silence = new short[512];
        state = OpenState.Closed;
        writeState = WriteState.Stopped;
    }

    @Override
    public synchronized void open() {
        // open and close must alternate; calling either twice in a row throws.
        if (state != OpenState.Closed)
            throw new AudioWriteException("open() called on opened state.");

        super.open();

        running = true;
        pending = null;

        thread = new Thread() { @Override public void run() { runWriteLoop(); } };
        thread.start();

        state = OpenState.Opened;
        Logger.debug("writer open");
    }

    @Override
    public synchronized void close() {
        if (state != OpenState.Opened)
            throw new AudioWriteException("close() called on closed state.");

        running = false;
        // Joining before super.close lets the loop finish with the track and call stop() before
        // the track is released.
        try { thread.join(); } catch (InterruptedException ex) {}

        super.close();

        state = OpenState.Closed;
        Logger.debug("writer close");
    }

    @Override
    protected void writeSamples(short[] samples) {
        synchronized (lock) {
            if (!running) throw new AudioWriteException("write() called on closing state.");
            // Only one write may be in flight; a concurrent one is refused rather than replacing
            // the pending buffer.
            if (writeState == WriteState.Running) throw new AudioWriteException("write() called on running state.");
            writeState = WriteState.Running;

            pending = samples;
            // Returns only after the loop has written pending and cleared it, so an interrupt or a
            // spurious wake-up does not end the wait early.
            while (pending != null) {
                try { lock.wait(); } catch (InterruptedException ex) {}
            }
            writeState = WriteState.Stopped;

            // A close() during the wait can end the loop partway through the buffer, so the write
            // reports failure even though pending was cleared.
            if (!running) throw new AudioWriteException("write() called on closing state.");
        }
    }

    private void runWriteLoop() {
        track.play();

        for (;;) {
            synchronized (lock) {
                if (pending != null) {
                    // Example: a 1300-sample buffer is written as 512, 512 and 276 samples, with
                    // running checked after each chunk.
                    for (int offset = 0; offset < pending.length; offset += 512) {
                        track.write(pending, offset, (pending.length - offset >= 512 ? 512 : pending.length - offset));
                        if (!running) break;
                    }

                    pending = null;
                    lock.notify();
                }
                if (!running) break;
            }

            // keep the track fed with a frame of silence on every pass
            track.write(silence, 0, silence.length);
        }

        track.stop();
    }
}
