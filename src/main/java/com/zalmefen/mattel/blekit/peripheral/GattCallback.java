/*
 * Receives what NotificationReceiver decodes from GATT broadcasts: service and characteristic
 * UUIDs as strings, characteristic values, and RSSI.
 */
package com.zalmefen.mattel.blekit.peripheral;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface GattCallback {
    void onCharacteristicDiscovered(BluetoothDevice device, String uuid);

    void onServicesDiscovered(BluetoothDevice device, List<String> services);

    void onCharacteristicValue(BluetoothDevice device, String uuid, byte[] value);

    void onRssiValue(BluetoothDevice device, int rssi);
}
