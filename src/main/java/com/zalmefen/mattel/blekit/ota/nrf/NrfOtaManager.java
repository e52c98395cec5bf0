/*
 * Runs a Nordic DFU firmware update on one Bluetooth device, either from a zip package or from a
 * raw binary plus a public key and a signature. Each start call first registers a DFU progress
 * listener and a Bluetooth adapter state receiver, then builds a DfuServiceInitiator and launches
 * DfuService, keeping the returned controller so the update can be aborted. Progress, completion
 * and errors arrive through the listener and are passed on to the NrfOtaManagerCallback. Each end
 * path goes through shutDownListeners, which clears the running flag and unregisters both
 * listeners. The setters for notification, foreground mode, packet receipts and mtu take effect
 * only when a start call builds its initiator.
 */
package com.zalmefen.mattel.blekit.ota.nrf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.zalmefen.mattel.blekit.error.McppError;
import com.zalmefen.mattel.blekit.ota.ASN1Decoder;
import com.zalmefen.mattel.blekit.ota.FileUtils;
import com.zalmefen.mattel.blekit.ota.OtaManager;
import com.zalmefen.mattel.mpidlibrary.mpid.MpidService;
import com.zalmefen.mattel.utils.ILogger;

import java.io.File;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class NrfOtaManager implements OtaManager {
    private static final String TAG = "NrfOtaManager";
    private BluetoothDevice mDevice;
    private NrfOtaManagerCallback mNrfOtaManagerCallback;
    private Context mContext;
    private DfuServiceController mController;
    /**
     * When true, the binary start checks the signature with MpidService before it writes any file,
     * and a failed check ends the run with FAILED_OTA.
     */
    public boolean verifySignature = true;
    private boolean mIsRunning = false;
    /**
     * Read only by the binary start; zero or a negative value leaves packet receipt notifications
     * unconfigured.
     */
    private int mPacketReceiptNotificationParameter = 0;
    /**
     * Passed to the initiator only by the binary start; the zip start sets no MTU.
     */
    public int mtu = 512;
    /**
     * Forms the FileProvider authority "<applicationId>.mcpp.blekit.fileprovider".
     * FileProvider.getUriForFile throws if the app declares no provider with that authority.
     */
    private String mApplicationId;

    private boolean disableNotification = false;
    private boolean startAsForegroundService = true;

    /**
     * Error type that this class reports for failures it detects itself, always paired with the
     * ordinal of McppError.FAILED_OTA.
     */
    public static final int ERROR_TYPE_MCPP = 0x04;

    public NrfOtaManager(BluetoothDevice device, Context context, String applicationId) {
        mDevice = device;
        mContext = context;
        mApplicationId = applicationId;
    }

    public void setCallback(NrfOtaManagerCallback nrfOtaManagerCallback) {
        mNrfOtaManagerCallback = nrfOtaManagerCallback;
    }

    public int getPacketReceiptNotificationParameter() {
        return mPacketReceiptNotificationParameter;
    }

    public void setPacketReceiptNotificationParameter(int packetReceiptNotificationParameter) {
        mPacketReceiptNotificationParameter = packetReceiptNotificationParameter;
    }

    @Override
    public void start(String zipFilePath) {
        // Listeners are registered before any check, so each early return can undo them through
        // shutDownListeners, which also reports FAILED_OTA.
        registerListeners();

        String zipPathToUse = zipFilePath;
        if (new File(zipFilePath).exists()) {
            ILogger.i(TAG, "ZIP FILE EXISTS");
        } else {
            ILogger.i(TAG, "ZIP FILE not found in " + zipFilePath);
            // Falls back to a bundled asset named like the last path segment, so
            // "/sdcard/fw/app.zip" looks for the asset "app.zip". A path with no '/' gives
            // lastIndexOf -1, and the whole string is used as the name.
            String zipName = zipFilePath.substring(zipFilePath.lastIndexOf("/") + 1);

            File zipFile = FileUtils.copyFileAssetsToStorage(mContext, zipName);
            if (!zipFile.exists()) {
                shutDownListeners();
                return;
            }
            ILogger.i(TAG, "ZIP FILE EXISTS");
            zipPathToUse = zipFile.getAbsolutePath();
        }
        ILogger.i(TAG, "Path to zip file: " + zipPathToUse);

        // Unlike the binary start, this initiator sets no MTU and no packet receipt value.
        final DfuServiceInitiator starter = new DfuServiceInitiator(mDevice.getAddress())
                .setDeviceName(mDevice.getName())
                .setKeepBond(false)
                .setDisableNotification(disableNotification)
                .setForeground(startAsForegroundService);

        if (starter == null) {
            ILogger.e(TAG, "nordic starter is null");
            shutDownListeners();
            return;
        }
        // Lets the library use the experimental buttonless service to switch a secure-DFU device
        // into bootloader mode.
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        starter.setZip(zipPathToUse);
        ILogger.d(TAG, "Zip file is set. Starting ota...");
        // The controller is kept so that cancel() and the adapter state receiver can abort the
        // transfer.
        mController = starter.start(mContext, DfuService.class);
    }

    @Override
    public void start(byte[] binData, String publicKeyInHex, byte[] signatureBytes) {
        registerListeners();

        // Both converted forms are used twice: once for signature verification and again as the
        // contents of the init file.
        byte[] publicKeyBytes = ASN1Decoder.createPublicKey(publicKeyInHex);
        byte[] sigBytes = ASN1Decoder.createSignatureBytes(signatureBytes);

        if (verifySignature) {
            MpidService mpidService = new MpidService();

            boolean verified = mpidService.verifySignature(binData, publicKeyBytes, sigBytes);
            if (!verified) {
                ILogger.e(TAG, "ota signature verification failed");
                shutDownListeners();
                return;
            }
        }

        String authority = mApplicationId + ".mcpp.blekit.fileprovider";
        ILogger.i(TAG, "authority : " + authority);
        // The firmware and init data are written to files and exposed as content URIs, because the
        // initiator below receives them as URIs.
        File binFile = FileUtils.generateOtaBinFile(mContext, "mcpp_bin_file", binData);
        Uri uriBinPath = FileProvider.getUriForFile(mContext, authority, binFile);
        ILogger.i(TAG, "binUri : " + uriBinPath);
        File initFile = FileUtils.generateInitFile(mContext, "init_file", publicKeyBytes, sigBytes);
        Uri initPath = FileProvider.getUriForFile(mContext, authority, initFile);
        ILogger.i(TAG, "initUri : " + initPath);

        final DfuServiceInitiator starter = new DfuServiceInitiator(mDevice.getAddress())
                .setDeviceName(mDevice.getName())
                .setKeepBond(false)
                .setMtu(mtu)
                .setDisableNotification(disableNotification)
                .setForceScanningForNewAddressInLegacyDfu(true)
                .setForeground(startAsForegroundService);

        //Create notification channel so that target above Oreo can show ota notification
        DfuServiceInitiator.createDfuNotificationChannel(mContext);

        if (starter == null) {
            ILogger.e(TAG, "nordic starter is null");
            shutDownListeners();
            return;
        }
        // The firmware is sent as an application image, with the init file carrying the public key
        // and signature bytes.
        starter.setBinOrHex(DfuBaseService.TYPE_APPLICATION, uriBinPath, binFile.getName())
                .setInitFile(initPath, initFile.getName());

        ILogger.d(TAG, "Bin and init files are set. Starting ota...");
        // For example, a value of 10 turns receipts on with a value of 10. A value of 0 skips both
        // calls.
        if (mPacketReceiptNotificationParameter > 0) {
            starter.setPacketsReceiptNotificationsEnabled(true);
            starter.setPacketsReceiptNotificationsValue(mPacketReceiptNotificationParameter);
        }

        mController = starter.start(mContext, DfuService.class);
    }

    public void setDisableNotification(boolean disable) {
        ILogger.i(TAG, "NRF OTA Notification Disabled = " + disable);
        disableNotification = disable;
    }

    public void setForeground(boolean foreground) {
        ILogger.i(TAG, "NRF OTA Foreground Service Set = " + foreground);
        startAsForegroundService = foreground;
    }

    /**
     * Sets mIsRunning before registering. An IllegalArgumentException from either registration is
     * only logged and does not stop the start call.
     */
    private void registerListeners() {
        mIsRunning = true;
        try {
            DfuServiceListenerHelper.registerProgressListener(mContext, mDfuProgressListener);

            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Apps that target Android 14 or later must pass an export flag when they register a
            // receiver from code on those releases; older cases use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    && mContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                mContext.registerReceiver(bleBroadcastReceiver, filter,
                        Context.RECEIVER_EXPORTED);
            } else {
                mContext.registerReceiver(bleBroadcastReceiver, filter);
            }
        } catch (IllegalArgumentException e) {
            ILogger.d(TAG, "registerListeners: " + e.getMessage());
        }
    }

    /**
     * The no-argument form treats the shutdown as a failure and reports FAILED_OTA to the
     * callback.
     */
    private void shutDownListeners() {
        shutDownListeners(true);
    }

    /**
     * When hasError is false, no callback is made. Cancel, completion and library errors use that
     * form, and the library errors report their own codes.
     */
    private void shutDownListeners(boolean hasError) {
        mIsRunning = false;
        try {
            DfuServiceListenerHelper.unregisterProgressListener(mContext, mDfuProgressListener);
            mContext.unregisterReceiver(bleBroadcastReceiver);
            if (hasError && mNrfOtaManagerCallback != null) {
                mNrfOtaManagerCallback.onError(ERROR_TYPE_MCPP, McppError.FAILED_OTA.ordinal());
            }
        } catch (IllegalArgumentException e) {
            ILogger.d(TAG, "shutDownListeners: " + e.getMessage());
        }
    }

    @Override
    public void cancel() {
        ILogger.d(TAG, "Canceling ota");
        // Listeners are removed before the abort, so the library's abort event never reaches
        // onDfuAborted and cancelling reports no FAILED_OTA. mController stays null until a start
        // call reaches the service launch.
        shutDownListeners(false);
        if (mController == null) {
            return;
        }
        mController.abort();
    }

    @Override
    public boolean isRunning() {
        return mIsRunning;
    }

    /**
     * Registered for adapter state changes while an update runs, so that turning Bluetooth off
     * ends the update.
     */
    private BroadcastReceiver bleBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // An intent without the state extra yields MIN_VALUE and falls through to the default
            // branch.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
            switch (state) {
                case BluetoothAdapter.STATE_TURNING_OFF:
                    // The transfer is aborted while the adapter is still switching off.
                    mController.abort();
                    break;
                case BluetoothAdapter.STATE_OFF:
                    // Once the adapter is off, FAILED_OTA is reported, the listeners are removed
                    // and DfuService is stopped explicitly.
                    shutDownListeners();
                    Intent stopIntent = new Intent(context, DfuService.class);
                    context.stopService(stopIntent);
                    break;
                default:
                    // do nothing
                    break;
            }
        }
    };

    /**
     * Most events are only logged. Progress is passed on, and completion, abort and error each end
     * the run through shutDownListeners.
     */
    private DfuProgressListener mDfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            ILogger.d(TAG, "onDeviceConnecting: " + deviceAddress);

        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            ILogger.d(TAG, "onDeviceConnected: " + deviceAddress);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            ILogger.d(TAG, "onDfuProcessStarting: " + deviceAddress);
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            ILogger.d(TAG, "onDfuProcessStarted: " + deviceAddress);
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            ILogger.d(TAG, "onEnablingDfuMode: " + deviceAddress);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            ILogger.d(TAG, "onProgressChanged: " + deviceAddress + " - " + percent);

            if (mNrfOtaManagerCallback != null) {
                // Only the percentage reaches the callback; speed and part counts are dropped.
                mNrfOtaManagerCallback.onProgress(percent);
            }
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            ILogger.d(TAG, "onFirmwareValidating: " + deviceAddress);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            ILogger.d(TAG, "onDeviceDisconnecting: " + deviceAddress);
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            ILogger.d(TAG, "onDeviceDisconnected: " + deviceAddress);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            ILogger.d(TAG, "onDfuCompleted: " + deviceAddress);
            // Listeners are removed without reporting an error before onSuccess is called.
            shutDownListeners(false);
            if (mNrfOtaManagerCallback != null) {
                mNrfOtaManagerCallback.onSuccess();
            }
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            ILogger.d(TAG, "onDfuAborted: " + deviceAddress);
            // An abort that arrives while the listener is still registered is reported as
            // FAILED_OTA.
            shutDownListeners();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            ILogger.e(TAG, "onError: " + deviceAddress + " - type: " + errorType + ", code: " + error + ", message: " + message);
            // The library's own errorType and error code are passed on, so here the callback does
            // not receive ERROR_TYPE_MCPP.
            shutDownListeners(false);
            if (mNrfOtaManagerCallback != null) {
                mNrfOtaManagerCallback.onError(errorType, error);
            }
        }
    };
}
