/*
 * Receives MPID session readiness and decrypted packets, as NotificationReceiver decodes them from
 * broadcasts.
 */
package com.zalmefen.mattel.blekit.peripheral;

import android.bluetooth.BluetoothDevice;

public interface MpidSessionCallback {
    void onMpidSessionReady(BluetoothDevice device);

    void onMpidSessionNotAvailable(BluetoothDevice device);

    void onProcessDecryptedPacket(BluetoothDevice device, byte[] message);
}
