/*
 * setOtaManager links an NxpOtaManager back to this peripheral, so the manager's writes go through
 * it. onDataReceived always runs the base handling first, then forwards values that arrive on the
 * OTA_CMD characteristic to the manager.
 */
package com.zalmefen.mattel.blekit.peripheral.nxp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.zalmefen.mattel.blekit.ota.OtaManager;
import com.zalmefen.mattel.blekit.ota.nxp.NxpOtaManager;
import com.zalmefen.mattel.blekit.peripheral.MpidConfig;
import com.zalmefen.mattel.blekit.peripheral.MpidPeripheral;

/**
 * An NXP device. Its NxpOtaManager writes OTA_CMD and OTA_DATA through it, and gets the OTA_CMD
 * values the device sends.
 */
public class Nxp extends MpidPeripheral {
    public Nxp(Context context, BluetoothDevice device, MpidConfig config) {
        super(context, device, config);
    }

    @Override
    public void setOtaManager(OtaManager otaManager) {
        super.setOtaManager(otaManager);
        if (otaManager instanceof NxpOtaManager) {
            ((NxpOtaManager) otaManager).setPeripheral(this);
        }
    }

    @Override
    protected void onDataReceived(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        super.onDataReceived(characteristic, value);
        // Forwarding needs a non-null characteristic and value, an NxpOtaManager, and a UUID equal
        // to the configured OTA_CMD one. Every other value gets only the base handling.
        if (characteristic != null && value != null && mOtaManager instanceof NxpOtaManager
                && characteristic.getUuid().equals(mConfig.getUUID(MpidConfig.UUIDKey.OTA_CMD))) {
            ((NxpOtaManager) mOtaManager).onCommand(value);
        }
    }
}
