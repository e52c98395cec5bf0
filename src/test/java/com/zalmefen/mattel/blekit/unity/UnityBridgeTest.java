/*
 * Exercises the bridge's game-facing calls against simulated toys under Robolectric: Bluetooth
 * state, scanning, connecting with a chosen device type and characteristics, the session started
 * on connect, sending and receiving data, RSSI, disconnecting, signatures, logging and Dispose.
 * Each test acts through the bridge, lets queued work run with ToyDevice.idle or an adapter
 * broadcast, and then reads the callback strings in calls or the bridge's state getters. The last
 * three tests fix scanning and connecting rules: a stopped scan stays stopped past its timeouts, a
 * connect without SetDeviceType leaves the peripheral state at 0, and a failed scan does not block
 * the next one.
 */
package com.zalmefen.mattel.blekit.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.le.ScanCallback;
import com.zalmefen.mattel.blekit.ble.BleManager;
import com.zalmefen.mattel.blekit.peripheral.MpidConfig;
import com.zalmefen.mattel.blekit.peripheral.MpidConfig.UUIDKey;
import com.zalmefen.mattel.blekit.permissions.PermissionsManager;
import com.zalmefen.mattel.utils.ParserUtils;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import stubs.ToyDevice;

public class UnityBridgeTest extends BridgeTestBase {
    @Test
    public void bluetoothStateChangesReachTheGame() {
        // The state starts at 5. Switching the manager off and broadcasting the adapter state then
        // reports 4.
        assertEquals(5, bridge.GetBLEManagerState());
        bridge.SetBLEManagerState(false);
        broadcastAdapterState();
        assertTrue(calls.contains("DidBLEManagerStateChangeCallback 4"));
        bridge.SetBLEManagerState(true);
        // Without BLUETOOTH_CONNECT a restart reports 3, even though the manager was switched back
        // on.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        bridge.RestartBLEManager();
        assertEquals("DidBLEManagerStateChangeCallback 3", calls.get(calls.size() - 1));
        // Once the permission is granted, the next adapter broadcast reports 5 again.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        broadcastAdapterState();
        assertEquals("DidBLEManagerStateChangeCallback 5", calls.get(calls.size() - 1));
    }

    @Test
    public void scanReportsMatchingToysUntilStopped() throws Exception {
        ToyDevice nxp = new ToyDevice(MpidConfig.GetNXPConfig(), "00:11:22:33:44:66", "Nxp");
        ToyDevice nrf = new ToyDevice(MpidConfig.GetNRFConfig(), "00:11:22:33:44:77", "Nrf");
        ToyDevice other = new ToyDevice(MpidConfig.GetMagicBulletConfig(), "00:11:22:33:44:88", "Other");
        calls.clear();
        // Filters on the names Nxp and Toy and on one service UUID, with a 60 second timeout.
        bridge.Scan(new String[] {"Nxp", "Toy"}, new String[] {uuid(UUIDKey.SERVICE)}, 60000);
        // Nxp passes by its name and Nrf, whose name is not listed, by the service UUID; Other is
        // left out. Each callback holds address, name, RSSI, the UUIDs joined by "~" and the
        // manufacturer data as upper-case hex: {0x4d, 0x00, 7} becomes 4D0007, and null leaves an
        // empty last field.
        nxp.advertise(new byte[] {0x4d, 0x00, 7});
        nrf.advertise(null);
        other.advertise(new byte[] {0x4d, 0x00, 7});
        assertEquals(List.of("DidDiscoverPeripheralCallback 00:11:22:33:44:66 Nxp -61 af0a6ec7-0001-000a-84a0-91559fc6f0de"
                + "~af0a6ec7-0001-000b-84a0-91559fc6f0de 4D0007",
                "DidDiscoverPeripheralCallback 00:11:22:33:44:77 Nrf -61 " + uuid(UUIDKey.SERVICE) + " "), calls);
        calls.clear();
        // After StopScanning the same advertisement must produce nothing.
        bridge.StopScanning();
        nxp.advertise(new byte[] {0x4d, 0x00, 7});
        assertTrue(calls.isEmpty());
    }

    @Test
    public void connectsWithTheChosenCharacteristics() throws Exception {
        MpidConfig config = MpidConfig.GetNXPConfig();
        // A random session UUID, put both in the toy's config and in the bridge, shows the bridge
        // uses the characteristic it was told.
        UUID session = UUID.randomUUID();
        config.setUUID(UUIDKey.SESSION, session);
        ToyDevice toy = new ToyDevice(config, ADDRESS, "Toy");
        assertEquals(0, bridge.GetPeripheralState());
        bridge.SetDeviceType(1);
        // The key is passed by its enum ordinal.
        bridge.SetCharacteristicUuid(UUIDKey.SESSION.ordinal(), session.toString());
        connect(toy);
        assertTrue(calls.contains("DidConnectToPeripheralCallback"));
        assertTrue(calls.contains("DidDiscoverCharacteristicCallback " + session));
        // State 2 after connecting. Exactly 64 bytes reach the session characteristic, the same
        // length as the key MpidSession hands to sendPublicKey.
        assertEquals(2, bridge.GetPeripheralState());
        assertEquals(64, toy.writes.stream().filter(w -> w.uuid.equals(session)).mapToInt(w -> w.value.length).sum());
    }

    @Test
    public void startsTheSession() throws Exception {
        connectNrf();
        assertTrue(calls.contains("DidSetMPIDSessionCallback"));
        // The session state is 1 once DidSetMPIDSessionCallback has arrived.
        assertEquals(1, bridge.GetMpidSessionState());
    }

    @Test
    public void toyWithoutSessionIsReported() throws Exception {
        bridge.SetDeviceType(0);
        connect(new ToyDevice(MpidConfig.GetNRFConfig(), ADDRESS, "Toy").withoutSession());
        assertTrue(calls.contains("DidConnectToNonMpidPeripheralCallback"));
    }

    @Test
    public void badFactoryValueIsAnError() throws Exception {
        bridge.SetDeviceType(0);
        // A toy whose factory value fails verification reports error 1 and leaves the session
        // state at 0.
        connect(new ToyDevice(MpidConfig.GetNRFConfig(), ADDRESS, "Toy").withBadSignature());
        assertTrue(calls.contains("DidReceiveErrorCallback 1"));
        assertEquals(0, bridge.GetMpidSessionState());
    }

    @Test
    public void sendsEncryptedInPiecesOrPlain() throws Exception {
        ToyDevice toy = connectNrf();
        // The data is 45 bytes, so encrypted sending takes three writes on TX, for example 20, 20
        // and 5. The check takes the last three writes and requires each to be at most 20 bytes,
        // and the toy must recover the original bytes.
        byte[] data = "forty-five bytes of game data for the toy....".getBytes();
        bridge.SendData(data, null);
        ToyDevice.idle();
        assertArrayEquals(data, toy.received());
        List<ToyDevice.Write> tx = toy.writes.subList(toy.writes.size() - 3, toy.writes.size());
        assertTrue(tx.stream().allMatch(w -> w.uuid.toString().equals(uuid(UUIDKey.TX)) && w.value.length <= 20));
        // Given a characteristic UUID, the bytes are written unchanged as the last write.
        bridge.SendData("plain".getBytes(), uuid(UUIDKey.TX));
        ToyDevice.idle();
        assertArrayEquals("plain".getBytes(), toy.writes.get(toy.writes.size() - 1).value);
    }

    @Test
    public void receivesDecryptedDataAndReadsValues() throws Exception {
        ToyDevice toy = connectNrf();
        // Each incoming packet arrives as its own DidReceiveDataCallback carrying the hex of the
        // decrypted bytes.
        toy.send("hello ".getBytes());
        toy.send("phone".getBytes());
        assertTrue(calls.contains("DidReceiveDataCallback " + ParserUtils.parse("hello ".getBytes())));
        assertTrue(calls.contains("DidReceiveDataCallback " + ParserUtils.parse("phone".getBytes())));
        assertTrue(called("DidReadValueFromCharacteristicCallback " + uuid(UUIDKey.RX)));
        calls.clear();
        // Reading the factory characteristic reports its UUID and its value as hex.
        bridge.ReadData(uuid(UUIDKey.FACTORY));
        ToyDevice.idle();
        assertTrue(called("DidReadValueFromCharacteristicCallback " + uuid(UUIDKey.FACTORY) + " 00000001"));
    }

    @Test
    public void readsRssi() throws Exception {
        connectNrf();
        bridge.ReadRssi();
        ToyDevice.idle();
        // -61 is the same RSSI the simulated toy reports in the scan test.
        assertTrue(calls.contains("DidReceiveRssiCallback -61"));
    }

    @Test
    public void disconnects() throws Exception {
        connectNrf();
        // Exactly one disconnect callback, and the peripheral state is back to 0.
        bridge.Disconnect();
        ToyDevice.idle();
        assertEquals(1, Collections.frequency(calls, "DidDisconnectFromPeripheralCallback"));
        assertEquals(0, bridge.GetPeripheralState());
        // The toy's peripheral no longer follows the Bluetooth state; the bridge's own ends with Dispose.
        bridge.Dispose();
        disposed = true;
        assertFalse(BleManager.INSTANCE.getStateObservable().hasObservers());
    }

    @Test
    public void bluetoothOffDisconnects() throws Exception {
        connectNrf();
        // Turning the adapter off must disconnect the toy exactly once.
        adapter.disable();
        broadcastAdapterState();
        assertEquals(1, Collections.frequency(calls, "DidDisconnectFromPeripheralCallback"));
    }

    @Test
    public void verifiesSignaturesMadeFromDer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keys = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        signer.update("firmware".getBytes());
        // The DER key, as hex, and the DER signature are converted into the forms VerifySignature
        // takes. A single changed byte in the data ("firmwarf") must then fail.
        byte[] key = bridge.CreatePublicKey(ParserUtils.parse(keys.getPublic().getEncoded())).getData();
        byte[] signature = bridge.CreateSignatureBytes(signer.sign()).getData();
        assertTrue(bridge.VerifySignature("firmware".getBytes(), key, signature));
        assertFalse(bridge.VerifySignature("firmwarf".getBytes(), key, signature));
    }

    @Test
    public void debugLogSwitchesTheKitLogging() {
        // With debug logging on, the next bridge call logs under the tag UnityBridge. After
        // ShadowLog.reset and switching logging off, the same call logs nothing.
        bridge.EnableMCPPDebugLog(true);
        bridge.SetDeviceType(0);
        assertFalse(ShadowLog.getLogsForTag("UnityBridge").isEmpty());
        ShadowLog.reset();
        bridge.EnableMCPPDebugLog(false);
        bridge.SetDeviceType(0);
        assertTrue(ShadowLog.getLogsForTag("UnityBridge").isEmpty());
    }

    @Test
    public void noCallbackAfterDispose() throws Exception {
        ToyDevice toy = connectNrf();
        calls.clear();
        // After Dispose, neither incoming data nor the adapter turning off may reach the game.
        bridge.Dispose();
        disposed = true;
        toy.send("late".getBytes());
        adapter.disable();
        broadcastAdapterState();
        assertTrue(calls.isEmpty());
    }

    // Faults found in rules the jobs rest on.

    @Test
    public void stopScanningAfterTwoScansStaysStopped() throws Exception {
        ToyDevice toy = new ToyDevice(MpidConfig.GetNRFConfig(), ADDRESS, "Toy");
        // Two scans with 200 ms timeouts, then StopScanning. The 500 ms sleep outlasts both
        // timeouts, and a later advertisement must still produce no callback.
        bridge.Scan(null, null, 200);
        bridge.Scan(null, null, 200);
        bridge.StopScanning();
        Thread.sleep(500);
        calls.clear();
        toy.advertise(null);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void connectWithoutADeviceTypeDoesNothing() throws Exception {
        // A characteristic is set but no device type, so connect must leave the state at 0 with no
        // connect callback.
        bridge.SetCharacteristicUuid(UUIDKey.SESSION.ordinal(), uuid(UUIDKey.SESSION));
        connect(new ToyDevice(MpidConfig.GetNRFConfig(), ADDRESS, "Toy"));
        assertEquals(0, bridge.GetPeripheralState());
        assertFalse(calls.contains("DidConnectToPeripheralCallback"));
    }

    @Test
    public void scanningGoesOnAfterAScanFailed() throws Exception {
        // Gives the permissions manager an activity and grants fine location before scanning. The
        // loop then fails every callback registered with the platform scanner.
        PermissionsManager.INSTANCE.attachActivity(Robolectric.buildActivity(Activity.class).get());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ToyDevice toy = new ToyDevice(MpidConfig.GetNRFConfig(), ADDRESS, "Toy");
        try {
            bridge.Scan(null, null, 60000);
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            }
            ToyDevice.idle();
            // A fresh Scan after the failure must still discover the toy.
            bridge.Scan(null, null, 60000);
            toy.advertise(null);
            assertTrue(called("DidDiscoverPeripheralCallback " + ADDRESS));
        } finally {
            // Detached in finally because PermissionsManager.INSTANCE outlives the test.
            PermissionsManager.INSTANCE.detachActivity();
        }
    }
}
