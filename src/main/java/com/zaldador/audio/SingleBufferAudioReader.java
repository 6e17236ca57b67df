/*
 * Records the microphone on a background thread but keeps at most one finished segment, and only
 * while a caller is blocked in read(). The read thread runs each 512-sample frame through
 * SegmentDetector while waiting is set, and otherwise resets it, which also drops latest. A
 * finished segment is stored in latest and wakes the reader through lock. read() therefore returns
 * a segment completed during its own wait, or null on timeout or after flush(), and throws once
 * close() has begun.
 */
package com.zaldador.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zaldador.log.Logger;
import com.zaldador.decoder.ShortBuffer;

public class SingleBufferAudioReader extends AudioReader {
    private final Object lock = new Object();

    private SegmentDetector segmenter = new SegmentDetector();

    private AudioRecord recorder;
    private volatile boolean running;
    /**
     * True only inside read(); it decides whether frames are scanned or discarded.
     */
    private boolean waiting;
    private short[] latest;
    private Thread readThread;

    //------------------------------------------------------------------------------
    //-- interfaces
    //------------------------------------------------------------------------------

    @Override
    public void open() {
        int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release();
            recorder = null;
            throw new RecorderException("AudioRecord init failed.");
        }

        recorder.startRecording();
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            recorder.release();
            recorder = null;
            throw new RecorderException("AudioReader startRecording failed.");
        }

        running = true;
        readThread = new Thread() {
            @Override
            public void run() {
                readLoop();
            }
        };
        readThread.start();

        Logger.debug("reader open");
    }

    @Override
    public void close() {
        // The thread sees running false after its next recorder read, wakes any blocked reader and
        // exits; join waits for that before the recorder is stopped and released.
        running = false;
        try {
            readThread.join();
        } catch (InterruptedException ex) {
        }

        recorder.stop();
        recorder.release();
        recorder = null;

        Logger.debug("reader close");
    }

    @Override
    public short[] read(int timeoutMs) {
        synchronized (lock) {
            try {
                // waiting is set before the running check, and the finally clears it on every exit
                // path, including the throws.
                waiting = true;

                if (!running) throw new RecorderException("read() called on closing state.");

                // Waits only once: a segment, flush(), close() or the timeout all fall through to
                // the checks below, and a timeoutMs of 0 waits until notified.
                if (latest == null) {
                    try {
                        lock.wait(timeoutMs);
                    } catch (InterruptedException ex) {
                    }
                }

                short[] buffer = latest;
                latest = null;

                if (!running) throw new RecorderException("read() called on closing state.");

                return buffer;

            } finally {
                waiting = false;
            }
        }
    }

    @Override
    public void flush() {
        synchronized (lock) {
            // flush() has an effect only while a read() is blocked; it wakes that call, which then
            // returns whatever latest holds, usually null.
            if (waiting) {
                waiting = false;
                lock.notify();
            }
        }
    }

    private void readLoop() {
        short[] buffer = new short[512];

        for (;;) {
            // The recorder read runs outside lock, so a waiting reader does not hold up capture; a
            // negative len makes detect scan nothing.
            int len = recorder.read(buffer, 0, buffer.length);

            synchronized (lock) {
                if (waiting)
                    segmenter.detect(buffer, len);
                else
                    segmenter.reset();

                // closing: wake up a waiting reader and stop
                if (!running) {
                    lock.notify();
                    break;
                }
            }
        }
    }

    /**
     * Uses the same thresholds and state machine as QueueAudioReader's detector, but hands a
     * segment to latest instead of a queue. zeroCrossings counts consecutive same-sign samples,
     * and 128 of them (about 2.9 ms) mark silence.
     */
    private class SegmentDetector {
        private final int frameSize = 512;
        private final int clipLevel = 4095;
        private final int flushCount = 256;
        private final int silenceCount = 128;

        private ShortBuffer buffer = new ShortBuffer();

        private boolean polarity = false;
        private boolean silent = false;
        private boolean inSpeech;
        private int zeroCrossings = 0;
        private int quietSamples;

        public void detect(short[] frame, int len) {
            for (int i = 0; i < len; ++i) {
                // 当前脉冲极性与 polarity 不一致，则更新 polarity 并清零过零计数
                if ((frame[i] > 0) ^ polarity) {
                    silent = false;
                    polarity = !polarity;
                    zeroCrossings = 0;
                }
                // 当前脉冲极性与 polarity 一致，且距离上一次极性变化超过拐点阈值（变化周期 >= mute），则进入静音分支
                else if (++zeroCrossings >= silenceCount) {
                    silent = true;
                    if (inSpeech)
                        flushSegment();
                }

                // not silent
                if (!silent) {
                    // keep collecting data
                    if (inSpeech) {
                        buffer.append(frame[i]);

                        // 超出裁剪水平，更新静音计数
                        if (Math.abs(frame[i]) > clipLevel) {
                            quietSamples = 0;

                        } else {
                            // count quiet samples since the last loud one
                            ++quietSamples;

                            // 达到裁剪水平后，如果到达静音计数，说明尾部全为静音，执行 truncate 操作
                            if (quietSamples >= flushCount) {
                                buffer.truncate(flushCount);
                                flushSegment();
                            }
                        }
                    }

                    // waiting for a loud sample to start a segment
                    else {
                        // 超出裁剪水平，置位发声标记
                        if (Math.abs(frame[i]) > clipLevel) {
                            inSpeech = true;
                            buffer.append(frame[i]);
                        }
                    }
                }
            }
        }

        /**
         * Unlike flushSegment, this also clears sign tracking and the outer latest, so a segment
         * no reader took is discarded.
         */
        public void reset() {
            inSpeech = false;
            quietSamples = 0;
            buffer.clear();

            polarity = false;
            silent = false;
            zeroCrossings = 0;

            latest = null;
        }

        private void flushSegment() {
            // segments of frameSize samples or fewer are too short and get dropped
            if (buffer.size() > frameSize) {
                // The woken reader cannot resume until readLoop leaves its synchronized block, so
                // a second segment finished in the same frame replaces this one.
                latest = buffer.toArray();
                lock.notify();
            }
            inSpeech = false;
            quietSamples = 0;
            buffer.clear();
        }
    }
}
