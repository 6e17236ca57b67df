/*
 * Exercises the audio link layers against Ru01Reader on the headset jack. await polls a condition,
 * idling the main looper every 20 ms, and fails once its timeout passes. assertCode requires a
 * DeviceException with a given code. The tests cover three things: HeadsetMonitor opening a device
 * on plug, detecting it later and closing it on unplug; AbstractAudioLink's lock, send, receive
 * and close states; and Ru01Device's acquire, receive errors and its length and status checks.
 * assertQuiet shows that closing stopped both playback and recording.
 */
package com.zaldador.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zaldador.decoder.Codec;
import com.zaldador.ru01.frame.FrameDecoder;
import com.zaldador.ru01.frame.Packet;
import com.zaldador.ru01.reader.Ru01Device;
import com.zaldador.stub.Ru01Reader;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * HeadsetMonitor, AbstractAudioLink and AbstractDevice, with the RU01 stand-in on the jack.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private static final byte[] VERSION_REQUEST = new Packet(Packet.CMD_VERSION).toBytes();
    // fails FrameDecoder's checks whatever it retries
    private static final byte[] GARBAGE = {0x05, 0x05, 0x05};

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Field initializers run for each test instance, so every test installs the reader before any
     * device opens.
     */
    private final Ru01Reader reader = Ru01Reader.install();

    static void await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before each idle, so a condition that already holds returns at
        // once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A normal return fails. A DeviceException with a different code fails the assertion. Any
     * other exception propagates unchanged.
     */
    static void assertCode(int code, ThrowingRunnable action) {
        try {
            action.run();
            fail("expected " + code);
        } catch (DeviceException e) {
            assertEquals(code, e.getCode());
        }
    }

    interface ThrowingRunnable {
        void run() throws DeviceException;
    }

    private void assertQuiet() {
        // The counters are sampled twice, 200 ms apart. Any audio still being played or recorded
        // would move them.
        long heard = reader.heardSamples(), recorded = reader.recordedSamples();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        assertEquals(heard, reader.heardSamples());
        assertEquals(recorded, reader.recordedSamples());
    }

    private void plug(int state) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    @Test
    public void headsetMonitorOpensDetectsAndClosesTheDevice() {
        long[] detected = {0};
        boolean[] openThroughDetect = {false};
        // detect records its start time, sleeps 2 s, and then notes whether the device was still
        // open when it ended.
        Ru01Device device = new Ru01Device(new Encoder3v6(), new MultiDecoder()) {
            @Override
            public void detect() {
                detected[0] = System.currentTimeMillis();
                // the unplug below comes while detect runs: the device stays open until it ends
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                openThroughDetect[0] = opened;
            }
        };
        HeadsetMonitor monitor = new HeadsetMonitor(context, device);
        monitor.start();
        long plugged = System.currentTimeMillis();
        plug(1);
        // Both counters must move, showing that playback and recording both started on open.
        await(() -> device.opened && reader.heardSamples() > 0 && reader.recordedSamples() > 0, 3000);
        await(() -> detected[0] != 0, 3000);
        // Detection starts no earlier than 900 ms after the plug.
        assertTrue(detected[0] - plugged >= 900);

        plug(0);
        await(() -> !device.opened, 3000);
        // The unplug came during the 2 s sleep, yet opened was still true at its end, so close
        // waited for detect.
        assertTrue(openThroughDetect[0]);
        assertQuiet();

        plug(1);
        await(() -> device.opened, 3000);
        // The assertion after stop does not await, so stop closes the device before it returns.
        monitor.stop();
        assertTrue(!device.opened);
        assertQuiet();
    }

    @Test
    public void audioLinkSendsAndReceivesThroughItsStates() throws Exception {
        // The instance initializer sets up the inherited decoder with a checker and a 3v6
        // demodulator.
        AbstractAudioLink link = new AbstractAudioLink() {
            {
                decoder.setChecker(new FrameDecoder());
                decoder.addDemodulator(new Codec());
            }

            @Override
            public void detect() {
            }
        };
        // lock before open gives ERROR_NOT_OPENED.
        assertCode(ErrorCodes.ERROR_NOT_OPENED, link::lock);
        // a sink that fails to open leaves the link closed, so open can be tried again
        AudioSink sink = link.audioSink;
        link.audioSink = new AudioSink() {
            @Override public void open() { throw new AudioWriteException("AudioTrack init failed."); }
            @Override public void close() { }
            @Override public void write(short[] buffer) { }
        };
        try {
            link.open();
            fail();
        } catch (AudioWriteException e) {
        }
        // The original sink is restored, and open now succeeds after the failed attempt.
        link.audioSink = sink;
        link.open();
        link.lock();
        // A second lock from the same thread gives ERROR_BUSY, so lock is not reentrant.
        assertCode(ErrorCodes.ERROR_BUSY, link::lock);

        link.send(VERSION_REQUEST);
        byte[] reply = link.receive(3000);
        // Byte 2 of the reply is 6, and bytes 3 to 10 read RU01-V12.
        assertEquals(6, reply[2]);
        assertEquals("RU01-V12", new String(reply, 3, 8));

        reader.say(GARBAGE);
        // A reply that arrives but fails the checks gives ERROR_COMMUNICATION, not a timeout.
        assertCode(ErrorCodes.ERROR_COMMUNICATION, () -> link.receive(3000));
        reader.silent = true;
        link.send(VERSION_REQUEST);
        // With the reader silent, receive waits out its 1000 ms and gives ERROR_TIMEOUT.
        assertCode(ErrorCodes.ERROR_TIMEOUT, () -> link.receive(1000));

        // close waits for the holder's unlock; meanwhile send and receive give -201
        Thread closer = new Thread(link::close);
        closer.start();
        await(() -> link.state == AbstractAudioLink.State.Cancelling, 3000);
        assertCode(ErrorCodes.ERROR_NOT_OPENED, () -> link.send(VERSION_REQUEST));
        // Unlock lets the waiting close finish. join ensures the link is closed before the next
        // check.
        link.unlock();
        closer.join();
        assertCode(ErrorCodes.ERROR_NOT_OPENED, link::lock);
        assertQuiet();
    }

    @Test
    public void ru01DeviceStepsAndChecks() throws Exception {
        Ru01Device device = new Ru01Device(new Encoder3v6(), new MultiDecoder());
        // acquire before open gives ERROR_NOT_OPENED.
        assertCode(ErrorCodes.ERROR_NOT_OPENED, device::acquire);
        device.open();
        device.acquire();
        // acquire from another thread, while this thread holds the device, gives ERROR_BUSY.
        Thread other = new Thread(() -> assertCode(ErrorCodes.ERROR_BUSY, device::acquire));
        other.start();
        other.join();

        device.send(VERSION_REQUEST);
        assertEquals(6, device.receive(3000)[2]);
        reader.say(GARBAGE);
        assertCode(ErrorCodes.ERROR_COMMUNICATION, () -> device.receive(3000));
        reader.silent = true;
        device.send(VERSION_REQUEST);
        assertCode(ErrorCodes.ERROR_TIMEOUT, () -> device.receive(1000));

        // Unequal lengths fail. For the minimum check, 1 against 2 fails and 2 against 2 passes,
        // so equal values pass.
        assertCode(ErrorCodes.ERROR_LENGTH, () -> device.checkLength(3, 4));
        assertCode(ErrorCodes.ERROR_LENGTH, () -> device.checkMinLength(1, 2));
        device.checkMinLength(2, 2);
        try {
            // A nonzero status gives ERROR_DEVICE_FAILED, with the status bytes in hex at the end
            // of the message. An all-zero status passes.
            device.checkStatus(new byte[]{0x01, 0x00});
            fail();
        } catch (DeviceException e) {
            assertEquals(ErrorCodes.ERROR_DEVICE_FAILED, e.getCode());
            assertTrue(e.getMessage().endsWith("0100"));
        }
        device.checkStatus(new byte[]{0x00, 0x00});
        device.release();
        device.close();
        assertQuiet();
    }
}
