/*
 * Gives the service tests one ZaldaDorAdapter whose callbacks are recorded as strings in `events`
 * and as tags in `inventoried`, a freshly installed Ru01Reader, and a headset plug driven by
 * broadcasts. `connect` builds and opens a service, then plugs in. It waits until an onConnect
 * entry appears. `await` is the shared polling loop that tests also use for later callbacks.
 */
package com.zaldador.ru01;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zaldador.stub.Ru01Reader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests of ZaldaDorService share: the stand-in reader, an app's adapter that records its
 * callbacks, and the headset plug.
 */
class ReaderRig implements ZaldaDorAdapter {
    final Application context = RuntimeEnvironment.getApplication();
    /**
     * `install` makes a new reader holding two tags and routes every AudioRecord's samples to it,
     * so each rig starts from the reader's default state.
     */
    final Ru01Reader reader = Ru01Reader.install();
    final List<String> events = new CopyOnWriteArrayList<String>();
    final List<ZaldaDorService.TagEpcAndRssi> inventoried = new CopyOnWriteArrayList<ZaldaDorService.TagEpcAndRssi>();

    @Override public void onStatusChange(ZaldaDorStatus status) { events.add(status.name()); }
    @Override public void onConnect(String param) { events.add("onConnect " + param); }
    @Override public void onDisconnect() { events.add("onDisconnect"); }
    @Override public void onInventory(byte[] epc, double rssi) { inventoried.add(new ZaldaDorService.TagEpcAndRssi(epc, rssi)); }

    void plug(int state) {
        // Sticky, so a receiver registered after the broadcast still gets the latest state. In the
        // tests, 1 leads to detection and onConnect, and 0 leads to ijsPlugout and onDisconnect.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    // idles the main looper, where the adapter's callbacks arrive, until the condition holds
    void await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out; events: " + events);
            // Callbacks posted to the main looper run only when it is idled here. The sleep gives
            // the audio threads time between polls.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    ZaldaDorService connect(int flags) {
        ZaldaDorService service = new ZaldaDorService(context, this, flags);
        service.open();
        plug(1);
        await(() -> events.stream().anyMatch(e -> e.startsWith("onConnect")), 10000);
        return service;
    }
}
