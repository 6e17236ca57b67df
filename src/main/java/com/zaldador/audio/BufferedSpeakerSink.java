/*
 * Plays audio on a background thread that keeps the track fed: each pass of the loop plays the one
 * pending buffer if there is one, then 512 zero samples. writeSamples hands a buffer to that
 * thread through an AtomicReference and sleeps for about the buffer's play time.
 */
package com.zaldador.audio;

import java.util.concurrent.atomic.AtomicReference;

public class BufferedSpeakerSink extends AudioPlayer {

    private AtomicReference<short[]> pending;
    private boolean playing;
    private Thread playerThread;

    @Override
    public void open() {
        super.open();
        pending = new AtomicReference<>();
        playing = true;
        playerThread = new Thread() {
            @Override
            public void run() {
                playLoop();
            }
        };
        playerThread.start();
    }

    @Override
    public void close() {
        playing = false;
        try {
            playerThread.join();
        } catch (InterruptedException e) {
        }
        super.close();
    }

    private void playLoop() {
        short[] padding = new short[512];
        track.play();
        while (playing) {
            short[] samples = pending.getAndSet(null);// 取出pending中的数据并置为null
            if (samples != null) {
                track.write(samples, 0, samples.length); // 写入samples
            }
            // write some padding.
            track.write(padding, 0, padding.length);
        }
        track.stop();
    }

    @Override
    protected void writeSamples(short[] buffer) {
        // pending中已有数据时不会被覆盖
        pending.compareAndSet(null, buffer);// 一旦pending是null，那么布尔值就为true，返回就是设置成功
        // At 44100 samples a second, 44100 samples give 1000 − 100 = 900 ms of sleep; 4410 samples
        // or fewer give no sleep.
        long ms = buffer.length * 1000 / 44100 - 100;
        if (ms > 0) {// 按播放时长等待（提前100ms返回）
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {

            }
        }
    }

}
