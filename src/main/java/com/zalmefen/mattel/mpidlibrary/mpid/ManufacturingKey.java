package com.zalmefen.mattel.mpidlibrary.mpid;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manufacturing public keys (raw P-256 X||Y, 64 bytes) registered by key id (see {@link KID}).
 */
public final class ManufacturingKey {
    private static final Map<Integer, byte[]> sPublicKeys = new ConcurrentHashMap<>();

    private ManufacturingKey() {
    }

    /** Registers the key of a key id; a null key removes it. */
    public static void SetPublicKey(int index, byte[] key) {
        if (key == null) {
            sPublicKeys.remove(index);
        } else {
            sPublicKeys.put(index, key.clone());
        }
    }

    /** Returns the key registered under the key id, or null. */
    static byte[] getPublicKey(int index) {
        byte[] key = sPublicKeys.get(index);
        return key == null ? null : key.clone();
    }
}
