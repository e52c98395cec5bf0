/*
 * Drives one BlePeripheral through connect, write, notification and read against a stubs.ToyDevice
 * that acts as the toy's GATT side with the nRF configuration. The state and characteristic-value
 * observables live on the companion, so every peripheral shares them. The test subscribes, drops
 * anything emitted at subscription, then checks the emitted maps in order. ToyDevice.idle runs the
 * queued Bluetooth callbacks between steps.
 */
package com.zalmefen.mattel.blekit.peripheral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import com.zalmefen.mattel.blekit.peripheral.MpidConfig.UUIDKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.ToyDevice;

@RunWith(RobolectricTestRunner.class)
public class BlePeripheralTest {
    @Test
    public void connectsReadsWritesAndPublishesNotifications() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MpidConfig config = MpidConfig.GetNRFConfig();
        ToyDevice toy = new ToyDevice(config, "00:11:22:33:44:55", "Toy");
        String tx = config.getUUID(UUIDKey.TX).toString();
        String rx = config.getUUID(UUIDKey.RX).toString();
        String factory = config.getUUID(UUIDKey.FACTORY).toString();
        List<Object> states = new ArrayList<>();
        List<Map<String, Object>> values = new ArrayList<>();
        BlePeripheral.Companion.getStateObservable().subscribe(state -> states.add(state.get("state")));
        BlePeripheral.Companion.getCharacteristicValueObservable().subscribe(values::add);
        // Clears anything emitted during subscription, so the indexes below count only this
        // peripheral's events.
        states.clear();
        values.clear();

        BlePeripheral peripheral = new BlePeripheral(app, toy.device);
        // The TX, RX and FACTORY UUIDs the peripheral should discover, mapped to 0, 1 and 2.
        peripheral.setDiscoverableCharacteristics(Map.of(tx, 0, rx, 1, factory, 2));
        peripheral.connect();
        ToyDevice.idle();
        // A connect must emit the states 1 and then 2, and the first value reported must be the
        // FACTORY characteristic's.
        assertEquals(List.of(1, 2), states);
        assertEquals(factory, values.get(0).get("characteristic"));

        // The success and failure callbacks are Kotlin functions, so they return Unit.INSTANCE.
        peripheral.write(tx, "to toy".getBytes(), true, () -> Unit.INSTANCE, status -> Unit.INSTANCE);
        ToyDevice.idle();
        // The toy's last received write must carry the bytes written on TX.
        assertArrayEquals("to toy".getBytes(), toy.writes.get(toy.writes.size() - 1).value);
        toy.notify(UUID.fromString(rx), "from toy".getBytes());
        // A toy notification on RX becomes the second value map, holding the UUID and the bytes
        // sent.
        assertEquals(rx, values.get(1).get("characteristic"));
        assertArrayEquals("from toy".getBytes(), (byte[]) values.get(1).get("value"));
        peripheral.read(factory);
        ToyDevice.idle();
        // A read of FACTORY emits a third value map for that characteristic.
        assertEquals(factory, values.get(2).get("characteristic"));
    }
}
