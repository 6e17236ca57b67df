/*
 * Records the microphone on its own thread in 512-sample reads at 44.1 kHz mono 16-bit. While
 * detection is enabled, it cuts loud bursts into segments that read(timeoutMs) polls from a queue.
 * A segment opens at a sample louder than 4095. It ends after 256 quiet samples in a row, or once
 * the signal keeps one sign for 128 samples, and is queued only if longer than 512 samples.
 * close() and flush() queue an empty array as a cancel marker. Every frame also goes to an
 * optional listener and to clip statistics.
 */
package com.zaldador.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zaldador.log.Logger;
import com.zaldador.decoder.ShortBuffer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class QueueAudioReader extends AudioReader {
    // recorder thread -> sample queue -> reader
    public static boolean statsEnabled = true;

    private BlockingQueue<short[]> frames;
    private ShortBuffer segmentBuffer;

    private AudioRecord recorder;
    /**
     * Volatile so the read thread sees close() clearing it.
     */
    private volatile boolean running;
    private boolean vadEnabled;
    /**
     * polarity, silent and zeroCrossings persist across frames and resetReader leaves them alone,
     * so sign tracking carries over from one segment to the next.
     */
    private boolean polarity = false;
    private boolean silent = false;
    private boolean inSpeech;
    /**
     * Counts consecutive samples of the same sign, restarting at each sign change.
     */
    private int zeroCrossings = 0;
    private int quietSamples;
    private Thread readThread;
    private DataListener listener;

    static class LevelStats {
        public short peak;
        public short trough;
        public int clipCount;
    }
    private int frameCount = 0;
    private short peak = 0;
    private short trough = 0;
    private int clipCount = 0;
    /**
     * Ten 10-frame summaries, filled in order and logged together once slot 9 is written.
     */
    private LevelStats[] history = new LevelStats[10];

    public QueueAudioReader() {
        frames = new LinkedBlockingQueue<>();
        segmentBuffer = new ShortBuffer();
    }

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    //------------------------------------------------------------------------------
    //-- interfaces
    //------------------------------------------------------------------------------

    @Override
    public void open() {
        if (recorder != null)
            throw new RuntimeException("AudioReader should not be opened twice.");

        int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // An uninitialised recorder throws here; the check below then releases it.
        try { recorder.startRecording(); } catch (IllegalStateException ex) {}
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            recorder.release();
            recorder = null;
            throw new RuntimeException("AudioReader cannot startRecording.");
        }

        running = true;
        readThread = new Thread() { @Override public void run() {
            readLoop();
        }};
        readThread.start();

        Logger.debug("==== reader open [thread:%d]====", readThread.getId());
    }

    @Override
    public void close() {
        if (recorder == null)
            return;

        running = false;

        // The empty array wakes a caller blocked in read(), which readAudio reports as a cancel.
        // Joining before stop and release lets the read thread finish its current recorder read
        // before the recorder is released.
        try { frames.put(new short[0]); } catch (InterruptedException ex) {}
        try { readThread.join(); } catch (InterruptedException ex) {}

        recorder.stop();
        recorder.release();
        recorder = null;

        Logger.debug("==== reader close [thread:%d]====", readThread.getId());
    }

    public void clearQueue() {
        // Only queued segments are dropped; a partly collected segment stays in segmentBuffer.
        frames.clear();
    }

    public void setVadEnabled(boolean enabled) {
        this.vadEnabled = enabled;
    }

    @Override
    public short[] read(int timeoutMs) {
        short[] data = null;
        // Returns null on timeout or interrupt; a timeout of 0 returns at once when the queue is
        // empty.
        try { data = frames.poll(timeoutMs, TimeUnit.MILLISECONDS); } catch (InterruptedException ex) {}
        return data;
    }

    @Override
    public void flush() {
        // Cancels a pending read only while detection is on; otherwise nothing is queued.
        if (vadEnabled) {
            try { frames.put(new short[0]); } catch (InterruptedException ex) {}
        }
    }

    private void readLoop() {
        Logger.debug("read thread[%d] start...", Thread.currentThread().getId());

        short[] buffer = new short[512];

        while (running) {
            // len may be below 512, or a negative error code; only len samples are scanned.
            int len = recorder.read(buffer, 0, buffer.length);
            if (vadEnabled) {
                detectSegments(buffer, len);

                // vad was switched off meanwhile: flush the collected segment
                if (!vadEnabled)
                    flushSegment();
            }

            if (statsEnabled) {
                updateStats(buffer, len);
            }

            // The listener runs on the read thread and gets the reused buffer, valid for len
            // samples only until the next read.
            if (listener != null)
                listener.onData(buffer, len);
        }

        Logger.debug("read thread[%d] finish.", Thread.currentThread().getId());
    }

    /**
     * A negative len scans nothing, and a zero sample counts as the non-positive sign. Example: a
     * steady hum below 4095 that keeps changing sign never opens a segment. An all-positive offset
     * turns silent after 128 samples, about 2.9 ms at 44.1 kHz, and ends any open segment.
     */
    private void detectSegments(short[] frame, int len) {
        final int silenceCount = 128;
        final int clipLevel = 4095;
        final int flushCount = 256;

        for (int i = 0; i < len; ++i) {
            // 当前脉冲极性与 polarity 不一致，则更新 polarity 并清零过零计数，随后进入发声分支
            if ((frame[i] > 0) ^ polarity) {
                silent = false;
                polarity = !polarity;
                zeroCrossings = 0;

            } else {
                ++zeroCrossings;
                // 当前脉冲极性与 polarity 一致，且距离上一次极性变化超过拐点阈值（变化周期 >= mute），则进入静音分支
                if (zeroCrossings >= silenceCount) {
                    silent = true;
                    if (inSpeech)
                        flushSegment();
                }
            }

            // not silent
            if (!silent) {
                // collecting a segment: append the sample
                if (inSpeech) {
                    segmentBuffer.append(frame[i]);

                    // 超出裁剪水平，更新静音计数
                    if (Math.abs(frame[i]) > clipLevel) {
                        // a loud sample starts the count again
                        quietSamples = 0;

                    } else {
                        // count quiet samples since the last loud one
                        ++quietSamples;

                        // 达到裁剪水平后，如果到达静音计数，说明尾部全为静音，执行 truncate 操作
                        if (quietSamples >= flushCount) {
                            segmentBuffer.truncate(flushCount);
                            flushSegment();
                        }
                    }
                }

                // 穿过静音阈值，进入发声状态
                else {
                    // 超出裁剪水平，置位发声标记
                    if (Math.abs(frame[i]) > clipLevel) {
                        inSpeech = true;
                        segmentBuffer.append(frame[i]);
                    }
                }
            }
        }
    }

    private void flushSegment() {
        // segments of 512 samples or fewer are too short and get dropped
        if (segmentBuffer.size() > 512) {
            // Example: 600 collected samples are queued and 512 are discarded; in both cases
            // resetReader then empties the collector.
            try { frames.put(segmentBuffer.toArray()); } catch (InterruptedException ex) {}
        }
        resetReader();
    }

    private void resetReader() {
        inSpeech = false;
        quietSamples = 0;
        segmentBuffer.clear();
    }

    /**
     * Collects peak, trough and the count of samples louder than 4095 for each block of 10 frames,
     * then stores them at history[frameCount / 10 - 1]. Frame 10 fills slot 0. Frame 100 fills
     * slot 9, logs the ten clip counts if their sum is non-zero, and restarts frameCount.
     */
    private void updateStats(short[] buffer, int len) {
        for (int i = 0; i < len; ++i) {
            short sample = buffer[i];
            if (sample > 0) {
                if (sample > peak) peak = sample;
            } else {
                // A zero sample lands here but cannot lower a trough that starts at 0.
                if (sample < trough) trough = sample;
            }

            if (Math.abs(sample) > 4095) ++clipCount;
        }

        // per 10 frames
        if (++frameCount % 10 == 0) {
            LevelStats stats = new LevelStats();
            stats.peak = peak;
            stats.trough = trough;
            stats.clipCount = clipCount;

            int pos = frameCount / 10 - 1;
            // pos stays in 0..9 because frameCount returns to 0 once slot 9 is written, so all ten
            // slots are set before the first log reads them.
            history[pos] = stats;

            peak = 0;
            trough = 0;
            clipCount = 0;

            // per 100 frames
            if (pos == 9) {
                frameCount = 0;
                int count = 0;
                StringBuilder sb = new StringBuilder();
                sb.append("[");
                for (int i = 0; i < history.length; ++i) {
                    count += history[i].clipCount;
                    sb.append(history[i].clipCount);
                    if (i < history.length - 1) sb.append(",");
                }
                sb.append("]");
                if (count > 0) {
                    Logger.info("audio record: " + sb.toString());
                }
            }
        }
    }
}
