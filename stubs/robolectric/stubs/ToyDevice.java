// Stand-in for a toy (an MPID device) over Robolectric's Bluetooth shadows: it advertises, accepts
// the phone's GATT connection, serves its service and plays the device side of the MPID session
// for real (signed FACTORY value, ECDH key agreement, AES-128 CTR streams both ways).
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.zalmefen.mattel.blekit.peripheral.MpidConfig;
import com.zalmefen.mattel.blekit.peripheral.MpidConfig.UUIDKey;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ToyDevice {
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** One characteristic write the phone made, as written (cipher text on TX during a session). */
    public static class Write {
        public final UUID uuid;
        public final byte[] value;

        Write(UUID uuid, byte[] value) {
            this.uuid = uuid;
            this.value = value;
        }
    }

    public final BluetoothDevice device;
    public final String name;
    /** The key id of the manufacturing key, and its raw public key X||Y, for the caller to register. */
    public final int kid = 1;
    public final byte[] manufacturingPublicKey;
    public final List<Write> writes = new ArrayList<>();
    /**
     * A fixed signal strength, used both in each advertisement and as the connection's RSSI,
     * whereas a real toy's RSSI changes with distance and radio conditions.
     */
    public int rssi = -61;

    private final MpidConfig mConfig;
    private final KeyPair mManufacturing;
    private final KeyPair mDeviceKey;
    private boolean mSession = true;
    private boolean mBadSignature;
    private final Map<UUID, BluetoothGattCharacteristic> mCharacteristics = new LinkedHashMap<>();
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mPhone;
    private BiConsumer<UUID, byte[]> mWriteListener;
    private ByteArrayOutputStream mPhoneKey = new ByteArrayOutputStream();
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private Cipher mFromPhone;
    private Cipher mToPhone;

    public ToyDevice(MpidConfig config, String address, String name) throws Exception {
        mConfig = config;
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        mManufacturing = generator.generateKeyPair();
        mDeviceKey = generator.generateKeyPair();
        manufacturingPublicKey = raw(mManufacturing);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** A device without the SESSION characteristic. */
    public ToyDevice withoutSession() {
        mSession = false;
        return this;
    }

    /** A device whose FACTORY signature does not verify. */
    public ToyDevice withBadSignature() {
        mBadSignature = true;
        return this;
    }

    public void setWriteListener(BiConsumer<UUID, byte[]> listener) {
        mWriteListener = listener;
    }

    /** What the phone sent on TX during this connection's session, decrypted. */
    public byte[] received() {
        return mReceived.toByteArray();
    }

    /** Advertises name, service UUID and, unless null, manufacturer data (company id first) to running scans. */
    public void advertise(byte[] manufacturerData) {
        ByteBuffer adv = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
        adv.put(new byte[] {2, 0x01, 0x06});
        adv.put((byte) (name.length() + 1)).put((byte) 0x09).put(name.getBytes());
        for (UUIDKey key : new UUIDKey[] {UUIDKey.SERVICE, UUIDKey.OTA}) {
            UUID service = mConfig.getUUID(key);
            if (service != null) {
                adv.put((byte) 17).put((byte) 0x07)
                        .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
            }
        }
        if (manufacturerData != null) {
            adv.put((byte) (manufacturerData.length + 1)).put((byte) 0xFF).put(manufacturerData);
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(Arrays.copyOf(adv.array(), adv.position())),
                rssi, SystemClock.elapsedRealtimeNanos());
        // The advertisement reaches only the scans running at this call, and only once per call,
        // where a real toy keeps broadcasting on its own.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    /** Sends plain on RX encrypted in the session's device-to-phone stream. */
    public void send(byte[] plain) {
        notify(mConfig.getUUID(UUIDKey.RX), mToPhone.update(plain));
    }

    /** Notifies the value on the characteristic if the phone subscribed to it, then idles. */
    public void notify(UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = mCharacteristics.get(characteristic);
        if (Arrays.equals(c.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            c.setValue(value);
            mPhone.onCharacteristicChanged(mGatt, c);
        }
        idle();
    }

    /** Runs the main looper on; the Nordic library posts delayed messages. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    private void accept(BluetoothGatt gatt) {
        mGatt = gatt;
        mPhone = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Wrapper());
        shadowOf(gatt).setRssi(rssi);
        mCharacteristics.clear();
        mPhoneKey = new ByteArrayOutputStream();
        mReceived.reset();
        mFromPhone = null;
        mToPhone = null;
        // The service table is rebuilt on each connection, so withoutSession or withBadSignature
        // set before a connection take effect at that connection.
        shadowOf(gatt).addDiscoverableService(service(UUIDKey.SERVICE, UUIDKey.TX, UUIDKey.RX, UUIDKey.FACTORY, UUIDKey.SESSION));
        if (mConfig.getUUID(UUIDKey.OTA) != null) {
            shadowOf(gatt).addDiscoverableService(service(UUIDKey.OTA, UUIDKey.OTA_CMD, UUIDKey.OTA_DATA));
        }
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    private BluetoothGattService service(UUIDKey serviceKey, UUIDKey... keys) {
        BluetoothGattService service = new BluetoothGattService(mConfig.getUUID(serviceKey), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        Map<UUID, Integer> properties = new LinkedHashMap<>();
        for (UUIDKey key : keys) {
            if (key != UUIDKey.SESSION || mSession) {
                properties.merge(mConfig.getUUID(key), properties(key), (a, b) -> a | b);
            }
        }
        properties.forEach((uuid, p) -> {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, p,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                shadowOf(mGatt).allowCharacteristicNotification(c);
            }
            if (uuid.equals(mConfig.getUUID(UUIDKey.FACTORY))) {
                c.setValue(factoryValue());
            }
            service.addCharacteristic(c);
            mCharacteristics.put(uuid, c);
        });
        return service;
    }

    private static int properties(UUIDKey key) {
        switch (key) {
            case RX:
                return BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            case FACTORY:
                return BluetoothGattCharacteristic.PROPERTY_READ;
            case OTA_CMD:
                return BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE;
            default:
                return BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        }
    }

    /** KID || device public key || manufacturing signature over those 68 bytes. */
    private byte[] factoryValue() {
        try {
            byte[] signed = ByteBuffer.allocate(68).putInt(kid).put(raw(mDeviceKey)).array();
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(mManufacturing.getPrivate());
            signer.update(signed);
            byte[] der = signer.sign();
            int rEnd = 4 + der[3];
            byte[] value = concat(signed, concat(pad(new BigInteger(1, Arrays.copyOfRange(der, 4, rEnd))),
                    pad(new BigInteger(1, Arrays.copyOfRange(der, rEnd + 2, der.length)))));
            if (mBadSignature) {
                // Flips one bit in the first byte of s (bytes 68 to 99 hold r, 100 to 131 hold s),
                // so the value keeps its length but the signature no longer verifies.
                value[100] ^= 1;
            }
            return value;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void onWrite(UUID uuid, byte[] value) {
        writes.add(new Write(uuid, value));
        if (uuid.equals(mConfig.getUUID(UUIDKey.SESSION)) && mSession) {
            mPhoneKey.write(value, 0, value.length);
            // The session starts only when the bytes gathered over SESSION writes total exactly
            // 64; if a write carries the total from below 64 to above it, no session starts in
            // that connection.
            if (mPhoneKey.size() == 64) {
                startSession(mPhoneKey.toByteArray());
            }
        } else if (uuid.equals(mConfig.getUUID(UUIDKey.TX)) && mFromPhone != null) {
            mReceived.write(mFromPhone.update(value), 0, value.length);
        }
        if (mWriteListener != null) {
            mWriteListener.accept(uuid, value);
        }
    }

    private void startSession(byte[] phoneKey) {
        try {
            ECPublicKey own = (ECPublicKey) mDeviceKey.getPublic();
            ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOf(phoneKey, 32)),
                    new BigInteger(1, Arrays.copyOfRange(phoneKey, 32, 64)));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(mDeviceKey.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, own.getParams())), true);
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
            SecretKeySpec key = new SecretKeySpec(hash, 0, 16, "AES");
            byte[] counter = new byte[16];
            mFromPhone = Cipher.getInstance("AES/CTR/NoPadding");
            mFromPhone.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(counter));
            counter[0] = (byte) 0x80;
            mToPhone = Cipher.getInstance("AES/CTR/NoPadding");
            mToPhone.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(counter));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] raw(KeyPair keyPair) {
        ECPoint w = ((ECPublicKey) keyPair.getPublic()).getW();
        return concat(pad(w.getAffineX()), pad(w.getAffineY()));
    }

    private static byte[] pad(BigInteger value) {
        byte[] bytes = value.toByteArray();
        int length = Math.min(bytes.length, 32);
        byte[] out = new byte[32];
        System.arraycopy(bytes, bytes.length - length, out, 32 - length, length);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** The phone's gatt callback, seeing each characteristic write first. */
    private class Wrapper extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
            // Later, as from a real stack: the shadow calls back inside gatt.disconnect().
            new Handler(Looper.getMainLooper()).post(() -> mPhone.onConnectionStateChange(gatt, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mPhone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            mPhone.onCharacteristicRead(gatt, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // The toy acts on a write only when the shadow reports it complete, and before the
            // phone's own callback sees that completion, so a toy reply to a write must be posted
            // rather than sent at once, as NxpOtapClient.answer does.
            onWrite(c.getUuid(), c.getValue().clone());
            mPhone.onCharacteristicWrite(gatt, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            mPhone.onCharacteristicChanged(gatt, c);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            mPhone.onDescriptorRead(gatt, d, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            mPhone.onDescriptorWrite(gatt, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mPhone.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mPhone.onReadRemoteRssi(gatt, rssi, status);
        }
    }
}
