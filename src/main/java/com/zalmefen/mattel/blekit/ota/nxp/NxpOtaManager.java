/*
 * Both start methods end in the private start. The file path is read as is, while the byte array
 * path first has its signature checked by MpidService. The private start wraps the image, sets the
 * running flag and writes the start command to OTA_CMD. From then on the device drives the update:
 * Nxp passes each OTA_CMD value to onCommand, which answers block requests with chunks on OTA_DATA
 * and finishes on a transfer-complete or error command. setPeripheral must be called before any
 * start method, because start and fail both use mPeripheral.
 */
package com.zalmefen.mattel.blekit.ota.nxp;

import android.content.Context;

import com.zalmefen.mattel.blekit.error.McppError;
import com.zalmefen.mattel.blekit.notification.Notifier;
import com.zalmefen.mattel.blekit.ota.ASN1Decoder;
import com.zalmefen.mattel.blekit.ota.OtaManager;
import com.zalmefen.mattel.blekit.peripheral.MpidConfig;
import com.zalmefen.mattel.blekit.peripheral.MpidPeripheral;
import com.zalmefen.mattel.mpidlibrary.mpid.MpidService;
import com.zalmefen.mattel.utils.ILogger;
import com.zalmefen.mattel.utils.ParserUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * NXP's OTAP protocol with the phone as the OTAP server. The device asks for the image block by
 * block on OTA_CMD, and each block goes to OTA_DATA in chunks.
 */
public class NxpOtaManager implements OtaManager {
    private static final String TAG = "NxpOtaManager";

    /**
     * These command codes are matched against the first byte of each OTA_CMD value.
     */
    private static final byte CMD_IMAGE_BLOCK_REQUEST = 0x04;
    private static final byte CMD_IMAGE_TRANSFER_COMPLETE = 0x06;
    private static final byte CMD_ERROR_NOTIFICATION = 0x07;

    private final Notifier mNotifier;
    private MpidPeripheral mPeripheral;
    private NxpOtaImage mImage;
    /**
     * Set by start and cleared by completion, fail or cancel. While it is false, onCommand ignores
     * every command, and an ongoing chunk loop stops at its next check.
     */
    private boolean mIsRunning = false;

    public NxpOtaManager(Context context, String applicationId) {
        mNotifier = new Notifier(context);
    }

    public void setPeripheral(MpidPeripheral peripheral) {
        mPeripheral = peripheral;
    }

    @Override
    public void start(String filePath) {
        try {
            start(Files.readAllBytes(new File(filePath).toPath()));
        } catch (IOException e) {
            ILogger.e(TAG, "firmware file not found: " + filePath);
            fail();
        }
    }

    @Override
    public void start(byte[] firmware, String publicKeyHex, byte[] signature) {
        byte[] publicKeyBytes = ASN1Decoder.createPublicKey(publicKeyHex);
        byte[] sigBytes = ASN1Decoder.createSignatureBytes(signature);
        // A malformed key or signature makes ASN1Decoder return null, and that null is passed here
        // as it is.
        if (!new MpidService().verifySignature(firmware, publicKeyBytes, sigBytes)) {
            ILogger.e(TAG, "ota signature verification failed");
            fail();
            return;
        }
        start(firmware);
    }

    private void start(byte[] firmware) {
        mImage = new NxpOtaImage(ParserUtils.parse(firmware));
        mIsRunning = true;
        mPeripheral.send(mImage.getStartCommand(), MpidConfig.UUIDKey.OTA_CMD);
    }

    /**
     * Handles a value the device sent on OTA_CMD.
     */
    public void onCommand(byte[] command) {
        if (!mIsRunning || command.length == 0) {
            return;
        }
        switch (command[0]) {
            case CMD_IMAGE_BLOCK_REQUEST:
                NxpOtaBlock block = new NxpOtaBlock(command);
                mImage.setBlock(block);
                // This is ceiling division. For example, blockSize 1000 with chunkSize 244 gives
                // (1000 + 243) / 244 = 5 chunks. A chunkSize of 0 gives 0 chunks instead of
                // dividing by zero.
                int chunks = block.chunkSize > 0 ? (block.blockSize + block.chunkSize - 1) / block.chunkSize : 0;
                // The loop re-checks mIsRunning so that cancel stops it partway through. A null
                // chunk from the image also ends it early.
                for (int i = 0; i < chunks && mIsRunning; i++) {
                    byte[] chunk = mImage.getNextChunk();
                    if (chunk == null) {
                        break;
                    }
                    mPeripheral.send(chunk, MpidConfig.UUIDKey.OTA_DATA);
                    mNotifier.postOtaProgress(mPeripheral.getBluetoothDevice(), mImage.getProgress());
                }
                break;
            case CMD_IMAGE_TRANSFER_COMPLETE:
                // The flag is cleared before reporting, whatever the status. The update ends as
                // completed only when a fourth byte exists and is 0, and any other value is
                // reported as FAILED_OTA.
                mIsRunning = false;
                if (command.length > 3 && command[3] == 0) {
                    mNotifier.postOtaCompleted(mPeripheral.getBluetoothDevice());
                } else {
                    mNotifier.postError(mPeripheral.getBluetoothDevice(), McppError.FAILED_OTA);
                }
                break;
            case CMD_ERROR_NOTIFICATION:
                fail();
                break;
            default:
                break;
        }
    }

    /**
     * Clears the running flag and reports FAILED_OTA for the peripheral's device. This needs
     * mPeripheral to be set.
     */
    private void fail() {
        mIsRunning = false;
        mNotifier.postError(mPeripheral.getBluetoothDevice(), McppError.FAILED_OTA);
    }

    @Override
    public void cancel() {
        // Cancel only clears the flag; it writes nothing to the device.
        mIsRunning = false;
    }

    @Override
    public boolean isRunning() {
        return mIsRunning;
    }
}
