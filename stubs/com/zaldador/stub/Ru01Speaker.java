/*
 * Stand-in, not the real thing: the phone's speaker on the headset jack, for Robolectric, whose
 * own AudioTrack shadow drops short[] writes. Every sample played goes to the RU01 stand-in
 * (Ru01Reader), and each write takes as long as its samples would play at 44.1 kHz.
 */
package com.zaldador.stub;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class Ru01Speaker extends ShadowAudioTrack {
    private long due;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        Ru01Reader reader = Ru01Reader.current();
        if (reader != null) reader.hear(audioData, offsetInShorts, sizeInShorts);
        due = Ru01Reader.pace(due, sizeInShorts);
        return sizeInShorts;
    }

    @Implementation
    protected void native_stop() {
        Ru01Reader reader = Ru01Reader.current();
        if (reader != null) reader.stopped();
    }
}
