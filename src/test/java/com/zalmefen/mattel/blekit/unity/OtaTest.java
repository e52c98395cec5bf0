/*
 * Drives firmware updates through the bridge and checks the callback strings it records in calls.
 * On the DFU path, connectNrf connects a toy and creates a DfuTarget. receive then takes the
 * service the bridge started and reads the firmware it was given, and transfer, abort and fail
 * play back the service's broadcasts. On the other path, connectNxp returns an NxpOtapClient that
 * collects the image on the toy side as the bridge writes it. Every test clears calls after
 * connecting, so counts only see the update under test, and ToyDevice.idle runs queued work before
 * the checks.
 */
package com.zalmefen.mattel.blekit.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import com.zalmefen.mattel.blekit.notification.NotificationReceiver;
import com.zalmefen.mattel.blekit.ota.nxp.NxpOtaImage;
import com.zalmefen.mattel.blekit.peripheral.MpidConfig;
import com.zalmefen.mattel.utils.ParserUtils;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import org.junit.Test;
import stubs.DfuTarget;
import stubs.NxpOtapClient;
import stubs.ToyDevice;

/** Jobs 20 and 21: firmware updates through UnityBridge, to a Nordic DFU target and an NXP toy. */
public class OtaTest extends BridgeTestBase {
    /**
     * count compares whole strings, so this exact text, error code included, is what every failure
     * count looks for.
     */
    private static final String FAILED_OTA = "DidReceiveErrorCallback 0";
    private final byte[] firmware = new byte[1000];
    private DfuTarget target;

    {
        // A Random seeded with 7 fills the 1000 bytes identically on every run, so a firmware
        // mismatch can be reproduced.
        new Random(7).nextBytes(firmware);
    }

    /**
     * The content is always the same firmware bytes; only the name, and so the extension the
     * bridge sees (.zip or .bin), differs between tests.
     */
    private File file(String name) throws Exception {
        return Files.write(new File(app.getFilesDir(), name).toPath(), firmware).toFile();
    }

    /**
     * The target is created before connecting, which also clears FileProvider's cached folders
     * before the bridge shares any file. calls is cleared last so connection callbacks are not
     * counted.
     */
    private void connectNrf(int deviceType) throws Exception {
        target = new DfuTarget(app);
        bridge.SetDeviceType(deviceType);
        connect(new ToyDevice(MpidConfig.GetNRFConfig(), ADDRESS, "Toy"));
        calls.clear();
    }

    /** Starts a signed update: the firmware, the hex of the DER public key and the DER signature. */
    private void startSecure(boolean signatureValid) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keys = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        // With signatureValid false the signature covers a single byte rather than the firmware,
        // so it is well formed but cannot verify against the firmware.
        signer.update(signatureValid ? firmware : new byte[1]);
        bridge.StartSecureOTA(firmware, ParserUtils.parse(keys.getPublic().getEncoded()), signer.sign());
        ToyDevice.idle();
    }

    private int count(String call) {
        return Collections.frequency(calls, call);
    }

    @Test
    public void nrfUpdatesFromAZipAndReportsEachEventOnce() throws Exception {
        connectNrf(0);
        bridge.StartOTAWithFile(file("firmware.zip").getPath());
        // receive returns true only if the bridge started the DFU service, and its firmware must
        // be the file's bytes unchanged.
        assertTrue(target.receive());
        assertArrayEquals(firmware, target.firmware);
        target.transfer(2);
        target.transfer(2);
        // transfer(2) broadcasts 50, 100 and completion, so two calls send 50 twice. Only one
        // progress-50 and one success callback may appear, so nothing after completion is reported
        // again.
        assertEquals(1, count("OTAUpdateProgressCallback 50.0"));
        assertEquals(1, count("OTAUpdateDidSucceedCallback"));
    }

    @Test
    public void nrfZipFallsBackToAnAssetOrFails() throws Exception {
        connectNrf(0);
        bridge.StartOTAWithFile("/missing/test_firmware.zip");
        assertTrue(target.receive());
        // The path does not exist, yet an update starts with the text "test firmware\n", so a
        // missing file with this name is resolved from somewhere else.
        assertEquals("test firmware\n", new String(target.firmware));
        bridge.StartOTAWithFile("/missing/none.zip");
        ToyDevice.idle();
        // For none.zip no service is started and the bridge reports exactly one failure instead.
        assertFalse(target.receive());
        assertEquals(1, count(FAILED_OTA));
    }

    @Test
    public void nrfSecureUpdateSendsFirmwareAndInitPacketThroughTheFileProvider() throws Exception {
        connectNrf(0);
        startSecure(true);
        assertTrue(target.receive());
        assertArrayEquals(firmware, target.firmware);
        // The signed path hands the service an init packet, here 128 bytes long, next to the
        // firmware.
        assertEquals(128, target.init.length);
        startSecure(false);
        // A signature over other data stops the update before the service starts, with one failure
        // callback.
        assertFalse(target.receive());
        assertEquals(1, count(FAILED_OTA));
    }

    @Test
    public void picAirSkipsTheSignatureCheck() throws Exception {
        connectNrf(4);
        // With device type 4 the same bad signature still starts the DFU service and produces no
        // callback at all.
        startSecure(false);
        assertTrue(target.receive());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void nrfAbortAndErrorAreFailuresAndCancelAbortsQuietly() throws Exception {
        connectNrf(0);
        bridge.StartOTAWithFile(file("firmware.zip").getPath());
        target.receive();
        // The second abort broadcast must not add a second failure.
        target.abort();
        target.abort();
        assertEquals(1, count(FAILED_OTA));
        bridge.StartOTAWithFile(file("firmware.zip").getPath());
        // Two identical error broadcasts raise the total from one to two, so an error counts once
        // per update.
        target.fail(4, 2);
        target.fail(4, 2);
        assertEquals(2, count(FAILED_OTA));
        bridge.StartOTAWithFile(file("firmware.zip").getPath());
        bridge.CancelOTA();
        ToyDevice.idle();
        // CancelOTA reaches DfuTarget as an abort request, which it answers with PROGRESS_ABORTED.
        // calls still holds only the two earlier failures, so an abort the game asked for is not
        // reported.
        assertTrue(target.abortRequested);
        assertEquals(2, calls.size());
    }

    private NxpOtapClient connectNxp() throws Exception {
        MpidConfig config = MpidConfig.GetNXPConfig();
        ToyDevice toy = new ToyDevice(config, ADDRESS, "Toy");
        bridge.SetDeviceType(1);
        connect(toy);
        calls.clear();
        // Blocks of 500 bytes in chunks of 128, so each block ends with a shorter chunk.
        return new NxpOtapClient(toy, config, 500, 128);
    }

    @Test
    public void nxpSendsTheWholeImageBlockByBlock() throws Exception {
        NxpOtapClient client = connectNxp();
        bridge.StartOTAWithFile(file("firmware.bin").getPath());
        ToyDevice.idle();
        // The expected bytes are what NxpOtaImage makes of the file's hex, not the raw file, so
        // the client must end up with the parsed image's data.
        assertArrayEquals(new NxpOtaImage(ParserUtils.parse(firmware)).getData(), client.image());
        assertTrue(calls.contains("OTAUpdateProgressCallback 100.0"));
        // Success must be the very last callback, after the 100 percent progress.
        assertEquals("OTAUpdateDidSucceedCallback", calls.get(calls.size() - 1));
    }

    @Test
    public void disconnectDuringAnUpdateFailsItForThatToy() throws Exception {
        connectNxp();
        List<BluetoothDevice> failed = new ArrayList<>();
        // Records which device each app-wide error notification names.
        new NotificationReceiver(app).subscribeForErrorNotifications((device, error) -> failed.add(device));
        bridge.StartOTAWithFile(file("firmware.bin").getPath());
        // Disconnect runs before idle lets the transfer proceed. The update must end in one
        // failure, reported both to the game and to the notification subscriber for ADDRESS.
        bridge.Disconnect();
        ToyDevice.idle();
        assertEquals(1, count(FAILED_OTA));
        assertEquals(ADDRESS, failed.get(0).getAddress());
    }

    @Test
    public void nxpFailuresAreReported() throws Exception {
        NxpOtapClient client = connectNxp();
        // The client is set to end the transfer with status 2, the first of the three failures
        // counted below.
        client.finalStatus = 2;
        bridge.StartOTAWithFile(file("firmware.bin").getPath());
        ToyDevice.idle();
        // The second failure: this file does not exist, and no fallback content is expected for
        // it.
        bridge.StartOTAWithFile("/missing/firmware.bin");
        // The third failure: the invalid signature is refused on this device type as well.
        startSecure(false);
        assertEquals(3, count(FAILED_OTA));
        assertFalse(calls.contains("OTAUpdateDidSucceedCallback"));
    }

    @Test
    public void nxpCancelStopsSending() throws Exception {
        NxpOtapClient client = connectNxp();
        bridge.StartOTAWithFile(file("firmware.bin").getPath());
        // Cancel comes before idle, so once queued work runs, no image bytes reach the client and
        // the only callbacks are characteristic reads.
        bridge.CancelOTA();
        ToyDevice.idle();
        assertEquals(0, client.image().length);
        assertTrue(calls.stream().allMatch(call -> call.startsWith("DidReadValueFromCharacteristicCallback")));
    }
}
