/*
 * Turns peripheral events into local broadcasts. Each post method builds an Intent for its own
 * action and puts its values under the EXTRA_* keys, then the private post adds the device and
 * sends the intent. The constants are package-private, so NotificationReceiver filters on and
 * reads exactly these strings, and the two classes must change together.
 * LocalBroadcastManager.sendBroadcast queues the intent and returns, so receivers run later rather
 * than inside the post call.
 */
package com.zalmefen.mattel.blekit.notification;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalmefen.mattel.blekit.error.McppError;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts what a peripheral reports as local broadcasts, one action per event, each carrying the
 * device and its values. NotificationReceiver decodes them.
 */
public class Notifier {
    /**
     * Each event needs its own action string, because NotificationReceiver uses the action alone
     * to choose which callback to call.
     */
    static final String ACTION_CONNECTED = "com.zalmefen.mattel.blekit.CONNECTED";
    static final String ACTION_DISCONNECTED = "com.zalmefen.mattel.blekit.DISCONNECTED";
    static final String ACTION_SERVICES_DISCOVERED = "com.zalmefen.mattel.blekit.SERVICES_DISCOVERED";
    static final String ACTION_CHARACTERISTIC_DISCOVERED = "com.zalmefen.mattel.blekit.CHARACTERISTIC_DISCOVERED";
    static final String ACTION_CHARACTERISTIC_VALUE = "com.zalmefen.mattel.blekit.CHARACTERISTIC_VALUE";
    static final String ACTION_RSSI = "com.zalmefen.mattel.blekit.RSSI";
    static final String ACTION_MPID_SESSION_READY = "com.zalmefen.mattel.blekit.MPID_SESSION_READY";
    static final String ACTION_MPID_SESSION_NOT_AVAILABLE = "com.zalmefen.mattel.blekit.MPID_SESSION_NOT_AVAILABLE";
    static final String ACTION_DECRYPTED_PACKET = "com.zalmefen.mattel.blekit.DECRYPTED_PACKET";
    static final String ACTION_OTA_PROGRESS = "com.zalmefen.mattel.blekit.OTA_PROGRESS";
    static final String ACTION_OTA_COMPLETED = "com.zalmefen.mattel.blekit.OTA_COMPLETED";
    static final String ACTION_ERROR = "com.zalmefen.mattel.blekit.ERROR";

    /**
     * EXTRA_VALUE carries a byte[], an int or a float depending on the action. The receiver must
     * read it with the getter that matches the action, or it will get the default value.
     */
    static final String EXTRA_DEVICE = "device";
    static final String EXTRA_UUID = "uuid";
    static final String EXTRA_SERVICES = "services";
    static final String EXTRA_VALUE = "value";

    private final LocalBroadcastManager mBroadcastManager;

    public Notifier(Context context) {
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public void postConnected(BluetoothDevice device) {
        post(new Intent(ACTION_CONNECTED), device);
    }

    public void postDisconnected(BluetoothDevice device) {
        post(new Intent(ACTION_DISCONNECTED), device);
    }

    public void postServicesDiscovered(BluetoothDevice device, List<BluetoothGattService> services) {
        // UUIDs are sent as strings because an Intent can carry an ArrayList<String>. An empty
        // service list is sent as an empty list.
        ArrayList<String> uuids = new ArrayList<>();
        for (BluetoothGattService service : services) {
            uuids.add(service.getUuid().toString());
        }
        post(new Intent(ACTION_SERVICES_DISCOVERED).putStringArrayListExtra(EXTRA_SERVICES, uuids), device);
    }

    public void postCharacteristicDiscovered(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
        post(new Intent(ACTION_CHARACTERISTIC_DISCOVERED).putExtra(EXTRA_UUID, characteristic.getUuid().toString()), device);
    }

    public void postCharacteristicValue(BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] value) {
        post(new Intent(ACTION_CHARACTERISTIC_VALUE).putExtra(EXTRA_UUID, characteristic.getUuid().toString())
                .putExtra(EXTRA_VALUE, value), device);
    }

    public void postRssi(BluetoothDevice device, int rssi) {
        post(new Intent(ACTION_RSSI).putExtra(EXTRA_VALUE, rssi), device);
    }

    public void postMpidSessionReady(BluetoothDevice device) {
        post(new Intent(ACTION_MPID_SESSION_READY), device);
    }

    public void postMpidSessionNotAvailable(BluetoothDevice device) {
        post(new Intent(ACTION_MPID_SESSION_NOT_AVAILABLE), device);
    }

    public void postProcessDecryptedPacket(BluetoothDevice device, byte[] packet) {
        post(new Intent(ACTION_DECRYPTED_PACKET).putExtra(EXTRA_VALUE, packet), device);
    }

    public void postOtaProgress(BluetoothDevice device, float progress) {
        post(new Intent(ACTION_OTA_PROGRESS).putExtra(EXTRA_VALUE, progress), device);
    }

    public void postOtaCompleted(BluetoothDevice device) {
        post(new Intent(ACTION_OTA_COMPLETED), device);
    }

    public void postError(BluetoothDevice device, McppError error) {
        // Only the ordinal is sent, and NotificationReceiver maps it back through
        // McppError.values(), so both ends depend on the enum's declaration order.
        post(new Intent(ACTION_ERROR).putExtra(EXTRA_VALUE, error.ordinal()), device);
    }

    /**
     * The device is added here, so every action carries it under EXTRA_DEVICE. BluetoothDevice is
     * Parcelable, which lets it travel in the Intent.
     */
    private void post(Intent intent, BluetoothDevice device) {
        intent.putExtra(EXTRA_DEVICE, device);
        mBroadcastManager.sendBroadcast(intent);
    }
}
