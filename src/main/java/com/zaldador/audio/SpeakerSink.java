/*
 * Plays each buffer directly, then sleeps out the rest of its play time at 44100 samples a second
 * before stopping the track; 22050 samples take 500 ms in all.
 */
package com.zaldador.audio;

import com.zaldador.decoder.Stopwatch;

public class SpeakerSink extends AudioPlayer {

    @Override
    public void writeSamples(short[] buffer) {
        track.play();
        Stopwatch sw = Stopwatch.start();
        track.write(buffer, 0, buffer.length);
        long ms = buffer.length * 1000 / 44100;
        if (sw.elapsedMillis() < ms) {
            try {
                Thread.sleep(ms - sw.elapsedMillis());
            } catch (InterruptedException e) {
            }
        }
        track.stop();
    }
}
