package com.zalmefen.mattel.blekit.ota;

/**
 * A firmware update of the connected device.
 */
public interface OtaManager {
    void start(String filePath);

    void start(byte[] firmware, String publicKeyHex, byte[] signature);

    void cancel();

    boolean isRunning();
}
