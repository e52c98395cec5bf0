/*
 * Told by NotificationReceiver when a device connects or disconnects.
 */
package com.zalmefen.mattel.blekit.peripheral;

import android.bluetooth.BluetoothDevice;

public interface PeripheralCallback {
    void onConnected(BluetoothDevice device);

    void onDisconnected(BluetoothDevice device);
}
