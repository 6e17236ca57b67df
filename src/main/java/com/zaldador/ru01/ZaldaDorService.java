/*
 * Wraps an RfidReader behind an int-returning API: each tag or device call catches DeviceException
 * and returns its code, or STATUS_SUCCESS, writing results into caller-supplied holder objects.
 * Once open registers the receiver, headset plug broadcasts start openService or closeService on a
 * new thread. openService waits, identifies the device and reports its progress. Status changes
 * and tags pushed by the reader's listener are posted to MainHandler, which calls the
 * ZaldaDorAdapter on the handler's thread. close must follow open, since it unregisters the
 * receiver.
 */
package com.zaldador.ru01;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zaldador.audio.DeviceException;
import com.zaldador.ru01.reader.RfidReader;

import java.util.List;

public class ZaldaDorService {
    // RESPONSE HANDLER STATUS CODE
    public static final int STATUS_SUCCESS = 0; // 成功
    /**
     * Failures are negative and grouped by hundreds: -1xx parameter, -2xx device state, -3xx
     * communication, -4xx inventory.
     */
    public static final int ERROR_INVALID_PARAMETER = -101; // 无效参数
    public static final int ERROR_DEVICE_NOT_OPEN = -201; // 设备未开启
    public static final int ERROR_DEVICE_BUSY = -202; // 设备忙
    public static final int ERROR_DEVICE_NOASK = -203; // 设备不响应
    public static final int ERROR_DEVICE_FAILED = -204; // 设备内部错误
    public static final int ERROR_DEVICE_LOW_BATTERY = -205; // 设备电量过低
    public static final int ERROR_COMMUNICATE_TIMEOUT = -301; // 与设备通信超时
    public static final int ERROR_COMMUNICATE_ERROR = -302; // 与设备通信发生错误
    public static final int ERROR_COMMUNICATE_FAILED = -303; // 与设备通信失败
    public static final int ERROR_INVENTORY_NOTAG = -401; // 盘存未识别到TAG

    private Context context;
    private RfidReader service;
    private BroadcastReceiver headsetBroadcast;
    /**
     * Built with Handler's no-argument constructor, so it binds to the Looper of the thread
     * running the constructor. That thread needs a Looper, and all adapter callbacks run on it.
     */
    private Handler handler;

    public ZaldaDorService(Context context, ZaldaDorAdapter adapter) {
        this(context, adapter, 0);
    }

    public ZaldaDorService(Context context, ZaldaDorAdapter adapter, int flags) {
        service = new RfidReader(context, flags);
        service.setReaderListener(new RfidReader.InventoryListener() {
            @Override
            public void onInventory(byte[] tag, double rssi) {
                // Tags arriving asynchronously from the reader are posted as message 1, not passed
                // straight to the adapter, which moves the callback onto the handler's thread.
                handler.obtainMessage(1, new TagEpcAndRssi(tag, rssi)).sendToTarget();
            }
        });

        this.context = context;
        handler = new MainHandler(adapter);
        headsetBroadcast = new HeadsetBroadcast(this);
    }

    // listen for headset plug events
    public void open() {
        // Headset plug is a sticky broadcast, so registering delivers the current plug state at
        // once, and a reader already plugged in is opened without a new event.
        context.registerReceiver(headsetBroadcast, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    public void close() {
        service.close();
        // unregisterReceiver throws IllegalArgumentException if open was never called.
        context.unregisterReceiver(headsetBroadcast);
    }

    public int getBatteryBuzzerStatus(BatteryBuzzerStatus s) {
        if (s == null) {
            return ERROR_INVALID_PARAMETER;
        }

        try {
            byte[] sensor = service.readSensor();
            // Byte 0 of the sensor reply is the battery value and byte 1 the buzzer value.
            s.battery = sensor[0];
            s.buzzer = sensor[1];
        } catch (DeviceException e) {
            return e.getCode();
        }

        return STATUS_SUCCESS;
    }

    public int setBuzzerStatus(byte buzzer) {
        try {
            service.setMode(buzzer);
        } catch (DeviceException e) {
            return e.getCode();
        }
        return STATUS_SUCCESS;
    }

    // get device information
    public int getVersion(Version r) {
        try {
            r.data = service.getVersion();
            // Keeps only the text after the last '-', so "AB-1.2" becomes "1.2". With no '-' the
            // index is -1 and the whole string is kept.
            int index = r.data.lastIndexOf('-');
            r.data = r.data.substring(index + 1);
        } catch (DeviceException e) {
            return e.getCode();
        }

        return STATUS_SUCCESS;
    }

    // epc read operator
    public int setReadEpcStatus(byte status) {
        try {
            service.setInventory(status);
        } catch (DeviceException e) {
            return e.getCode();
        }
        return STATUS_SUCCESS;
    }

    public int inventory(List<TagEpcAndRssi> list) {
        try {
            List<RfidReader.TagInfo> tags = service.readTags();
            // Results are appended; the caller's list is not cleared first.
            for (RfidReader.TagInfo tag : tags) {
                list.add(new TagEpcAndRssi(tag.epc, tag.rssi));
            }
        } catch (DeviceException e) {
            return e.getCode();
        }

        return STATUS_SUCCESS;
    }

    // epc write operator
    public int writeTag(byte type, short pointer, byte length, byte[] data) {
        try {
            // The RSSI flag chooses the command set. The memory form takes the full short pointer,
            // while the block form narrows it to a byte, so pointer 300 arrives as 44.
            if (service.isRssiEnabled()) {
                service.writeMemory(type, pointer, length, data);
            } else {
                service.writeBlock(type, (byte) pointer, length, data);
            }
        } catch (DeviceException e) {
            return e.getCode();
        }

        return STATUS_SUCCESS;
    }

    // epc read operator
    public int readTag(byte type, short pointer, byte length, TagBlock r) {
        if (r == null) {
            return ERROR_INVALID_PARAMETER;
        }

        try {
            // Same switch as writeTag, including the byte narrowing of pointer.
            if (service.isRssiEnabled()) {
                r.data = service.readMemory(type, pointer, length);
            } else {
                r.data = service.readMemoryBytes(type, (byte) pointer, length);
            }
        } catch (DeviceException e) {
            return e.getCode();
        }

        return STATUS_SUCCESS;
    }

    // result class, used for readTemperatureTag()
    public static class TagTemperature {
        public byte[] data;
    }

    // result class, used for inventory()
    public static class TagEpcAndRssi {
        public byte[] epc;
        public double rssi;

        public TagEpcAndRssi(byte[] epc, double rssi) {
            this.epc = epc;
            this.rssi = rssi;
        }
    }

    // result class, used for readEpcAndTid()
    public static class TagEpcAndTid {
        public byte[] epc;
        public byte[] tid;
    }

    // result class, used for readTag()
    public static class TagBlock {
        public byte[] data;
    }

    // result class, used for getBatteryBuzzerStatus()
    public static class BatteryBuzzerStatus {
        public byte battery;
        public byte buzzer;
    }

    // result class, used for getVersion()
    public static class Version {
        public String data;
    }

    public int lockTag(int pattern, byte header, byte timeLimit) {
        try {
            service.lockTag(pattern, header, timeLimit);
        } catch (DeviceException e) {
            return e.getCode();
        }
        return STATUS_SUCCESS;
    }

    public int killTag(int pwd) {
        try {
            service.resetTag(pwd);
        } catch (DeviceException e) {
            return e.getCode();
        }
        return STATUS_SUCCESS;
    }

    public int selectTag(int offset, byte[] command) {
        try {
            service.writeWord(offset, command);
        } catch (DeviceException e) {
            return e.getCode();
        }
        return STATUS_SUCCESS;
    }

    public int readEpcAndTid(int len, TagEpcAndTid r) {
        if (r == null) {
            return ERROR_INVALID_PARAMETER;
        }

        try {
            byte[][] epctid = service.getTagInfo(len);
            r.epc = epctid[0];
            r.tid = epctid[1];
            // An empty EPC triggers exactly one repeat read, and its result is kept even if it is
            // still empty.
            if (r.epc.length == 0) {
                epctid = service.getTagInfo(len);// 重新读？
                r.epc = epctid[0];
                r.tid = epctid[1];
            }
        } catch (DeviceException e) {
            return e.getCode();
        }

        return STATUS_SUCCESS;
    }

    public int readTemperatureTag(TagTemperature r) {
        try {
            r.data = service.readTid();
            // A two-byte all-zero reading is turned into ERROR_DEVICE_FAILED by throwing into the
            // catch just below, so it returns like any device error.
            if (r.data.length == 2 && r.data[0] == 0 && r.data[1] == 0) {
                throw new DeviceException(ERROR_DEVICE_FAILED, "data is 0000");
            }
        } catch (DeviceException e) {
            return e.getCode();
        }

        return STATUS_SUCCESS;
    }

    public boolean sendTestReport() {
        return service.sendReport();
    }

    private static class HeadsetBroadcast extends BroadcastReceiver {
        private ZaldaDorService zaldaDorService;

        public HeadsetBroadcast(ZaldaDorService zaldaDorService){  
            this.zaldaDorService = zaldaDorService;
        } 
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state extra is positive on plug and 0 on unplug; a missing extra gives -1, which
            // starts neither branch.
            int status = intent.getIntExtra("state", -1);
            if (status > 0) {
                // onReceive runs on the main thread, and openService sleeps and talks to the
                // device, so both paths run on their own threads.
                new Thread() {
                    @Override
                    public void run() {
                        zaldaDorService.openService();
                    }
                }.start();
            }
            if (status == 0) {
                new Thread() {
                    @Override
                    public void run() {
                        zaldaDorService.closeService();
                    }
                }.start();
            }
        }
    };

    private static class MainHandler extends Handler {
        ZaldaDorAdapter adapter;
        
        MainHandler(ZaldaDorAdapter adapter) {
            this.adapter = adapter;
        }
        
        @Override
        public void handleMessage(Message msg) {
            // Message 0 carries an ZaldaDorStatus, with arg1 holding the device type on
            // recognition. Message 1 carries an inventory result.
            switch(msg.what){
                case 0:
                    ZaldaDorStatus status = (ZaldaDorStatus)msg.obj;
                    adapter.onStatusChange(status);
                    if(status == ZaldaDorStatus.ijsRecognized){
                        // The device type from readParam, carried in arg1, is passed as eight
                        // uppercase hex digits, so 26 becomes "0000001A".
                        adapter.onConnect(String.format("%08X", msg.arg1));
                    }
                    if(status == ZaldaDorStatus.ijsPlugout){
                        adapter.onDisconnect();
                    }
                    break;
                case 1:
                    TagEpcAndRssi tag = (TagEpcAndRssi)msg.obj;
                    adapter.onInventory(tag.epc, tag.rssi);
                    break;
            }
        }
    };
    
    /**
     * Posts ijsDetecting, waits about a second, then identifies the device. Each early return
     * means the reader was closed meanwhile, for example by closeService, and then no further
     * status is posted.
     */
    private void openService() {
        System.out.println("open service");
        
        service.open();

        handler.obtainMessage(0, ZaldaDorStatus.ijsDetecting).sendToTarget();

        try {
            // Ten 100 ms checks give the device about one second. An interrupt ends the wait
            // early, and identification goes ahead.
            for (int i = 0; i < 10; i++) {
                Thread.sleep(100);
                if (!service.isOpen()) {
                    return;
                }
            }
        } catch (InterruptedException e) {
        }

        int i, devType = 0;
        boolean success = false;
        // Up to three attempts, keeping the device type from the first success. If all three fail,
        // ijsUnRecognized is reported instead.
        for (i = 0; i < 3; i++) {
            try {
                devType = service.readParam();
                success = true;
                break;
            } catch (DeviceException e) {
                Log.e("zaldador", e.getMessage());
                if (!service.isOpen()) {
                    return;
                }
            }
        }

        if (!success) {
            handler.obtainMessage(0, ZaldaDorStatus.ijsUnRecognized).sendToTarget();
            return;
        }

        // The version read is retried up to three times, but its value and any failure are
        // ignored, so recognition is reported either way.
        for (i = 0; i < 3; i++) {
            try {
                service.getVersion();
                success = true;
                break;
            } catch (DeviceException e) {
                Log.e("zaldador", e.getMessage());
            }
        }

        handler.obtainMessage(0, devType, 0, ZaldaDorStatus.ijsRecognized).sendToTarget();
    }

    private void closeService() {
        System.out.println("close service");
        service.close();
        // Message 0 with ijsPlugout makes MainHandler call onDisconnect after onStatusChange.
        handler.obtainMessage(0, ZaldaDorStatus.ijsPlugout).sendToTarget();
    }
}
