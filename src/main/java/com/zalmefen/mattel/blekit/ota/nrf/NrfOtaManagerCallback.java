/*
 * Reports from an NrfOtaManager update; Nrf turns them into Notifier posts.
 */
package com.zalmefen.mattel.blekit.ota.nrf;

public interface NrfOtaManagerCallback {
    void onProgress(float progress);

    void onError(int type, int code);

    void onSuccess();
}
