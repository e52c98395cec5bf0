/*
 * Nrf overrides setOtaManager so that an NrfOtaManager gets this peripheral's callback, while any
 * other manager is only stored by the superclass. The callback turns progress, error and success
 * reports into Notifier posts for mDevice, which NotificationReceiver then decodes for
 * subscribers.
 */
package com.zalmefen.mattel.blekit.peripheral.nrf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zalmefen.mattel.blekit.error.McppError;
import com.zalmefen.mattel.blekit.ota.OtaManager;
import com.zalmefen.mattel.blekit.ota.nrf.NrfOtaManager;
import com.zalmefen.mattel.blekit.ota.nrf.NrfOtaManagerCallback;
import com.zalmefen.mattel.blekit.peripheral.MpidConfig;
import com.zalmefen.mattel.blekit.peripheral.MpidPeripheral;

/**
 * A Nordic device. Its firmware updates run through NrfOtaManager, whose reports go to the
 * Notifier.
 */
public class Nrf extends MpidPeripheral {
    public Nrf(Context context, BluetoothDevice device, MpidConfig config) {
        super(context, device, config);
    }

    @Override
    public void setOtaManager(OtaManager otaManager) {
        super.setOtaManager(otaManager);
        if (otaManager instanceof NrfOtaManager) {
            ((NrfOtaManager) otaManager).setCallback(mNrfOtaManagerCallback);
        }
    }

    private final NrfOtaManagerCallback mNrfOtaManagerCallback = new NrfOtaManagerCallback() {
        @Override
        public void onProgress(float progress) {
            mNotifier.postOtaProgress(mDevice, progress);
        }

        @Override
        public void onError(int type, int code) {
            // The error type and code are dropped, so every nRF OTA error reaches subscribers as
            // FAILED_OTA.
            mNotifier.postError(mDevice, McppError.FAILED_OTA);
        }

        @Override
        public void onSuccess() {
            mNotifier.postOtaCompleted(mDevice);
        }
    };
}
