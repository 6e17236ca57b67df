package com.zaldador.ru01.reader;

import com.zaldador.audio.AbstractDevice;
import com.zaldador.audio.AudioCodec;
import com.zaldador.audio.Decoder;
import com.zaldador.audio.MultiDecoder;
import com.zaldador.decoder.Codec;
import com.zaldador.decoder.Freq1v1Decoder;
import com.zaldador.ru01.frame.FrameDecoder;

public class Ru01Device extends AbstractDevice {
    /**
     * The decoder must be a MultiDecoder, or the casts below throw. FrameDecoder is the checker, and
     * demodulators are added in this order: Codec, Freq1v1.
     */
    public Ru01Device(AudioCodec audioCodec, Decoder decoder) {
        super(audioCodec, decoder);
        ((MultiDecoder) decoder).setChecker(new FrameDecoder());
        ((MultiDecoder) decoder).addDemodulator(new Codec());
        ((MultiDecoder) decoder).addDemodulator(new Freq1v1Decoder());
    }

    /**
     * Detection is a no-op for this device.
     */
    @Override
    public void detect() {
        //do nothing
    }
}
