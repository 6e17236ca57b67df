/*
 * Drives ZaldaDorService against the Ru01Reader over the audio jack. It covers connect and unplug
 * events, a reader that never answers, version and battery reads, single and continuous inventory,
 * and tag memory access with 8-bit and 16-bit pointers. It also covers select, lock, kill, EPC/TID
 * and temperature. Each test gets its reader through ReaderRig, so the reader starts with two tags
 * and version RU01-V12. Results are checked through the service's return codes and through the
 * reader's recorded requests and tag state.
 */
package com.zaldador.ru01;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zaldador.stub.Ru01Reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ZaldaDorServiceTest {
    private final ReaderRig rig = new ReaderRig();
    private final Ru01Reader reader = rig.reader;
    private ZaldaDorService service;

    @After
    public void tearDown() {
        // The connect-and-close test closes the service itself and sets the field to null, so it
        // is not closed twice.
        if (service != null) service.close();
    }

    private List<String> inventoryEpcs() {
        List<ZaldaDorService.TagEpcAndRssi> list = new ArrayList<ZaldaDorService.TagEpcAndRssi>();
        assertEquals(0, service.inventory(list));
        List<String> epcs = new ArrayList<String>();
        // EPCs become strings so that list equality compares contents rather than array identity.
        for (ZaldaDorService.TagEpcAndRssi tag : list) epcs.add(Arrays.toString(tag.epc));
        return epcs;
    }

    // the payload of the last request the reader heard, in Packet's layout
    private byte[] lastPayload() {
        byte[] request = reader.requests.get(reader.requests.size() - 1);
        // Drops the three header bytes {cmd, length, cmd + length} and the trailing payload sum.
        return Arrays.copyOfRange(request, 3, request.length - 1);
    }

    @Test
    public void connectsThenDisconnectsOnUnplugAndCloses() {
        service = rig.connect(0);
        // 00A1B2C3 is the reader's default param 0x00A1B2C3, written as eight hex digits.
        assertEquals(Arrays.asList("ijsDetecting", "ijsRecognized", "onConnect 00A1B2C3"), rig.events);

        rig.plug(0);
        rig.await(() -> rig.events.contains("onDisconnect"), 5000);
        assertEquals("ijsPlugout", rig.events.get(3));

        service.close();
        service = null;
        // After close, no registered receiver may still listen for headset plug broadcasts.
        for (Object receiver : shadowOf(rig.context).getRegisteredReceivers()) {
            assertFalse(((ShadowApplication.Wrapper) receiver).intentFilter.hasAction(Intent.ACTION_HEADSET_PLUG));
        }
        // Microphone reads add to recordedSamples at real-time pace, so a count that stays
        // unchanged across 200 ms shows that nothing is still reading audio.
        long recorded = reader.recordedSamples();
        rig.await(() -> true, 0);
        try { Thread.sleep(200); } catch (InterruptedException e) { }
        assertEquals(recorded, reader.recordedSamples());
    }

    @Test
    public void silentReaderIsUnrecognizedAndCommandsTimeOut() {
        service = new ZaldaDorService(rig.context, rig);
        // The two-argument service has not been opened yet, so commands are refused before any
        // audio is sent.
        assertEquals(ZaldaDorService.ERROR_DEVICE_NOT_OPEN, service.getVersion(new ZaldaDorService.Version()));

        // A silent reader still records requests but never answers them.
        reader.silent = true;
        service.open();
        rig.plug(1);
        rig.await(() -> rig.events.contains("ijsUnRecognized"), 15000);
        assertEquals(Arrays.asList("ijsDetecting", "ijsUnRecognized"), rig.events);
        // When the reader is unrecognized, commands are still sent and then fail by timeout.
        assertEquals(ZaldaDorService.ERROR_COMMUNICATE_TIMEOUT, service.getVersion(new ZaldaDorService.Version()));
    }

    @Test
    public void readsVersionBatteryAndSetsTheBuzzer() {
        service = rig.connect(0);
        ZaldaDorService.Version version = new ZaldaDorService.Version();
        assertEquals(0, service.getVersion(version));
        // The reader sends RU01-V12, and the service keeps V12.
        assertEquals("V12", version.data);

        ZaldaDorService.BatteryBuzzerStatus status = new ZaldaDorService.BatteryBuzzerStatus();
        assertEquals(0, service.getBatteryBuzzerStatus(status));
        // 3.95 V: (395 - 360) * 2.5
        assertEquals(87, status.battery);
        assertEquals(1, status.buzzer);
        assertEquals(ZaldaDorService.ERROR_INVALID_PARAMETER, service.getBatteryBuzzerStatus(null));

        assertEquals(0, service.setBuzzerStatus((byte) 0));
        // 4.20 V gives (420 - 360) * 2.5 = 150, which the expected value shows is capped at 100.
        reader.volts = 4;
        reader.hundredths = 20;
        assertEquals(0, service.getBatteryBuzzerStatus(status));
        assertEquals(100, status.battery);
        // The reader stores the first payload byte as its buzzer, so the earlier
        // setBuzzerStatus(0) shows here.
        assertEquals(0, status.buzzer);
    }

    @Test
    public void inventoryListsTheTagsInTheField() {
        service = rig.connect(0);
        assertEquals(Arrays.asList(Arrays.toString(reader.tags.get(0).epc), Arrays.toString(reader.tags.get(1).epc)), inventoryEpcs());
    }

    @Test
    public void rssiModeComputesRssiAndWritesWithA16BitPointer() {
        // The eighth character, '3', is above '2', so the reader adds four RSSI bytes after each
        // EPC and reads memory pointers as two bytes.
        reader.version = "RU01-V13";
        service = rig.connect(0);
        List<ZaldaDorService.TagEpcAndRssi> list = new ArrayList<ZaldaDorService.TagEpcAndRssi>();
        assertEquals(0, service.inventory(list));
        assertArrayEquals(reader.tags.get(0).epc, list.get(0).epc);
        // This is the value the service derives from the first tag's RSSI bytes 40 30 10 12.
        assertEquals(-41.6, list.get(0).rssi, 1e-9);

        byte[] data = {0x11, 0x22, 0x33, 0x44};
        // Bank 3, word 2, two words: the four bytes land at bytes 4 to 7 of that bank.
        assertEquals(0, service.writeTag((byte) 3, (short) 2, (byte) 2, data));
        assertArrayEquals(data, Arrays.copyOfRange(reader.tags.get(0).banks[3], 4, 8));
        // word 258 lies past the 16 words of the stand-in's bank
        assertEquals(ZaldaDorService.ERROR_DEVICE_FAILED, service.writeTag((byte) 3, (short) 0x0102, (byte) 2, data));

        ZaldaDorService.TagBlock block = new ZaldaDorService.TagBlock();
        assertEquals(0, service.readTag((byte) 3, (short) 2, (byte) 2, block));
        assertArrayEquals(data, block.data);
    }

    @Test
    public void writesAndReadsTagMemoryWithAn8BitPointer() {
        service = rig.connect(0);
        byte[] data = {0x55, 0x66, 0x77, (byte) 0x88};
        // the pointer is cut to a byte: 0x0102 becomes word 2
        assertEquals(0, service.writeTag((byte) 3, (short) 0x0102, (byte) 2, data));

        ZaldaDorService.TagBlock block = new ZaldaDorService.TagBlock();
        assertEquals(0, service.readTag((byte) 3, (short) 2, (byte) 2, block));
        assertArrayEquals(data, block.data);
        assertEquals(ZaldaDorService.ERROR_INVALID_PARAMETER, service.readTag((byte) 3, (short) 2, (byte) 2, null));
    }

    @Test
    public void continuousInventoryReportsTagsUntilStopped() {
        service = rig.connect(0);
        // With continuous inventory on, the reader sends its tag list each time its queued audio
        // runs out, and the rig records them through onInventory.
        assertEquals(0, service.setReadEpcStatus((byte) 1));
        rig.await(() -> rig.inventoried.size() >= 2, 10000);
        assertArrayEquals(reader.tags.get(0).epc, rig.inventoried.get(0).epc);
        // While continuous inventory runs, other commands are refused as busy until it is switched
        // off.
        assertEquals(ZaldaDorService.ERROR_DEVICE_BUSY, service.getVersion(new ZaldaDorService.Version()));

        assertEquals(0, service.setReadEpcStatus((byte) 0));
        assertEquals(0, service.getVersion(new ZaldaDorService.Version()));
    }

    @Test
    public void selectsLocksAndKillsATag() {
        service = rig.connect(0);
        byte[] second = reader.tags.get(1).epc;
        // No EPC holds 7F 7F at byte offset 0, so the reader answers 00 01 and the service reports
        // failure.
        assertEquals(ZaldaDorService.ERROR_DEVICE_FAILED, service.selectTag(0, new byte[]{0x7F, 0x7F}));
        // Three bytes taken from byte 2 of the second EPC match only the second tag, which becomes
        // the target of later commands.
        assertEquals(0, service.selectTag(2, Arrays.copyOfRange(second, 2, 5)));

        assertEquals(0, service.lockTag(0x11223344, (byte) 2, (byte) 3));
        // The 32-bit password is sent big-endian, followed by the two lock bytes.
        assertArrayEquals(new byte[]{0x11, 0x22, 0x33, 0x44, 2, 3}, lastPayload());
        // The lock marked the selected second tag, so the reader refuses writes to it.
        assertEquals(ZaldaDorService.ERROR_DEVICE_FAILED, service.writeTag((byte) 3, (short) 0, (byte) 1, new byte[]{1, 2}));

        assertEquals(0, service.killTag(0x55667788));
        assertArrayEquals(new byte[]{0x55, 0x66, 0x77, (byte) 0x88}, lastPayload());
        // The kill removed the selected second tag, so only the first one is left.
        assertEquals(Arrays.asList(Arrays.toString(reader.tags.get(0).epc)), inventoryEpcs());
        assertEquals(0, service.killTag(0));
        // With the selected tag gone, the reader targets the first tag, so kill(0) removes it.
        // Lock then finds no tag and fails.
        assertEquals(ZaldaDorService.ERROR_DEVICE_FAILED, service.lockTag(0, (byte) 0, (byte) 0));
    }

    @Test
    public void readsEpcTidAndTemperature() {
        service = rig.connect(0);
        ZaldaDorService.TagEpcAndTid r = new ZaldaDorService.TagEpcAndTid();
        // The reader answers with a status, then the TID, then the EPC, and the service separates
        // them into the result.
        assertEquals(0, service.readEpcAndTid(0, r));
        assertArrayEquals(reader.tags.get(0).epc, r.epc);
        assertArrayEquals(reader.tags.get(0).tid, r.tid);
        assertEquals(ZaldaDorService.ERROR_INVALID_PARAMETER, service.readEpcAndTid(0, null));

        ZaldaDorService.TagTemperature t = new ZaldaDorService.TagTemperature();
        assertEquals(0, service.readTemperatureTag(t));
        assertArrayEquals(new byte[]{0x01, 0x2C}, t.data);
        // the second tag has no sensor: 00 00
        assertEquals(0, service.selectTag(0, reader.tags.get(1).epc));
        // The reader answers status OK with data 00 00, and the service reports this as
        // ERROR_DEVICE_FAILED.
        assertEquals(ZaldaDorService.ERROR_DEVICE_FAILED, service.readTemperatureTag(t));
    }
}
