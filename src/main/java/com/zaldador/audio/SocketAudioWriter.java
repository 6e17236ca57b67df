/*
 * Sends audio over TCP to a fixed port on a settable host from its own handler thread. Each queued
 * send connects, writes and disconnects, so every buffer uses its own short-lived connection.
 * start() must run before any post, because it creates the handler.
 */
package com.zaldador.audio;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketAudioWriter extends HandlerThread {
    private static final int port = 20001;

    private String host = "192.168.28.237";
    private Handler handler;

    private Socket socket;
    private OutputStream output;

    public SocketAudioWriter() {
        super("socket");
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public synchronized void start() {
        super.start();
        // getLooper() waits until the new thread has prepared its looper, so posted sends run on
        // this thread in order.
        handler = new Handler(getLooper());
    }

    @Override
    public boolean quit() {
        // Quitting the looper drops sends still queued.
        disconnect();
        return super.quit();
    }

    public void postSamples(short[] buffer, int offset, int len) {
        final byte[] bytes = new byte[len * 2];
        // Example: sample 0x1234 becomes bytes 0x12, 0x34, and -2 becomes 0xFF, 0xFE.
        for (int i = 0; i < len; i++) {
            // pack each sample big-endian
            bytes[i*2 + 0] = (byte)(buffer[i + offset] >>> 8);
            bytes[i*2 + 1] = (byte)(buffer[i + offset]);
        }

        handler.post(new Runnable() { @Override public void run() {
            writeBytes(bytes, 0, bytes.length);
        }});
    }

    public void postBytes(final byte[] buffer, final int offset, final int len) {
        // The array is not copied, so the caller must leave buffer unchanged until the send has
        // run.
        handler.post(new Runnable() { @Override public void run() {
            writeBytes(buffer, offset, len);
        }});
    }

    // Synchronized with disconnect, so quit() from another thread waits for a write in progress.
    private synchronized void writeBytes(byte[] buffer, int offset, int len) {
        try {
            connect();
            output.write(buffer, offset, len);

        } catch (IOException ex) {
            System.out.println(ex.getMessage());

        } finally {
            disconnect();
        }
    }

    private void connect() throws IOException {
        if (socket == null) {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(5000);
            output = socket.getOutputStream();
        }
    }

    private synchronized void disconnect() {
        try {
            // Both references are cleared even if a close fails, so the next write opens a new
            // connection.
            if (socket != null)
                socket.close();

            if (output != null)
                output.close();

        } catch (IOException ex) {

        } finally {
            socket = null;
            output = null;
        }
    }
}
