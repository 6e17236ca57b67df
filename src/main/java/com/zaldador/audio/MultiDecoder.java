/*
 * Tries each demodulator in list order on the recorded samples. It returns the last frame of the
 * first demodulator whose frames all pass the checker, or null if none does. toBytes aligns each
 * frame's bit list to 11-bit slots and packs it into bytes before the check. The winner is swapped
 * toward the front so the next call tries it sooner, but a PulseDecoder at the front keeps its
 * place. setChecker must be called before decode once any demodulator is added.
 */
package com.zaldador.audio;

import com.zaldador.log.Logger;
import com.zaldador.checker.FrameChecker;
import com.zaldador.decoder.HexUtils;
import com.zaldador.decoder.PulseDecoder;
import java.util.ArrayList;
import java.util.List;

public class MultiDecoder implements Decoder {
    private List<com.zaldador.decoder.Decoder> demodulators = new ArrayList<>();
    private DecodedListener listener;
    private FrameChecker checker;

    public void setListener(DecodedListener listener) {
        this.listener = listener;
    }

    public interface DecodedListener {
        void onDecoded(byte[] bytes);
    }
    /*
    *
    * 依次用各解码器解码
    * 成功的解码器调到第一位
    * 如果第一位是脉冲解码器，则调到第二位
    * */
    @Override
    public byte[] decode(short[] samples) {
        com.zaldador.decoder.Decoder bestDemod = null;
        List<byte[]> bestFrames = null;

        for (com.zaldador.decoder.Decoder demod : demodulators) {
            List<List<Boolean>> frameBitArrays = demod.decode(samples);
            if (frameBitArrays.size() == 0) continue;

            List<byte[]> frames = new ArrayList<byte[]>();

            for (List<Boolean> bits : frameBitArrays) {
                byte[] frame = toBytes(bits);
                if (checker.decode(frame) == 0) {
                    Logger.info("<--- : %s[%s]", HexUtils.toHex(frame, " "), demod.getName());
                    frames.add(frame);
                } else {
                    Logger.warn("<--- : %s[%s]", HexUtils.toHex(frame, " "), demod.getName());
                    // One bad frame ends this demodulator's attempt: frames then has fewer entries
                    // than frameBitArrays, and the next demodulator is tried.
                    break;
                }
            }

            if (frames.size() != frameBitArrays.size()) continue;

            if (listener != null) listener.onDecoded(frames.get(frames.size() - 1));

            bestDemod = demod;
            bestFrames = frames;
            break;
        }

        if (bestDemod != null) {
            int order = demodulators.indexOf(bestDemod);
            // Swaps rather than shifts: [A, B, C] with C winning becomes [C, B, A]; [Pulse, A, B]
            // with B winning becomes [Pulse, B, A].
            if (order != 0) {
                com.zaldador.decoder.Decoder first = demodulators.get(0);
                if (first instanceof PulseDecoder) {
                    if (order != 1) {
                        com.zaldador.decoder.Decoder secondary = demodulators.get(1);
                        demodulators.set(1, bestDemod);
                        demodulators.set(order, secondary);
                        Logger.debug("change demodulator order: %s <-> %s", secondary.getName(), bestDemod.getName());
                    }
                } else {
                    demodulators.set(0, bestDemod);
                    demodulators.set(order, first);
                    Logger.debug("change demudulator order: %s <-> %s", first.getName(), bestDemod.getName());
                }
            }
            return bestFrames.get(bestFrames.size() - 1);
        }

        return null;
    }

    public void setChecker(FrameChecker checker) {
        this.checker = checker;
    }

    public void addDemodulator(com.zaldador.decoder.Decoder demodulator) {
        demodulators.add(demodulator);
    }

    public void clearDemodulators() {
        demodulators.clear();
    }

    // 检测字节边界
    private byte[] toBytes(List<Boolean> bitsArray) {
        // 检测字节边界
        int offset = 0;
        int value = 0;

        // Scores each offset 0..11 by counting the 11-bit slots that start with a 0 and end with
        // two 1s, and keeps the first offset with the highest score; with no match at all the
        // offset stays 0.
        for (int i = 0; i <= 11; i++) {
            int thisValue = 0;
            int length = (bitsArray.size() - i) / 11;
            for (int j = 0; j < length; j++) {
                if (!bitsArray.get(j * 11 + i)) thisValue++;
                if (bitsArray.get(j * 11 + i + 9)) thisValue++;
                if (bitsArray.get(j * 11 + i + 10)) thisValue++;
            }

            if (thisValue > value) {
                offset = i;
                value = thisValue;
            }
        }

        // Offset 10 is read as a first byte whose start bit was cut off: a 0 is put in front so
        // its remaining 10 bits form slot 0 instead of being dropped. The caller's list is changed
        // in place.
        if (offset == 10) {
            bitsArray.add(0, false);
        } else {
            for (int i = 0; i < offset; i++) {
                bitsArray.remove(0);
            }
        }

        // Trailing bits short of a full slot are dropped; bits 1..8 of each slot become bits 0..7
        // of the byte.
        int length = bitsArray.size() / 11;
        List<Byte> byteList = new ArrayList<Byte>(length);
        for (int i = 0; i < length; i++) {
            byte b = 0;
            for (int j = 0; j < 8; j++) {
                if (bitsArray.get(i * 11 + j + 1)) b |= (1 << j);
            }
            byteList.add(b);
        }

        return HexUtils.toByteArray(byteList);
    }
}
