/*
 * Opens the device while a headset is plugged in and closes it when it is unplugged, driven by
 * headset-plug broadcasts. start launches a worker thread and registers HeadsetReceiver. The
 * receiver forwards changed plug states through updateHeadsetState, which wakes the worker under
 * lock. The worker compares the latest state with the one it last acted on: on a positive state it
 * opens the device and schedules detect, and on zero it closes the device. stop unregisters the
 * receiver, clears running and joins the worker, which first closes the device if it was still
 * open.
 */
package com.zaldador.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import com.zaldador.log.Logger;

public class HeadsetMonitor {

    private static final int STATE_STOPPED = 0;
    private static final int STATE_STARTED = 1;
    private final Object lock = new Object();
    private Context context;
    private Device device;
    private BroadcastReceiver receiver;
    private Thread thread;
    private boolean running;
    private int registrationState = STATE_STOPPED;
    private int headsetState;

    public HeadsetMonitor(Context context, Device device) {
        this.context = context;
        this.device = device;
        this.receiver = new HeadsetReceiver(this);
    }

    /**
     * Synchronized with stop and guarded by registrationState, so repeated start calls launch a
     * single worker.
     */
    public synchronized void start() {
        if (registrationState == STATE_STARTED) return;

        this.thread = new Thread() {
            @Override
            public void run() {
                runDeviceCycle();
            }
        };

        this.running = true;
        this.thread.start();
        Logger.debug("service open");

        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        Logger.debug("register broadcast");

        registrationState = STATE_STARTED;
    }

    public synchronized void stop() {
        if (registrationState == STATE_STOPPED) return;

        context.unregisterReceiver(receiver);
        Logger.debug("unregister broadcast");

        // running is cleared under lock with a notify so the worker, which may be waiting, wakes
        // up and sees it.
        synchronized (lock) {
            this.running = false;
            lock.notify();
        }
        Logger.debug("service close");

        try {
            this.thread.join();
        } catch (InterruptedException e) {

        }
        Logger.debug("service close done");

        registrationState = STATE_STOPPED;
    }

    public void updateHeadsetState(int state) {
        synchronized (lock) {
            headsetState = state;
            lock.notify();
        }
    }

    private void runDeviceCycle() {
        Logger.debug("device cycle begin");

        int state = 0;
        Thread detectThread = null;

        while (true) {
            synchronized (lock) {
                if (running) {
                    // The wait sits in a loop that rechecks both fields, so a spurious wakeup or a
                    // notify with no change simply waits again.
                    if (headsetState == state) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                        continue;
                    }

                    state = headsetState;
                } else {
                    // After stop, a still-open device is closed by forcing the state to 0 for one
                    // more pass; the next pass then leaves the loop.
                    if (state == 0) break;

                    state = 0;
                }
            }

            if (state > 0) {
                device.open();
                detectThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // detect runs after a one-second delay; an interrupt during that delay
                            // cancels it without detecting.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            return;
                        }
                        try {
                            device.detect();
                            Logger.debug("device detect success");
                        } catch (DeviceException e) {
                            Logger.debug("device detect failed: " + e.getMessage());
                        }
                    }
                };
                detectThread.start();
            }
            if (state == 0) {
                if (detectThread != null) {
                    try {
                        // The interrupt only cuts the delay short; a detect already under way is
                        // waited for by join, so close never runs alongside it.
                        detectThread.interrupt();
                        detectThread.join();
                        detectThread = null;
                    } catch (InterruptedException e) {
                    }
                }
                device.close();
            }
        }
        Logger.debug("device cycle end");
    }

    static class HeadsetReceiver extends BroadcastReceiver {

        private int lastState = 0;
        private HeadsetMonitor monitor;

        public HeadsetReceiver(HeadsetMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("state", -1);
            Logger.debug("headset state: " + state);
            // -1 marks a broadcast without a state extra and is ignored, and so is a repeat of the
            // last forwarded state; because lastState starts at 0, an initial unplugged report is
            // not forwarded.
            if (state >= 0 && lastState != state) {
                monitor.updateHeadsetState(state);
                lastState = state;
            }
        }
    }
}
