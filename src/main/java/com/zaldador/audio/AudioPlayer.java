/*
 * Base audio sink that opens a 44.1 kHz mono 16-bit streaming AudioTrack at full volume, pads
 * short writes, and hands them to a subclass's writeSamples; open() must run before write(), and
 * close() releases the track.
 */
package com.zaldador.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public abstract class AudioPlayer implements AudioSink {
    protected int minBufferSize;
    protected AudioTrack track;

    @Override
    public void open() {
        minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        if (track.getState() == AudioTrack.STATE_UNINITIALIZED)
            throw new AudioWriteException("AudioTrack init failed.");
        track.setStereoVolume(1.0f, 1.0f);
    }

    @Override
    public void close() {
        track.release();
        track = null;
    }

    @Override
    public void write(short[] buffer) {
        // minBufferSize is in bytes and each sample takes two, so halving gives samples; e.g. with
        // 3584 bytes, any buffer under 1792 samples is copied into a zero-filled 1792-sample
        // array.
        if (buffer.length < minBufferSize / 2) {
            short[] minBuffer = new short[minBufferSize / 2];
            System.arraycopy(buffer, 0, minBuffer, 0, buffer.length);
            buffer = minBuffer;
        }

        writeSamples(buffer);
    }

    protected abstract void writeSamples(short[] buffer);

    //------------------------------------------------------------------------------
    //-- interface FrameListener
    //------------------------------------------------------------------------------

    public interface FrameListener {
        void onFrame(short[] buffer, int offset, int len);
    }
}
