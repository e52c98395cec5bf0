package com.zalmefen.mattel.mpidlibrary.mpid;

/**
 * Receives the output of an {@link MpidSession}.
 */
public interface MpidSessionCallback {
    void sessionError(MpidStatus status);

    void sendPublicKey(byte[] publicKey);

    void processDecryptedPacket(byte[] decryptedPacket);

    void sendEncryptedPacket(byte[] encryptedPacket);
}
