/*
 * Subscribes callbacks to the Notifier's local broadcasts. Each subscribe method registers one
 * BroadcastReceiver for a group of actions, and that receiver's onReceive maps the action and its
 * extras back to one callback method. Every receiver is kept in mReceivers so that
 * unsubscribeNotifications can unregister them all at once. Calling a subscribe method twice
 * registers a second receiver, so that callback then runs twice for each broadcast.
 */
package com.zalmefen.mattel.blekit.notification;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalmefen.mattel.blekit.error.McppError;
import com.zalmefen.mattel.blekit.error.McppErrorCallback;
import com.zalmefen.mattel.blekit.ota.OtaManagerCallback;
import com.zalmefen.mattel.blekit.peripheral.GattCallback;
import com.zalmefen.mattel.blekit.peripheral.MpidSessionCallback;
import com.zalmefen.mattel.blekit.peripheral.PeripheralCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the Notifier's broadcasts for callbacks: one receiver per kind of notification, all
 * removed by unsubscribeNotifications.
 */
public class NotificationReceiver {
    /**
     * getInstance returns the process-wide manager, which is the same one Notifier sends on, so
     * posts and subscriptions meet here.
     */
    private final LocalBroadcastManager mBroadcastManager;
    /**
     * Every receiver registered so far. It is kept only so that unsubscribeNotifications can
     * unregister each one.
     */
    private final List<BroadcastReceiver> mReceivers = new ArrayList<>();

    public NotificationReceiver(Context context) {
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public void subscribeForPeripheralNotifications(final PeripheralCallback callback) {
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any action other than CONNECTED is treated as a disconnect. That holds because
                // the filter admits only these two actions.
                if (Notifier.ACTION_CONNECTED.equals(intent.getAction())) {
                    callback.onConnected(device(intent));
                } else {
                    callback.onDisconnected(device(intent));
                }
            }
        }, Notifier.ACTION_CONNECTED, Notifier.ACTION_DISCONNECTED);
    }

    public void subscribeForGattNotifications(final GattCallback callback) {
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter admits only the four actions listed below. The default branch
                // therefore handles ACTION_RSSI, and a missing RSSI extra reads as 0.
                switch (intent.getAction()) {
                    case Notifier.ACTION_SERVICES_DISCOVERED:
                        // These are the service UUID strings that Notifier.postServicesDiscovered
                        // builds from the discovered services.
                        callback.onServicesDiscovered(device(intent), intent.getStringArrayListExtra(Notifier.EXTRA_SERVICES));
                        break;
                    case Notifier.ACTION_CHARACTERISTIC_DISCOVERED:
                        callback.onCharacteristicDiscovered(device(intent), intent.getStringExtra(Notifier.EXTRA_UUID));
                        break;
                    case Notifier.ACTION_CHARACTERISTIC_VALUE:
                        callback.onCharacteristicValue(device(intent), intent.getStringExtra(Notifier.EXTRA_UUID),
                                intent.getByteArrayExtra(Notifier.EXTRA_VALUE));
                        break;
                    default:
                        callback.onRssiValue(device(intent), intent.getIntExtra(Notifier.EXTRA_VALUE, 0));
                        break;
                }
            }
        }, Notifier.ACTION_SERVICES_DISCOVERED, Notifier.ACTION_CHARACTERISTIC_DISCOVERED,
                Notifier.ACTION_CHARACTERISTIC_VALUE, Notifier.ACTION_RSSI);
    }

    public void subscribeForMpidNotifications(final MpidSessionCallback callback) {
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case Notifier.ACTION_MPID_SESSION_READY:
                        callback.onMpidSessionReady(device(intent));
                        break;
                    case Notifier.ACTION_MPID_SESSION_NOT_AVAILABLE:
                        callback.onMpidSessionNotAvailable(device(intent));
                        break;
                    // Only ACTION_DECRYPTED_PACKET reaches this branch.
                    default:
                        callback.onProcessDecryptedPacket(device(intent), intent.getByteArrayExtra(Notifier.EXTRA_VALUE));
                        break;
                }
            }
        }, Notifier.ACTION_MPID_SESSION_READY, Notifier.ACTION_MPID_SESSION_NOT_AVAILABLE, Notifier.ACTION_DECRYPTED_PACKET);
    }

    public void subscribeForOtaNotifications(final OtaManagerCallback callback) {
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Notifier.ACTION_OTA_PROGRESS.equals(intent.getAction())) {
                    // A missing progress extra reads as 0f.
                    callback.onOtaProgress(device(intent), intent.getFloatExtra(Notifier.EXTRA_VALUE, 0f));
                } else {
                    callback.onOtaCompleted(device(intent));
                }
            }
        }, Notifier.ACTION_OTA_PROGRESS, Notifier.ACTION_OTA_COMPLETED);
    }

    public void subscribeForErrorNotifications(final McppErrorCallback callback) {
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Notifier sends the error's ordinal, which is mapped back here through values().
                // For example, INVALID_MPID_SESSION is sent as 1 and decoded as values()[1]. A
                // missing extra gives 0, which is FAILED_OTA, and an index outside the enum
                // throws.
                callback.onReceivedError(device(intent), McppError.values()[intent.getIntExtra(Notifier.EXTRA_VALUE, 0)]);
            }
        }, Notifier.ACTION_ERROR);
    }

    /**
     * Every receiver is unregistered and the list is cleared, so a later call does not unregister
     * them again. New subscriptions then start from an empty list.
     */
    public void unsubscribeNotifications() {
        for (BroadcastReceiver receiver : mReceivers) {
            mBroadcastManager.unregisterReceiver(receiver);
        }
        mReceivers.clear();
    }

    /**
     * Builds a single filter covering every given action. The receiver is then tracked for
     * unsubscribeNotifications.
     */
    private void register(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        mBroadcastManager.registerReceiver(receiver, filter);
        mReceivers.add(receiver);
    }

    /**
     * This is the device that Notifier.post puts on every intent. It is null if the extra is
     * missing.
     */
    private static BluetoothDevice device(Intent intent) {
        return intent.getParcelableExtra(Notifier.EXTRA_DEVICE);
    }
}
