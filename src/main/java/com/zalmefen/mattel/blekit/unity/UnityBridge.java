/*
 * Exposes BLE scanning, connecting, data exchange, MPID session status and OTA firmware updates as
 * flat methods taking ints, strings and byte arrays, and reports results back through a
 * UnityBridgeCallback. The constructor attaches the shared BleManager singleton to the context and
 * subscribes to its state and scan-result observables, plus a NotificationReceiver that routes
 * peripheral, GATT, MPID, OTA and error events to the anonymous callbacks at the end of the class;
 * Dispose undoes both. The expected order is SetDeviceType (then any SetCharacteristicUuid
 * overrides), Scan, ConnectTo with an address from DidDiscoverPeripheralCallback, then send, read
 * and OTA calls, all acting on the one current peripheral. Enums cross this boundary as ordinals,
 * so the int values depend on declaration order.
 */
package com.zalmefen.mattel.blekit.unity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;

import com.zalmefen.mattel.blekit.ble.BleManager;
import com.zalmefen.mattel.blekit.ble.BleScanner;
import com.zalmefen.mattel.blekit.error.McppError;
import com.zalmefen.mattel.blekit.error.McppErrorCallback;
import com.zalmefen.mattel.blekit.notification.NotificationReceiver;
import com.zalmefen.mattel.blekit.ota.ASN1Decoder;
import com.zalmefen.mattel.blekit.ota.OtaManager;
import com.zalmefen.mattel.blekit.ota.OtaManagerCallback;
import com.zalmefen.mattel.blekit.ota.nrf.NrfOtaManager;
import com.zalmefen.mattel.blekit.ota.nxp.NxpOtaManager;
import com.zalmefen.mattel.blekit.peripheral.GattCallback;
import com.zalmefen.mattel.blekit.peripheral.MpidConfig;
import com.zalmefen.mattel.blekit.peripheral.MpidPeripheral;
import com.zalmefen.mattel.blekit.peripheral.MpidSessionCallback;
import com.zalmefen.mattel.blekit.peripheral.PeripheralCallback;
import com.zalmefen.mattel.blekit.peripheral.nrf.Nrf;
import com.zalmefen.mattel.blekit.peripheral.nxp.Nxp;
import com.zalmefen.mattel.mpidlibrary.mpid.ManufacturingKey;
import com.zalmefen.mattel.mpidlibrary.mpid.MpidService;
import com.zalmefen.mattel.mpidlibrary.mpid.MpidStatus;
import com.zalmefen.mattel.utils.ILogger;
import com.zalmefen.mattel.utils.ParserUtils;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class UnityBridge {

    private static final String TAG = "UnityBridge";

    /**
     * Singleton shared process-wide, so attach and detach calls here affect every other user of
     * BleManager.INSTANCE.
     */
    private final BleManager mBleManager;

    private Context mContext;
    private UnityBridgeCallback mCallback;

    private Disposable bleStateObservableDisposable;
    private Disposable bleScanResultDisposable;
    private String mApplicationId;
    /**
     * Only the most recent ConnectTo result is kept; every later send, read, RSSI and OTA call
     * targets this peripheral and returns silently while it is null.
     */
    private MpidPeripheral mPeripheral;
    private NotificationReceiver mNotificationReceiver;
    /**
     * Set by SetDeviceType or created empty by SetCharacteristicUuid; ConnectTo passes it to the
     * peripheral it builds.
     */
    private MpidConfig mMpidConfig;
    private DeviceType mDeviceType;

    public UnityBridge(Context context, UnityBridgeCallback callback, String applicationId) {
        mBleManager = BleManager.INSTANCE;
        mContext = context;
        mCallback = callback;
        mApplicationId = applicationId;
        // Context is attached before subscribe() because the scanner and state observables are
        // taken from the manager there.
        mBleManager.attachContext(context);
        subscribe();
    }

    /**
     * Must be called at most once per instance: unsubscribe disposes the subscriptions made in the
     * constructor and does not recreate them.
     */
    public void Dispose() {
        mBleManager.detachContext();
        unsubscribe();
    }

    /**
     * Reattaches the same context without touching the Rx subscriptions or notification receiver,
     * which stay bound to the existing manager singleton.
     */
    public void RestartBLEManager() {
        mBleManager.detachContext();
        mBleManager.attachContext(mContext);
    }

    /**
     * The int is an index into DeviceType, so 0 is NRF and 4 is PICAIR2; any other value throws
     * ArrayIndexOutOfBoundsException before any field changes.
     */
    public void SetDeviceType(int deviceType) {
        mDeviceType = DeviceType.values()[deviceType];
        ILogger.i(TAG, "Setting Device Type in SDK: " + mDeviceType);

        // Replaces mMpidConfig entirely, so call SetCharacteristicUuid afterwards for overrides to
        // land on the config that ConnectTo will use.
        switch (mDeviceType) {
            case NRF:
                mMpidConfig = MpidConfig.GetNRFConfig();
                break;
            case NXP:
                mMpidConfig = MpidConfig.GetNXPConfig();
                break;
            case MAGICBULLET:
                mMpidConfig = MpidConfig.GetMagicBulletConfig();
                break;
            case MAGICWAND:
                mMpidConfig = MpidConfig.GetMagicWandConfig();
                break;
            case PICAIR2:
                mMpidConfig = MpidConfig.GetPicAir2Config();
                break;
        }
    }

    public void SetManufacturingPublicKey(int index, byte[] key) {
        ManufacturingKey.SetPublicKey(index, key);
    }

    /**
     * The key is an ordinal of MpidConfig.UUIDKey; an out-of-range key throws from values(), and a
     * malformed uuid string throws IllegalArgumentException from UUID.fromString.
     */
    public void SetCharacteristicUuid(int key, String uuid) {
        MpidConfig.UUIDKey uuidKey = MpidConfig.UUIDKey.values()[key];
        if (uuidKey == null) {
            return;
        }
        // Allows UUID overrides before any device type is chosen; ConnectTo still refuses to run
        // until SetDeviceType has set mDeviceType.
        if (mMpidConfig == null) {
            mMpidConfig = new MpidConfig();
        }
        mMpidConfig.setUUID(uuidKey, UUID.fromString(uuid));
        ILogger.i(TAG, "Setting " + uuidKey.name() + " UUID: " + uuid);
    }

    public void SetBLEManagerState(boolean enabled) {
        if (enabled) {
            ILogger.i(TAG, "Activating Bluetooth...");
            mBleManager.enableBle();
        } else {
            ILogger.i(TAG, "Deactivating Bluetooth...");
            mBleManager.disableBle();
        }
    }

    public int GetBLEManagerState() {
        // Returns the ordinal of the manager's state enum, the same encoding used by
        // DidBLEManagerStateChangeCallback.
        return mBleManager.getState().ordinal();
    }

    public int GetPeripheralState() {
        if (mPeripheral == null) {
            // With no peripheral yet, reports the platform's disconnected constant so callers can
            // compare against BluetoothProfile states uniformly.
            return BluetoothProfile.STATE_DISCONNECTED;
        }
        return mPeripheral.getConnectionState();
    }

    public int GetMpidSessionState() {
        // Returns 0 (INVALID) unless a peripheral exists, has a session, and that session's status
        // is MPID_OKAY, in which case it returns 1 (VALID).
        if (mPeripheral == null || mPeripheral.getMpidSession() == null || mPeripheral.getMpidSession().getStatus() != MpidStatus.MPID_OKAY) {
            return MpidSessionState.INVALID.ordinal();
        }
        return MpidSessionState.VALID.ordinal();
    }

    public void Scan(String[] deviceNames, String[] serviceUuids, int scanDuration) {
        BleScanner scanner = mBleManager.getScanner();
        // Filters from a previous Scan are cleared first, so each call applies only the names and
        // UUIDs passed now; null or empty arrays add no filter of that kind.
        scanner.clearScanFilters();
        if (serviceUuids != null && serviceUuids.length > 0) {
            ArrayList<UUID> serviceUuidList = new ArrayList<>();
            for (String uuid : serviceUuids) {
                serviceUuidList.add(UUID.fromString(uuid));
            }
            scanner.filterByUuid(serviceUuidList);
        }
        if (deviceNames != null && deviceNames.length > 0) {
            ArrayList<String> deviceNameList = new ArrayList<>(Arrays.asList(deviceNames));
            scanner.filterByName(deviceNameList);
        }
        scanner.startScanning(scanDuration);
    }

    public void StopScanning() {
        mBleManager.getScanner().stopScanning();
    }

    /**
     * Returns silently when the device type is unset or the address was not among the scanner's
     * collected results, so the address must come from a discovery callback of a scan run on this
     * manager.
     */
    public void ConnectTo(String deviceAddress) {
        if (mMpidConfig == null || mDeviceType == null) {
            return;
        }
        ScanResult scanResult = mBleManager.getScanner().getScanResults().get(deviceAddress);
        if (scanResult == null) {
            return;
        }
        BluetoothDevice bluetoothDevice = scanResult.getDevice();
        if (bluetoothDevice == null) {
            return;
        }
        // Scanning is stopped before the new peripheral connects.
        mBleManager.getScanner().stopScanning();

        OtaManager otaManager = null;

        // Four device types share the Nrf peripheral and Nordic OTA manager and differ only in the
        // MpidConfig chosen by SetDeviceType; NXP gets its own peripheral and OTA manager.
        switch (mDeviceType) {
            case NRF:
            case MAGICBULLET:
            case MAGICWAND:
            case PICAIR2:
                mPeripheral = new Nrf(mContext, bluetoothDevice, mMpidConfig);
                NrfOtaManager nrfOtaManager = new NrfOtaManager(bluetoothDevice, mContext, mApplicationId);
                // PICAIR2 firmware is started without signature checking, consistent with
                // VerifySignature returning true for that type.
                nrfOtaManager.verifySignature = (mDeviceType != DeviceType.PICAIR2);
                nrfOtaManager.setDisableNotification(true);
                nrfOtaManager.setForeground(true);
                otaManager = nrfOtaManager;
                break;
            case NXP:
                mPeripheral = new Nxp(mContext, bluetoothDevice, mMpidConfig);
                otaManager = new NxpOtaManager(mContext, mApplicationId);
                break;
        }

        mPeripheral.connect();
        mPeripheral.setOtaManager(otaManager);
    }

    public void Disconnect() {
        if (mPeripheral == null) {
            return;
        }
        mPeripheral.requestDisconnect();
    }

    /**
     * A null characteristic selects the peripheral's default send path; otherwise the data goes to
     * the named characteristic.
     */
    public void SendData(byte[] data, String characteristic) {
        if (mPeripheral == null) {
            return;
        }
        if (characteristic == null) {
            mPeripheral.send(data);
        } else {
            mPeripheral.send(data, characteristic);
        }
    }

    public void ReadData(String characteristic) {
        if (mPeripheral == null) {
            return;
        }
        mPeripheral.read(characteristic);
    }

    /**
     * Also requires an open GATT handle, so RSSI reads before the connection is established are
     * silently dropped; results arrive through onRssiValue.
     */
    public void ReadRssi() {
        if (mPeripheral == null) {
            return;
        }
        if (mPeripheral.getBluetoothGatt() == null) {
            return;
        }
        mPeripheral.readRemoteRssi();
    }

    /**
     * Both helpers wrap ASN1Decoder output in ReadData, the same wrapper used for every byte
     * payload passed back through the callback.
     */
    public ReadData CreatePublicKey(String publicKey) {
        return new ReadData(ASN1Decoder.createPublicKey(publicKey));
    }

    public ReadData CreateSignatureBytes(byte[] signature) {
        return new ReadData(ASN1Decoder.createSignatureBytes(signature));
    }

    /**
     * Depends on the current device type: after SetDeviceType with PICAIR2 it returns true without
     * inspecting any argument; otherwise a new MpidService performs the check on each call.
     */
    public boolean VerifySignature(byte[] manifestContent, byte[] publicKey, byte[] signature) {
        if (mDeviceType == DeviceType.PICAIR2) {
            return true;
        }
        MpidService mpidService = new MpidService();
        return mpidService.verifySignature(manifestContent, publicKey, signature);
    }

    /**
     * The three OTA entry points use the manager attached in ConnectTo, so they do nothing until a
     * connection has been requested; progress and completion come back through
     * mOtaManagerCallback.
     */
    public void StartOTAWithFile(String filePath) {
        if (mPeripheral == null) {
            return;
        }
        if (mPeripheral.getOtaManager() == null) {
            return;
        }
        mPeripheral.getOtaManager().start(filePath);
    }

    public void StartSecureOTA(byte[] firmwareBytes, String publicKeyHex, byte[] signature) {
        if (mPeripheral == null) {
            return;
        }
        if (mPeripheral.getOtaManager() == null) {
            return;
        }
        mPeripheral.getOtaManager().start(firmwareBytes, publicKeyHex, signature);
    }

    public void CancelOTA() {
        if (mPeripheral == null) {
            return;
        }
        if (mPeripheral.getOtaManager() == null) {
            return;
        }
        mPeripheral.getOtaManager().cancel();
    }

    public void SetPaused(boolean isPaused) {
    }

    public void EnableMCPPDebugLog(boolean enable) {
        // Process-wide flag on ILogger, so it toggles logging for every class that logs through
        // it, not just this bridge.
        ILogger.enabled = enable;
    }

    private void subscribe() {
        // One receiver carries all five event kinds; unsubscribe releases them with a single call.
        mNotificationReceiver = new NotificationReceiver(mContext);
        mNotificationReceiver.subscribeForPeripheralNotifications(mPeripheralCallback);
        mNotificationReceiver.subscribeForGattNotifications(mGattCallback);
        mNotificationReceiver.subscribeForMpidNotifications(mMpidSessionCallback);
        mNotificationReceiver.subscribeForOtaNotifications(mOtaManagerCallback);
        mNotificationReceiver.subscribeForErrorNotifications(mMcppErrorCallback);
        subscribeBleStateObservable();
        subscribeBleScanResult();
    }

    private void unsubscribe() {
        mNotificationReceiver.unsubscribeNotifications();
        bleStateObservableDisposable.dispose();
        bleScanResultDisposable.dispose();
    }

    private void subscribeBleStateObservable() {
        // The callback is copied to a local before the null check so the test and the call use the
        // same reference.
        bleStateObservableDisposable = mBleManager.getStateObservable().subscribe(state -> {
            UnityBridgeCallback callback = mCallback;
            if (callback != null) {
                callback.DidBLEManagerStateChangeCallback(state.ordinal());
            }
        });
    }

    private void subscribeBleScanResult() {
        // Each scan result emitted by the scanner is turned into one
        // DidDiscoverPeripheralCallback.
        bleScanResultDisposable = mBleManager.getScanner().getScanResultObservable().subscribe(scanResult -> {
            onPeripheralFound(scanResult.getDevice(), scanResult.getScanRecord(), scanResult.getRssi());
        });
    }

    private void onPeripheralFound(BluetoothDevice bluetoothDevice, ScanRecord scanRecord, int rssi) {

        // Service UUIDs are joined with '~'; for two UUIDs a and b the result is "a~b" after the
        // trailing separator is removed, and an empty string when none are advertised.
        StringBuilder services = new StringBuilder();

        if (scanRecord.getServiceUuids() != null) {
            for (ParcelUuid uuid : scanRecord.getServiceUuids()) {
                services.append(uuid.toString() + "~");
            }
            if (services.length() > 0) {
                services.deleteCharAt(services.length() - 1);
            }
        }
        byte[] advertisementData = parseScanRecord(scanRecord.getBytes());
        UnityBridgeCallback callback = mCallback;
        if (callback != null) {
            // A device with no name is reported with an empty string rather than null;
            // advertisementData may be null when the record has no manufacturer-specific
            // structure.
            callback.DidDiscoverPeripheralCallback(bluetoothDevice.getAddress(), bluetoothDevice.getName() == null ? "" :  bluetoothDevice.getName(), rssi, services.toString(), new ReadData(advertisementData));
        }
    }

    // Returns the payload of the first manufacturer specific data (type 0xFF) structure, or null.
    private byte[] parseScanRecord(byte[] scanRecord) {

        if (scanRecord == null) {
            return null;
        }

        int index = 0;

        // Each advertising structure is a length byte followed by a type byte and length-1 bytes
        // of data. For [0x02, 0x01, 0x06, 0x03, 0xFF, 0xAA, 0xBB] the first structure has type
        // 0x01 and index skips to 3; the next has length 3 and type 0xFF, so the two bytes [0xAA,
        // 0xBB] are returned.
        while (index < scanRecord.length) {

            int length = scanRecord[index++] & 0xFF;
            // A length byte in the last position has no type byte after it, so parsing stops with
            // null.
            if (index >= scanRecord.length) {
                return null;
            }

            int type = scanRecord[index++] & 0xFF;
            if (length == 0) {
                // a zero length only advances by one byte
                index--;
                continue;
            }

            if (type == 0xFF) {
                // A structure whose declared length runs past the end of the record yields null
                // rather than a partial copy.
                if (length - 1 > scanRecord.length - index) {
                    return null;
                }
                byte[] data = new byte[length - 1];
                System.arraycopy(scanRecord, index, data, 0, length - 1);
                return data;
            }

            index += length - 1;
        }
        return null;
    }
    /**
     * Ordinals are the ints accepted by SetDeviceType; reordering or inserting constants changes
     * which config an existing caller value selects.
     */
    enum DeviceType {
        NRF, NXP, MAGICBULLET, MAGICWAND, PICAIR2
    }

    /**
     * GetMpidSessionState returns these ordinals, so INVALID must stay 0 and VALID 1 for callers
     * that compare the raw int.
     */
    enum MpidSessionState {
        INVALID, VALID
    }

    private PeripheralCallback mPeripheralCallback = new PeripheralCallback() {
        @Override
        public void onConnected(BluetoothDevice device) {
            // Events without a device are logged and not forwarded, so a missing device never
            // reaches the callback as a connection change.
            if (device == null) {
                ILogger.e(TAG, "Bluetooth device is null");
                return;
            }
            ILogger.d(TAG, "onConnected: " + device.getName() + " - " + device.getAddress());
            UnityBridgeCallback callback = mCallback;
            if (callback != null) {
                callback.DidConnectToPeripheralCallback();
            }
        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            if (device == null) {
                ILogger.e(TAG, "Bluetooth device is null");
                return;
            }
            ILogger.d(TAG, "onDisconnected: " + device.getName() + " - " + device.getAddress());
            UnityBridgeCallback callback = mCallback;
            if (callback != null) {
                callback.DidDisconnectFromPeripheralCallback();
            }
        }
    };

    private GattCallback mGattCallback = new GattCallback() {
        @Override
        public void onCharacteristicDiscovered(BluetoothDevice device, String uuid) {
            ILogger.d(TAG, "onCharacteristicDiscovered: " + uuid);
            UnityBridgeCallback callback = mCallback;
            if (callback != null) {
                callback.DidDiscoverCharacteristicCallback(uuid);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothDevice device, List<String> services) {
            // Builds a comma-separated list for logging only; service discovery is not forwarded,
            // only individual characteristics are.
            String output = "";
            for (String str : services) {
                String delimiter = "";
                if (output.length() > 0) {
                    delimiter = ", ";
                }
                output += delimiter + str;
            }
            ILogger.d(TAG, "onServicesDiscovered: " + output);
        }

        @Override
        public void onCharacteristicValue(BluetoothDevice device, String uuid, byte[] value) {
            // Null reads are dropped, so the callback always receives a non-null payload.
            if (value == null) {
                return;
            }
            ILogger.d(TAG, "onCharacteristicValue: " + uuid + " - " + ParserUtils.parse(value));
            UnityBridgeCallback callback = mCallback;
            if (callback != null) {
                callback.DidReadValueFromCharacteristicCallback(uuid, new ReadData(value));
            }
        }

        @Override
        public void onRssiValue(BluetoothDevice device, int rssi) {
            ILogger.d(TAG, "onRssiValue: " + rssi);
            UnityBridgeCallback callback = mCallback;
            if (callback != null) {
                callback.DidReceiveRssiCallback(rssi);
            }
        }
    };

    private MpidSessionCallback mMpidSessionCallback = new MpidSessionCallback() {
        @Override
        public void onMpidSessionReady(BluetoothDevice device) {
            if (device == null) {
                ILogger.e(TAG, "Bluetooth device is null");
                return;
            }
            ILogger.d(TAG, "onMpidSessionReady: " + device.getName() + " - " + device.getAddress());
            UnityBridgeCallback callback = mCallback;
            if (callback != null) {
                callback.DidSetMPIDSessionCallback();
            }
        }

        @Override
        public void onMpidSessionNotAvailable(BluetoothDevice device) {
            // A peripheral that connects but offers no MPID session is reported as a distinct
            // connection outcome instead of a session failure.
            if (device == null) {
                ILogger.e(TAG, "Bluetooth device is null");
                return;
            }
            ILogger.d(TAG, "onMpidSessionNotAvailable: " + device.getName() + " - " + device.getAddress());
            UnityBridgeCallback callback = mCallback;
            if (callback != null) {
                callback.DidConnectToNonMpidPeripheralCallback();
            }
        }

        @Override
        public void onProcessDecryptedPacket(BluetoothDevice device, byte[] message) {
            if (device == null) {
                ILogger.e(TAG, "Bluetooth device is null");
                return;
            }
            // Only payloads that reached this session callback are forwarded as received data; raw
            // characteristic values go through onCharacteristicValue instead.
            ILogger.d(TAG, "onProcessDecryptedPacket: " + ParserUtils.parse(message));
            UnityBridgeCallback callback = mCallback;
            if (callback != null) {
                callback.DidReceiveDataCallback(new ReadData(message));
            }
        }
    };

    private OtaManagerCallback mOtaManagerCallback = new OtaManagerCallback() {
        @Override
        public void onOtaProgress(BluetoothDevice device, float progress) {
            ILogger.d(TAG, "onOtaProgress: " + progress);
            UnityBridgeCallback callback = mCallback;
            if (callback != null) {
                callback.OTAUpdateProgressCallback(progress);
            }
        }

        @Override
        public void onOtaCompleted(BluetoothDevice device) {
            ILogger.d(TAG, "ota did finish :)");
            UnityBridgeCallback callback = mCallback;
            if (callback != null) {
                callback.OTAUpdateDidSucceedCallback();
            }
            // The no-argument Handler uses the calling thread's Looper, and scanning is reset 300
            // ms after success is reported.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBleManager.getScanner().resetScanning();
                }
            }, 300);
        }
    };

    private McppErrorCallback mMcppErrorCallback = new McppErrorCallback() {
        @Override
        public void onReceivedError(BluetoothDevice device, McppError error) {
            ILogger.d(TAG, "onReceivedError: " + error.name());
            UnityBridgeCallback callback = mCallback;
            if (callback != null) {
                // Errors cross as McppError ordinals, so the receiver's mapping depends on that
                // enum's declaration order.
                callback.DidReceiveErrorCallback(error.ordinal());
            }
        }
    };
}
