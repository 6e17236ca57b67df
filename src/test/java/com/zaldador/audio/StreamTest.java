/*
 * Tests each audio part on its own against Ru01Reader. This covers the four AudioPlayer types and
 * SpeakerSink's padding, and RfidReader switched to Encoder1v2 with its three listeners. It also
 * covers QueueAudioReader's VAD gate and reopening it after a failed recorder,
 * SingleBufferAudioReader, SocketAudioWriter's wire format, and Logger's level filter and
 * 1000-line buffer. processor holds FrameDecoder and Codec only, so it decodes 3v6 segments only.
 */
package com.zaldador.audio;

import static com.zaldador.audio.DeviceTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Parcel;
import android.util.Log;

import com.zaldador.decoder.Codec;
import com.zaldador.decoder.ShortBuffer;
import com.zaldador.log.Logger;
import com.zaldador.ru01.frame.FrameDecoder;
import com.zaldador.ru01.frame.Packet;
import com.zaldador.ru01.reader.RfidReader;
import com.zaldador.stub.Ru01Reader;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/**
 * The players, the readers, the socket writer, the codecs and the log, on their own.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    /**
     * FRAME below sums 0x01+0x02+0x33 into its last byte, 0x36.
     */
    private static final byte[] PARAM_REQUEST = new Packet(Packet.CMD_READ_PARAM).toBytes();
    // FrameDecoder's layout, as the reader says it
    private static final byte[] FRAME = {0x01, 0x01, 0x02, 0x33, 0x36};

    private final Ru01Reader reader = Ru01Reader.install();

    private static MultiDecoder processor() {
        MultiDecoder processor = new MultiDecoder();
        processor.setChecker(new FrameDecoder());
        processor.addDemodulator(new Codec());
        return processor;
    }

    /**
     * Returns the first position where needle occurs in haystack, or -1, copying a slice at each
     * position.
     */
    private static int indexOf(short[] haystack, short[] needle) {
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            if (Arrays.equals(needle, Arrays.copyOfRange(haystack, i, i + needle.length))) return i;
        }
        return -1;
    }

    @Test
    public void everyPlayerPlaysWhatItIsGiven() {
        short[] request = new Encoder3v6().encode(PARAM_REQUEST);
        for (AudioPlayer player : new AudioPlayer[]{new ThreadedAudioWriter(), new BlockingAudioWriter(), new BufferedSpeakerSink(), new SpeakerSink()}) {
            // Clearing the list first means a size of 1 counts only this player's request. await
            // allows for audio that reaches the reader after write returns.
            reader.requests.clear();
            player.open();
            player.write(request);
            await(() -> reader.requests.size() == 1, 3000);
            // The message names the player whose request came out wrong.
            assertArrayEquals(player.getClass().getSimpleName(), PARAM_REQUEST, reader.requests.get(0));
            player.close();
        }

        // a short write is padded to the minimum buffer
        int minSamples = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) / 2;
        SpeakerSink sink = new SpeakerSink();
        sink.open();
        long before = reader.heardSamples();
        sink.write(new short[]{1, 2, 3});
        // getMinBufferSize returns bytes, so halving it gives 16-bit samples. A 3-sample write
        // makes heard grow by the whole minimum.
        assertEquals(minSamples, reader.heardSamples() - before);
        sink.close();
    }

    @Test
    public void codecSwitchSendsIn1v2AndListenersHearBothWays() throws Exception {
        RfidReader rfid = new RfidReader(RuntimeEnvironment.getApplication());
        ShortBuffer played = new ShortBuffer();
        List<byte[]> decoded = new CopyOnWriteArrayList<byte[]>();
        int[] recorded = {0};
        rfid.setPlayerListener((buffer, offset, len) -> played.append(buffer, offset, len));
        rfid.setProcessorListener(decoded::add);
        rfid.setReaderListener((AudioReader.DataListener) (samples, len) -> recorded[0] += len);
        // The codec is set before open, so the request goes out in the 1v2 layout.
        rfid.setCodec(new Encoder1v2());
        rfid.open();
        try {
            assertEquals(reader.param, rfid.readParam());
        } finally {
            // close runs even if readParam throws.
            rfid.close();
        }
        // The encoded request is searched for anywhere in the played samples, since other audio
        // can come before it.
        assertTrue(indexOf(played.toArray(), new Encoder1v2().encode(PARAM_REQUEST)) >= 0);
        assertEquals(1, decoded.size());
        // Exactly one frame was decoded, and its byte 2 is 1.
        assertEquals(1, decoded.get(0)[2]);
        assertTrue(recorded[0] > 0);
    }

    @Test
    public void queueReaderQueuesSegmentsOnlyWhileVadIsOn() {
        QueueAudioReader queue = new QueueAudioReader();
        queue.open();
        queue.setVadEnabled(true);
        reader.say(FRAME);
        // With VAD on, the spoken frame is queued as a segment that decodes back unchanged. After
        // flush, read returns an empty array rather than null.
        assertArrayEquals(FRAME, processor().decode(queue.read(3000)));
        queue.flush();
        assertEquals(0, queue.read(100).length);

        queue.setVadEnabled(false);
        reader.say(FRAME);
        // With VAD off nothing is queued, so read returns null after waiting, both before and
        // after flush.
        assertNull(queue.read(1500));
        queue.flush();
        assertNull(queue.read(100));

        queue.close();
        // After close, read returns an empty array at once.
        assertEquals(0, queue.read(100).length);
    }

    // a microphone that fails to initialise, as when the app lacks the permission
    @Implements(AudioRecord.class)
    public static class FailingMicrophone {
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            // A fixed buffer size lets the size query succeed, so setup is where the recorder
            // fails.
            return 4096;
        }

        @Implementation
        protected int native_setup(Object record, Object attributes, int[] rate, int channelMask, int channelIndexMask, int format,
                int bufferSize, int[] session, Parcel source, long nativeRecord, int sharedHistoryMs, int halFlags) {
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = FailingMicrophone.class)
    public void queueReaderCanBeOpenedAgainAfterTheRecorderFails() {
        QueueAudioReader queue = new QueueAudioReader();
        // Both attempts fail with the same message, so a failed open leaves the reader free to try
        // open again.
        for (int i = 0; i < 2; i++) {
            try {
                queue.open();
                fail();
            } catch (RuntimeException e) {
                assertEquals("AudioReader cannot startRecording.", e.getMessage());
            }
        }
    }

    @Test
    public void singleBufferReaderGivesTheLatestSegmentOrNull() {
        SingleBufferAudioReader single = new SingleBufferAudioReader();
        single.open();
        // Nothing has been said yet, so read gives null after 300 ms.
        assertNull(single.read(300));
        reader.say(FRAME);
        assertArrayEquals(FRAME, processor().decode(single.read(3000)));
        single.close();
    }

    @Test
    public void socketWriterSendsSamplesBigEndianAndBytes() throws Exception {
        // Only the host is given to the writer, so it must connect to port 20001 on loopback.
        try (ServerSocket listener = new ServerSocket(20001, 5, InetAddress.getLoopbackAddress())) {
            SocketAudioWriter writer = new SocketAudioWriter();
            writer.setHost("127.0.0.1");
            writer.start();
            // Offset 1 and length 2 send 0x1234 and -2, which arrive big-endian as 12 34 FF FE.
            // The bytes call sends 8 and 7.
            writer.postSamples(new short[]{7, 0x1234, -2}, 1, 2);
            writer.postBytes(new byte[]{9, 8, 7}, 1, 2);
            for (byte[] expected : new byte[][]{{0x12, 0x34, (byte) 0xFF, (byte) 0xFE}, {8, 7}}) {
                // Each post arrives on a connection of its own, and readAllBytes ends only when
                // the writer closes it.
                try (Socket client = listener.accept(); InputStream in = client.getInputStream()) {
                    assertArrayEquals(expected, in.readAllBytes());
                }
            }
            writer.quit();
        }
    }

    @Test
    public void loggerWritesDebugAndUpAndDrainsTheLastThousandLinesOnce() {
        // Draining and clearing first removes output left by earlier tests.
        Logger.getBufferedLogger().drain();
        ShadowLog.clear();
        Logger.verbose("hidden %d", 0);
        Logger.debug("shown %d", 1);
        // verbose is dropped both from logcat and from the buffer, while debug reaches logcat with
        // tag zaldador.
        assertEquals(1, ShadowLog.getLogsForTag("zaldador").size());
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("zaldador").get(0).type);
        assertEquals("shown 1\r\n", new String(Logger.getBufferedLogger().drain()));
        // drain empties the buffer, so a second drain returns nothing.
        assertEquals(0, Logger.getBufferedLogger().drain().length);

        for (int i = 0; i <= 1000; i++) Logger.info("line %d", i);
        String[] lines = new String(Logger.getBufferedLogger().drain()).split("\r\n");
        assertEquals(1000, lines.length);
        assertEquals("line 1", lines[0]);
    }
}
