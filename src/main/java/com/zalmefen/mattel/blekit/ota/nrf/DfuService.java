/*
 * Hooks the Nordic DFU base service into the app: its debug output follows ILogger.enabled, and it
 * names no activity for the DFU notification to open.
 */
package com.zalmefen.mattel.blekit.ota.nrf;

import android.app.Activity;

import com.zalmefen.mattel.utils.ILogger;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected boolean isDebug() {
        return ILogger.enabled;
    }

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return null;
    }
}
