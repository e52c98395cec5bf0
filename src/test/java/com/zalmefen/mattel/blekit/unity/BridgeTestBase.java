/*
 * Shared setup for the UnityBridge tests. Each test runs on a phone with the Bluetooth LE feature,
 * the adapter on and scan and connect granted, and its bridge records every callback call as one
 * string in calls. Helpers broadcast adapter changes, connect a ToyDevice after registering its
 * manufacturing key, and search the recorded calls by prefix. tearDown stops scanning,
 * disconnects, runs pending callbacks and disposes the bridge, unless a test already did and set
 * disposed.
 */
package com.zalmefen.mattel.blekit.unity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.zalmefen.mattel.blekit.peripheral.MpidConfig;
import com.zalmefen.mattel.blekit.peripheral.MpidConfig.UUIDKey;
import com.zalmefen.mattel.utils.ILogger;
import com.zalmefen.mattel.utils.ParserUtils;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.ToyDevice;

/** The game's side: a bridge with a recording callback, on a phone with Bluetooth LE on. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    static final String ADDRESS = "00:11:22:33:44:55";
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final List<String> calls = new ArrayList<>();
    UnityBridge bridge;
    boolean disposed;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        // A dynamic proxy implements every UnityBridgeCallback method the same way. It records the
        // method name, then each argument after a space, with a ReadData shown through
        // ParserUtils.parse of its data. A call m(a, b) becomes "m a b". Returning null suits void
        // methods.
        bridge = new UnityBridge(app, (UnityBridgeCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {UnityBridgeCallback.class}, (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    for (Object arg : args == null ? new Object[0] : args) {
                        call.append(' ').append(arg instanceof ReadData ? ParserUtils.parse(((ReadData) arg).getData()) : arg);
                    }
                    calls.add(call.toString());
                    return null;
                }), app.getPackageName());
    }

    @After
    public void tearDown() {
        // ILogger.enabled is global, so it is reset to keep one test's logging out of the next.
        ILogger.enabled = false;
        bridge.StopScanning();
        bridge.Disconnect();
        ToyDevice.idle();
        // Dispose is skipped when the test already disposed the bridge and set the flag.
        if (!disposed) {
            bridge.Dispose();
        }
    }

    /** What the system broadcasts after the adapter changed state. */
    void broadcastAdapterState() {
        // The intent carries the adapter's current state, so tests set the shadow adapter's state
        // before calling this.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, adapter.getState()));
        ToyDevice.idle();
    }

    ToyDevice connect(ToyDevice toy) {
        // The key is registered before the scan, so the toy's FACTORY value can pass the signature
        // check. The steps then run in order: scan with no filters and a 60 s limit, the toy
        // advertises, connect to ADDRESS, and the callbacks run.
        bridge.SetManufacturingPublicKey(toy.kid, toy.manufacturingPublicKey);
        bridge.Scan(null, null, 60000);
        toy.advertise(null);
        bridge.ConnectTo(ADDRESS);
        ToyDevice.idle();
        return toy;
    }

    ToyDevice connectNrf() throws Exception {
        // Device type 0 is set before connecting the nRF toy built below.
        bridge.SetDeviceType(0);
        return connect(new ToyDevice(MpidConfig.GetNRFConfig(), ADDRESS, "Toy"));
    }

    static String uuid(UUIDKey key) {
        return MpidConfig.GetNRFConfig().getUUID(key).toString();
    }

    boolean called(String prefix) {
        // Matches by prefix, so called("sessionError") is true once any sessionError call has been
        // recorded, whatever its arguments.
        return calls.stream().anyMatch(call -> call.startsWith(prefix));
    }
}
