/*
 * Manages one BLE connection to a device described by an MpidConfig: it connects, discovers
 * characteristics, subscribes to the configured ones and moves bytes between them and an
 * MpidSession. Discovery fills mCharacteristics, and every send and read overload resolves key to
 * UUID to characteristic through that map. Incoming values are posted raw to the Notifier, then
 * FACTORY values start the session and RX values go to decryption. The session answers through
 * mMpidSessionCallback, which writes to SESSION or TX or posts results. Bluetooth power-off and
 * requestDisconnect both tear the link down and stop the state subscription.
 */
package com.zalmefen.mattel.blekit.peripheral;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.zalmefen.mattel.blekit.error.McppError;
import com.zalmefen.mattel.blekit.notification.NotificationReceiver;
import com.zalmefen.mattel.blekit.notification.Notifier;
import com.zalmefen.mattel.blekit.ota.OtaManager;
import com.zalmefen.mattel.mpidlibrary.mpid.MpidSession;
import com.zalmefen.mattel.mpidlibrary.mpid.MpidStatus;
import com.zalmefen.mattel.utils.ILogger;
import com.zalmefen.mattel.utils.ParserUtils;
import com.zalmefen.mattel.utils.PhoneUtilities;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

public class MpidPeripheral extends BleManager {
    private static final String TAG = "MpidPeripheral";

    /**
     * Default ATT MTU in bytes; it becomes the forced MTU on phones without big-MTU support and is
     * restored on each disconnect.
     */
    private static final int MTU_DEFAULT_SIZE = 23;

    protected BluetoothDevice mDevice;
    protected MpidSession mpid;
    protected BluetoothGatt mGatt;
    protected OtaManager mOtaManager;
    protected MpidConfig mConfig;
    protected Notifier mNotifier;
    /**
     * Discovered characteristics keyed by UUID, filled in isRequiredServiceSupported; until
     * discovery every send or read by key or UUID finds nothing and does nothing.
     */
    protected Map<UUID, BluetoothGattCharacteristic> mCharacteristics;
    /**
     * Zero keeps the negotiated MTU; any other value is forced after the exchange in initialize,
     * so on phones without big-MTU support the link is held at 23 bytes whatever mConfig.mtu asks
     * for.
     */
    protected int overrideMtu = PhoneUtilities.Companion.phoneModelSupportsBigMtu() ? 0 : MTU_DEFAULT_SIZE;

    private NotificationReceiver mNotificationReceiver;
    /**
     * Disposed only in requestDisconnect.
     */
    private Disposable bleStateObservableDisposable;

    /**
     * Instance field initializers such as mMpidSessionCallback and mConnectionObserver run right
     * after super(context) and before this body, so both are non-null when registered here. Each
     * instance starts following the Bluetooth state at once.
     */
    public MpidPeripheral(final Context context, final BluetoothDevice device, final MpidConfig config) {
        super(context);
        mDevice = device;
        mCharacteristics = new HashMap<>();
        mConfig = config;
        mpid = new MpidSession();
        mpid.setCallback(mMpidSessionCallback);
        mNotifier = new Notifier(context);
        mNotificationReceiver = new NotificationReceiver(context);
        subscribeBleStateObservable();
        setConnectionObserver(mConnectionObserver);
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    public BluetoothGatt getBluetoothGatt() {
        return mGatt;
    }

    public MpidSession getMpidSession() {
        return mpid;
    }

    public OtaManager getOtaManager() {
        return mOtaManager;
    }

    public void setOtaManager(OtaManager otaManager) {
        mOtaManager = otaManager;
    }

    public void setOverrideMtu(int value) {
        overrideMtu = value;
    }

    /**
     * Direct connection without auto-connect, retried up to three times 100 ms apart; a no-op once
     * requestDisconnect has cleared mDevice.
     */
    public void connect() {
        final BluetoothDevice device = mDevice;
        if (device == null)
            return;

        ILogger.i(TAG, "Connecting to: " + device.getName() + " - " + device.getAddress());
        connect(device)
                .retry(3, 100)
                .useAutoConnect(false)
                .enqueue();
    }

    /**
     * Clearing mDevice first stops connect() from reconnecting, and this instance stops following
     * the Bluetooth state. A running OTA transfer is cancelled.
     */
    public void requestDisconnect() {
        // Captured before clearing so the OTA error below can still name the device.
        final BluetoothDevice device = mDevice;
        mDevice = null;
        bleStateObservableDisposable.dispose();
        disconnect().enqueue();
        if (mOtaManager != null && mOtaManager.isRunning()) {
            mOtaManager.cancel();
            mNotifier.postError(device, McppError.FAILED_OTA);
        }
    }

    /**
     * Hands plaintext to the session and returns its status; encrypted packets the session
     * produces are written to TX by sendEncryptedPacket below.
     */
    public MpidStatus send(byte[] value) {
        if (value == null)
            return MpidStatus.MPID_E_UNKNOWN;

        return mpid.encryptPacket(value);
    }

    /**
     * The overloads resolve key to UUID to characteristic; a null at any step, such as a key the
     * config never set or a UUID not yet discovered, drops the write silently.
     */
    public void send(final byte[] value, final MpidConfig.UUIDKey key) {
        if (key == null)
            return;

        send(value, mConfig.getUUID(key));
    }

    public void send(final byte[] value, final String uuidString) {
        if (uuidString == null)
            return;

        // UUID.fromString throws IllegalArgumentException for a malformed string instead of
        // returning.
        send(value, UUID.fromString(uuidString));
    }

    public void send(final byte[] value, final UUID uuid) {
        if (uuid == null)
            return;

        send(value, mCharacteristics.get(uuid));
    }

    /**
     * Needs a live connection, a GATT from discovery and a non-empty value; otherwise nothing is
     * written and nothing is reported.
     */
    public void send(final byte[] value, final BluetoothGattCharacteristic characteristic) {
        if (getConnectionState() != BluetoothProfile.STATE_CONNECTED)
            return;

        if (mGatt == null)
            return;

        if (characteristic == null)
            return;

        if (value == null)
            return;

        if (value.length <= 0)
            return;

        List<byte[]> packets = new ArrayList<>();
        // With packageMaxSize 20 and 45 bytes, offsets 0, 20 and 40 give chunks of 20, 20 and 5;
        // Math.min keeps the last chunk short instead of padding it.
        if (mConfig.packageMaxSize > 0) {
            final int length = mConfig.packageMaxSize;
            for (int offset = 0; offset < value.length; offset += length) {
                int end = Math.min(offset + length, value.length);
                packets.add(Arrays.copyOfRange(value, offset, end));
            }
        } else {
            packets.add(value);
        }

        for (byte[] packet : packets) {
            // Chunks go onto the library's request queue in order, so they are written in
            // sequence; split() lets the library further divide a packet longer than the MTU
            // allows.
            writeCharacteristic(characteristic, packet).split().with(new DataSentCallback() {
                @Override
                public void onDataSent(final BluetoothDevice device, final Data data) {
                    Log.i(TAG, "did write characteristic " + characteristic.getUuid().toString() + ", data: " + ParserUtils.parse(packet));
                }
            }).enqueue();
        }
    }

    public void read(final MpidConfig.UUIDKey key) {
        if (key == null)
            return;

        read(mConfig.getUUID(key));
    }

    public void read(final String uuidString) {
        if (uuidString == null)
            return;

        read(UUID.fromString(uuidString));
    }

    public void read(final UUID uuid) {
        if (uuid == null)
            return;

        read(mCharacteristics.get(uuid));
    }

    /**
     * Characteristics without the READ property are skipped silently; a value read here goes
     * through onDataReceived just like a notification.
     */
    public void read(final BluetoothGattCharacteristic characteristic) {
        if (getConnectionState() != BluetoothProfile.STATE_CONNECTED)
            return;

        if (characteristic == null)
            return;

        final int properties = characteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            readCharacteristic(characteristic).with(new DataReceivedCallback() {
                @Override
                public void onDataReceived(final BluetoothDevice device, final Data data) {
                    MpidPeripheral.this.onDataReceived(characteristic, data.getValue());
                }
            }).enqueue();
        }
    }

    /**
     * Reads the RSSI through the library's request and posts the answer.
     */
    public void readRemoteRssi() {
        // The RSSI value is delivered asynchronously to the notifier, not returned.
        readRssi().with((device, rssi) -> mNotifier.postRssi(device, rssi)).enqueue();
    }

    /**
     * Every non-empty value is posted raw first; then a FACTORY value starts the session and an RX
     * value is handed over for decryption, while other characteristics stop at the post. The
     * session reports its outcomes through mMpidSessionCallback.
     */
    protected void onDataReceived(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        if (characteristic == null)
            return;

        if (value == null)
            return;

        if (value.length <= 0)
            return;

        Log.i(TAG, "did receive data: " + characteristic.getUuid().toString() + " - " + ParserUtils.parse(value));
        mNotifier.postCharacteristicValue(mDevice, characteristic, value);

        if (characteristic.getUuid().equals(mConfig.getUUID(MpidConfig.UUIDKey.FACTORY))) {
            mpid.startSession(value);
        } else if (characteristic.getUuid().equals(mConfig.getUUID(MpidConfig.UUIDKey.RX))) {
            mpid.decryptPacket(value);
        }
    }

    private void subscribeBleStateObservable() {
        bleStateObservableDisposable = com.zalmefen.mattel.blekit.ble.BleManager.INSTANCE.getStateObservable()
                .subscribe(this::onBluetoothStateChange);
    }

    /**
     * Acts only on adapter power-off while connected: requestDisconnect runs first, then the GATT
     * kept from discovery is closed and a disconnect is posted.
     */
    private void onBluetoothStateChange(final com.zalmefen.mattel.blekit.ble.BleManager.State state) {
        ILogger.d(TAG, "onBluetoothStateChange: " + state);

        if (state == com.zalmefen.mattel.blekit.ble.BleManager.State.POWER_OFF
                && getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            requestDisconnect();
            if (getBluetoothGatt() != null) {
                getBluetoothGatt().close();
            }
            mNotifier.postDisconnected(mDevice);
        }
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        // A new callback object is returned on each call.
        return new ManagerGattCallback();
    }

    private class ManagerGattCallback extends BleManagerGattCallback {
        @Override
        protected void initialize() {
            // Enqueued first, so the MTU exchange finishes before the notification and read
            // requests queued below. Its handler then forces overrideMtu when that is non-zero,
            // replacing the negotiated value.
            requestMtu(mConfig.mtu).with((device, mtu) -> {
                Log.i(TAG, "Did change mtu: " + mtu + " override mtu: " + overrideMtu);
                if (overrideMtu != 0) {
                    ILogger.i(TAG, "did override mtu: " + overrideMtu);
                    MpidPeripheral.this.overrideMtu(overrideMtu);
                }
            }).enqueue();

            // The library calls isRequiredServiceSupported before initialize, so mCharacteristics
            // is already filled here; only characteristics whose UUID appears in mConfig are set
            // up.
            for (final BluetoothGattCharacteristic characteristic : mCharacteristics.values()) {
                if (!mConfig.getUUIDs().contains(characteristic.getUuid())) {
                    continue;
                }

                final int properties = characteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    Log.i(TAG, "enqueueing enabling notification for: " + characteristic.getUuid().toString());
                    enableNotifications(characteristic).with(new DataSentCallback() {
                        @Override
                        public void onDataSent(final BluetoothDevice device, final Data data) {
                            Log.i(TAG, "enabling notification done for: " + characteristic.getUuid().toString());
                        }
                    }).enqueue();
                    // Registers a handler rather than a request, so nothing is enqueued; each
                    // notification from this characteristic then reaches onDataReceived.
                    setNotificationCallback(characteristic).with(new DataReceivedCallback() {
                        @Override
                        public void onDataReceived(final BluetoothDevice device, final Data data) {
                            MpidPeripheral.this.onDataReceived(characteristic, data.getValue());
                        }
                    });
                }

                if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    Log.i(TAG, "enqueueing enabling indications for: " + characteristic.getUuid().toString());
                    enableIndications(characteristic).with(new DataSentCallback() {
                        @Override
                        public void onDataSent(final BluetoothDevice device, final Data data) {
                            Log.i(TAG, "enabling indications done for: " + characteristic.getUuid().toString());
                        }
                    }).enqueue();
                    setIndicationCallback(characteristic).with(new DataReceivedCallback() {
                        @Override
                        public void onDataReceived(final BluetoothDevice device, final Data data) {
                            MpidPeripheral.this.onDataReceived(characteristic, data.getValue());
                        }
                    });
                }

                // The initial read also goes through onDataReceived, so a readable FACTORY
                // characteristic can start the session without waiting for a notification.
                if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                    Log.i(TAG, "enqueueing reading initial value for: " + characteristic.getUuid().toString());
                    readCharacteristic(characteristic).with(new DataReceivedCallback() {
                        @Override
                        public void onDataReceived(final BluetoothDevice device, final Data data) {
                            Log.i(TAG, "reading initial value done for: " + characteristic.getUuid().toString());
                            MpidPeripheral.this.onDataReceived(characteristic, data.getValue());
                        }
                    }).enqueue();
                }
            }
        }

        @Override
        protected void onDeviceDisconnected() {
            // Resets the library's MTU to 23 so a reconnect does not start from the previous
            // link's value.
            overrideMtu(MTU_DEFAULT_SIZE);
            ILogger.i(TAG, "onDeviceDisconnected");
        }

        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            ILogger.i(TAG, "isRequiredServiceSupported");

            // Kept for getBluetoothGatt and for the guard in send; before discovery that guard
            // sees null and drops the write.
            mGatt = gatt;
            mNotifier.postServicesDiscovered(mDevice, mGatt.getServices());

            for (BluetoothGattService service : gatt.getServices()) {
                Log.i(TAG, "Did discover service: " + service.getUuid().toString());
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    Log.i(TAG, "Did discover characteristic: " + characteristic.getUuid().toString());

                    // When a UUID occurs in two services, the characteristic seen later replaces
                    // the earlier one.
                    mCharacteristics.put(characteristic.getUuid(), characteristic);
                    mNotifier.postCharacteristicDiscovered(mDevice, characteristic);
                }
            }

            // A config with no SESSION key looks up null here and is reported the same way as a
            // missing characteristic.
            if (mCharacteristics.get(mConfig.getUUID(MpidConfig.UUIDKey.SESSION)) == null) {
                mNotifier.postMpidSessionNotAvailable(mDevice);
            }

            // Always true, so setup continues even when the SESSION characteristic is absent; that
            // case is only reported.
            return true;
        }
    }

    /**
     * The session's outputs: a public key goes to SESSION, encrypted packets go to TX, and
     * decrypted packets and errors go to the notifier.
     */
    private com.zalmefen.mattel.mpidlibrary.mpid.MpidSessionCallback mMpidSessionCallback = new com.zalmefen.mattel.mpidlibrary.mpid.MpidSessionCallback() {
        @Override
        public void sessionError(MpidStatus mpidStatus) {
            Log.d(TAG, "sessionError: " + mpidStatus.name());
            mNotifier.postError(mDevice, McppError.INVALID_MPID_SESSION);
        }

        @Override
        public void sendPublicKey(byte[] publicKey) {
            Log.d(TAG, "publicKey is " + publicKey.length + " bytes: " + ParserUtils.parse(publicKey));
            send(publicKey, MpidConfig.UUIDKey.SESSION);

            // Posted as soon as the write is enqueued, before it completes.
            mNotifier.postMpidSessionReady(mDevice);
        }

        @Override
        public void processDecryptedPacket(byte[] decryptedPacket) {
            Log.d(TAG, "Decrypted packet: " + decryptedPacket.length + " bytes: " + ParserUtils.parse(decryptedPacket));
            mNotifier.postProcessDecryptedPacket(mDevice, decryptedPacket);
        }

        @Override
        public void sendEncryptedPacket(byte[] encryptedPacket) {
            // The write side of send(byte[]): the ciphertext goes through the key overload, so it
            // is chunked by packageMaxSize like any other write.
            send(encryptedPacket, MpidConfig.UUIDKey.TX);
        }
    };

    /**
     * Only connect and disconnect are posted to the notifier; the other events are just logged.
     */
    private final ConnectionObserver mConnectionObserver = new ConnectionObserver() {
        @Override
        public void onDeviceConnecting(BluetoothDevice device) {
            ILogger.i(TAG, "onDeviceConnecting");
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            ILogger.i(TAG, "onDeviceConnected");
            mNotifier.postConnected(device);
        }

        @Override
        public void onDeviceFailedToConnect(BluetoothDevice device, int reason) {
            ILogger.i(TAG, "onDeviceFailedToConnect");
            ILogger.i(TAG, "onError");
        }

        @Override
        public void onDeviceReady(BluetoothDevice device) {
            ILogger.i(TAG, "onDeviceReady");
        }

        @Override
        public void onDeviceDisconnecting(BluetoothDevice device) {
            ILogger.i(TAG, "onDeviceDisconnecting");
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device, int reason) {
            ILogger.i(TAG, "onDeviceDisconnected");
            mNotifier.postDisconnected(device);
        }
    };
}
