/*
 * Receives firmware update progress and completion for a device, decoded by NotificationReceiver.
 */
package com.zalmefen.mattel.blekit.ota;

import android.bluetooth.BluetoothDevice;

public interface OtaManagerCallback {
    void onOtaProgress(BluetoothDevice device, float progress);

    void onOtaCompleted(BluetoothDevice device);
}
