/*
 * Runs one session with ZaldaDorService from open to close under Robolectric. The adapter prints
 * every callback, and onConnect and onDisconnect also set the flags that the wait loops poll. A
 * sticky headset-plug broadcast starts connection, and the service is used only after onConnect
 * has fired. The three requests block, each filling the holder passed to it, and their return
 * values are printed next to the results. Unplugging, and then waiting for onDisconnect, comes
 * before close.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zaldador.decoder.HexUtils;
import com.zaldador.ru01.ZaldaDorAdapter;
import com.zaldador.ru01.ZaldaDorService;
import com.zaldador.ru01.ZaldaDorStatus;
import com.zaldador.stub.Ru01Reader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the reader: open, wait for the plug, read the version, the battery and
 * one inventory, then unplug and close. Here Robolectric is the phone and Ru01Reader the reader.
 * Run it with: mvn -q test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
    /**
     * These are written by adapter callbacks and read by run's polling loops; connected must
     * become true before any request is sent.
     */
    private volatile boolean connected, disconnected;

    @Test
    public void run() throws InterruptedException {
        Ru01Reader.install();
        Context context = RuntimeEnvironment.getApplication();

        ZaldaDorService service = new ZaldaDorService(context, new ZaldaDorAdapter() {
            @Override public void onStatusChange(ZaldaDorStatus status) { System.out.println("onStatusChange " + status); }
            @Override public void onConnect(String param) { System.out.println("onConnect " + param); connected = true; }
            @Override public void onDisconnect() { System.out.println("onDisconnect"); disconnected = true; }
            @Override public void onInventory(byte[] epc, double rssi) { System.out.println("onInventory " + HexUtils.toHex(epc, " ")); }
        });
        service.open();
        // State 1 reports a plugged jack. The loop that follows keeps running queued main-looper
        // work until onConnect sets connected, because that callback cannot arrive any other way.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        while (!connected) idle();

        ZaldaDorService.Version version = new ZaldaDorService.Version();
        // The holder is filled in place, so data is read only after getVersion returns.
        System.out.println("getVersion " + service.getVersion(version) + ": " + version.data);

        ZaldaDorService.BatteryBuzzerStatus status = new ZaldaDorService.BatteryBuzzerStatus();
        System.out.println("getBatteryBuzzerStatus " + service.getBatteryBuzzerStatus(status)
                + ": battery " + status.battery + "%, buzzer " + status.buzzer);

        List<ZaldaDorService.TagEpcAndRssi> tags = new ArrayList<ZaldaDorService.TagEpcAndRssi>();
        System.out.println("inventory " + service.inventory(tags) + ": " + tags.size() + " tags");
        for (ZaldaDorService.TagEpcAndRssi tag : tags) {
            System.out.println("  EPC " + HexUtils.toHex(tag.epc, " ") + ", RSSI " + tag.rssi);
        }

        // State 0 reports the jack as unplugged. close runs only after onDisconnect, so the
        // service sees the unplug before it is shut down.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        while (!disconnected) idle();
        service.close();
    }

    // the adapter's callbacks arrive on the main looper
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The pause between idles makes the polling loops wait instead of spinning.
        Thread.sleep(20);
    }
}
