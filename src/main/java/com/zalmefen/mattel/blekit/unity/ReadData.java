package com.zalmefen.mattel.blekit.unity;

/**
 * Holds bytes handed to the game, which reads them through getData().
 */
public class ReadData {
    private final byte[] mData;

    public ReadData(byte[] data) {
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}
