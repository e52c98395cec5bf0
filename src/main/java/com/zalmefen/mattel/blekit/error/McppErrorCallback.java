/*
 * Receives errors that NotificationReceiver decodes from the Notifier's ERROR broadcasts.
 */
package com.zalmefen.mattel.blekit.error;

import android.bluetooth.BluetoothDevice;

public interface McppErrorCallback {
    void onReceivedError(BluetoothDevice device, McppError error);
}
