package com.zaldador.ru01;

/**
 * The app's callbacks; ZaldaDorService calls them on the thread that created it.
 */
public interface ZaldaDorAdapter {
    void onStatusChange(ZaldaDorStatus status);

    void onConnect(String param);

    void onDisconnect();

    void onInventory(byte[] epc, double rssi);
}
