/*
 * Plays samples from a dedicated thread that writes 512-sample silence frames between buffers.
 * writeSamples sets pending under lock and waits until the thread has written it in 512-sample
 * chunks and notifies. Every chunk written, silence included, is passed to an optional
 * FrameListener on the write thread.
 */
package com.zaldador.audio;

import com.zaldador.log.Logger;

public class ThreadedAudioWriter extends AudioPlayer {
    private final Object lock;
    private final short[] silence;

    private Thread thread;
    private boolean running;
    private short[] pending;
    private FrameListener listener;

    public ThreadedAudioWriter() {
        lock = new Object();
        silence = new short[512];
    }

    @Override
    public void open() {
        super.open();

        running = true;
        thread = new Thread() { @Override public void run() { runWriteLoop(); } };
        thread.start();

        Logger.debug("==== writer open [thread:%d]====", thread.getId());
    }

    @Override
    public void close() {
        // The loop checks running after each chunk and each pass, so join waits for the current
        // chunk and at most one silence frame before super.close releases the track.
        running = false;
        try { thread.join(); } catch (InterruptedException ex) {}

        super.close();
        Logger.debug("==== writer close [thread:%d]====", thread.getId());
    }

    @Override
    protected void writeSamples(short[] samples) {
        synchronized (lock) {
            if (!running) throw new AudioWriteException("write() called on closing state.");
            pending = samples;
            try { lock.wait(); } catch (InterruptedException ex) {}
            // If close() ran during the wait, the loop may have stopped partway through the
            // buffer, so the write reports failure.
            if (!running) throw new AudioWriteException("write() called on closing state.");
        }
    }

    private void runWriteLoop() {
        Logger.debug("write thread[%d] start...", Thread.currentThread().getId());
        track.play();

        for (;;) {
            synchronized (lock) {
                if (pending != null) {
                    // Example: 1300 samples go out as 512, 512 and 276.
                    for (int offset = 0; offset < pending.length; offset += 512) {
                        track.write(pending, offset, (pending.length - offset >= 512 ? 512 : pending.length - offset));
                        // The listener gets the slice just written, on the write thread and while
                        // lock is held.
                        if (null != listener) listener.onFrame(pending, offset, (pending.length - offset >= 512 ? 512 : pending.length - offset));
                        if (!running) break;
                    }

                    pending = null;
                    lock.notify();
                }
                if (!running) break;
            }

            // keep the track fed with a frame of silence on every pass
            track.write(silence, 0, silence.length);
            if (null != listener) listener.onFrame(silence, 0, silence.length);
        }

        track.stop();

        Logger.debug("write thread[%d] finish.", Thread.currentThread().getId());
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }
}
