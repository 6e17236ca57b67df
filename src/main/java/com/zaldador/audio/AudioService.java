/*
 * Runs request/response exchanges over audio. feedAudio encodes command bytes with the codec and
 * plays them, and readAudio takes the next detected sound segment from a QueueAudioReader and
 * decodes it back to bytes with a MultiDecoder. open() must come first. Each exchange sits between
 * beginTask(), which rejects overlapping tasks and turns segment detection on, and endTask(). In
 * test mode a DeviceConfig collects TestObjects holding the raw segments read per command.
 */
package com.zaldador.audio;

import android.content.Context;
import android.media.AudioManager;

import com.zaldador.log.Logger;
import com.zaldador.decoder.HexUtils;
import com.zaldador.protocol.DeviceConfig;
import com.zaldador.protocol.TestObject;
import com.zaldador.protocol.TestReporter;

import java.io.IOException;

import javax.mail.MessagingException;

import org.json.JSONException;

public class AudioService {
    protected static int defaultTimeoutMs = 2000;

    protected Context context;
    protected boolean opened;
    /**
     * Set by beginTask and cleared by endTask; both are synchronized, so only one task can hold
     * it.
     */
    protected boolean busy;

    protected AudioPlayer player;
    protected QueueAudioReader reader;

    protected AudioCodec codec;
    protected MultiDecoder processor;

    protected boolean testMode;
    protected DeviceConfig deviceConfig;
    protected TestObject testObject;

    public AudioService(Context context) {
        this(context, 0, null, null);
    }

    /**
     * Bit 0 of flags turns test mode on, and only then are model and protocol used to build the
     * DeviceConfig; e.g. flags 3 enables it and flags 2 does not.
     */
    public AudioService(Context context, int flags, String model, String protocol) {
        this.context = context;

        player = new ThreadedAudioWriter();
        reader = new QueueAudioReader();
        codec = new Encoder3v6();

        processor = new MultiDecoder();

        // 开启指令测试
        if ((flags & 1) != 0) {
            testMode = true;
            deviceConfig = new DeviceConfig(model, protocol, codec.getName(), context);
        }
    }

    public void setReaderListener(AudioReader.DataListener listener) {
        reader.setListener(listener);
    }

    public void setPlayerListener(AudioPlayer.FrameListener listener) {
        // Only ThreadedAudioWriter exposes a frame listener, so for any other player type the call
        // does nothing.
        if (player instanceof ThreadedAudioWriter) {
            ((ThreadedAudioWriter) player).setListener(listener);
        }
    }

    public void setProcessorListener(MultiDecoder.DecodedListener listener) {
        processor.setListener(listener);
    }

    public AudioCodec getCodec() {
        return codec;
    }

    public void setCodec(AudioCodec codec) {
        this.codec = codec;

        // The config is rebuilt so its codec name follows the new codec, keeping model and
        // protocol; outside test mode it stays null.
        if (deviceConfig != null)
            deviceConfig = new DeviceConfig(deviceConfig.model, deviceConfig.protocol, codec.getName(), context);
    }

    public DeviceConfig getConfig() {
        return deviceConfig;
    }

    //------------------------------------------------------------------------------
    //-- interfaces
    //------------------------------------------------------------------------------

    public synchronized void open() {
        if (opened)
            throw new RuntimeException("AudioService should not be opened twice.");

        Logger.info("==== device open ====");

        adjustVolume();

        // 触发 IO 开始
        player.open();
        reader.open();
        opened = true;
    }

    public synchronized void close() {
        // close IO
        if (opened) {
            player.close();
            reader.close();

            opened = false;
            Logger.info("==== device close ====");
        }
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isOpen() {
        return opened;
    }

    public boolean isTestMode() { return testMode; }

    /**
     * Prints the stack trace and returns false on a mail, I/O or JSON failure; any other exception
     * reaches the caller.
     */
    public boolean sendTestReport2(DeviceConfig report) {
        try {
            new TestReporter().sendTestReport(report);
            return true;

        } catch (MessagingException ex) {
            ex.printStackTrace();
            return false;

        } catch (IOException ex) {
            ex.printStackTrace();
            return false;

        } catch (JSONException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public boolean sendReport() {
        return deviceConfig != null && sendTestReport2(deviceConfig);
    }

    /**
     * Must succeed before a task reads or writes audio, and must be paired with endTask(), or
     * every later task fails with ERROR_BUSY.
     */
    protected synchronized void beginTask() throws DeviceException {
        if (!opened) throw new DeviceException(ErrorCodes.ERROR_NOT_OPENED, "device not open");
        if (busy) throw new DeviceException(ErrorCodes.ERROR_BUSY, "busy");

        busy = true;
        // Clearing drops segments captured before the task and any empty cancel marker left by
        // close() or flush(), which readAudio would otherwise report at once.
        reader.clearQueue();
        reader.setVadEnabled(true);

        StackTraceElement place = (Thread.currentThread().getStackTrace())[3];
        Logger.info("==== " + place.getMethodName() + " ====");
    }

    protected synchronized void endTask() {
        busy = false;
        // If this lands while the reader thread is scanning a frame, that thread flushes the
        // segment it was collecting.
        reader.setVadEnabled(false);
    }

    /**
     * start and stop must alternate: a second start without a stop throws, and so does a stop
     * without a start; outside test mode both do nothing.
     */
    protected void startTestObject(byte cmd) {
        if (testMode) {
            Logger.verbose("test on");

            if (testObject != null)
                throw new RuntimeException("testObject != null, remember calling testOff()!");

            testObject = new TestObject(cmd);
        }
    }

    protected void stopTestObject() {
        if (testMode) {
            Logger.verbose("test off");

            if (testObject == null)
                throw new NullPointerException("testObject == null, remember calling testOn()!");

            deviceConfig.addTestObject(testObject);
            testObject = null;
        }
    }

    protected void markTestFailed() {
        if (testMode) {
            if (testObject == null)
                throw new NullPointerException("testObject == null, remember calling testOn()!");
            testObject.enabled = true;
        }
    }

    protected void feedAudio(byte[] audio, int offset, int len) {
        Logger.info("---> : %s", HexUtils.toHex(audio, offset, len, " "));

        // With the default ThreadedAudioWriter, write returns only after the writer thread has
        // played the samples, so feedAudio blocks for the length of the command.
        player.write(codec.decode(audio, offset, len));
    }

    protected void feedAudio(byte[] audio) {
        feedAudio(audio, 0, audio.length);
    }

    protected byte[] readAudio(int timeoutMs) throws DeviceException {
        short[] data = reader.read(timeoutMs);
        // A null means nothing arrived within timeoutMs. An empty array is the cancel marker
        // queued by the reader's close() or flush().
        if (data == null) throw new DeviceException(ErrorCodes.ERROR_TIMEOUT, "timeout");
        if (data.length == 0) throw new DeviceException(ErrorCodes.ERROR_COMMUNICATION, "cancel");
        // Raw samples are stored on the open test object before decoding, so segments that fail to
        // decode are kept too.
        if (isTestMode() && testObject != null)
            testObject.payloads.add(data);

        byte[] audio = processor.decode(data);
        if (audio == null) throw new DeviceException(ErrorCodes.ERROR_COMMUNICATION, "read failed: unknown audioData");

        return audio;
    }

    protected void checkReadLength(byte[] audio, int checkLen) throws DeviceException {
        assertLength(audio != null ? audio.length : 0, checkLen);
    }

    protected void assertLength(int actualLen, int checkLen) throws DeviceException {
        if (actualLen != checkLen)
            throw new DeviceException(ErrorCodes.ERROR_LENGTH, String.format("error len: %d, expect len: %d", actualLen, checkLen));
    }

    protected void assertAtLeast(int actualLen, int atLeastLen) throws DeviceException {
        if (actualLen < atLeastLen)
            throw new DeviceException(ErrorCodes.ERROR_LENGTH, String.format("error len: %d, at least len: %d", actualLen, atLeastLen));
    }

    protected void checkDeviceError(byte[] audio) throws DeviceException {
        // Only bytes 0 and 1 are read, so audio must hold at least two bytes; the pair 0x00 0x01
        // is reported as a device failure.
        if (audio[0] == 0x00 && audio[1] == 0x01)
            throw new DeviceException(ErrorCodes.ERROR_DEVICE_FAILED, "device failed: " + HexUtils.toHex(audio, 0, 2));
    }

    private void adjustVolume() {
        AudioManager audioManager = (AudioManager) (context.getSystemService(Context.AUDIO_SERVICE));
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        // adjust volume across system
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (maxVolume != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

        // The volume is read again after the change, so the flag is set only when the system
        // reports the maximum.
        if (isTestMode() && maxVolume == audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
            deviceConfig.isVolumnMax = true;
    }
}
