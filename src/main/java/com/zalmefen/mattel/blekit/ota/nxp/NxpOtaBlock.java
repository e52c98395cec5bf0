/*
 * Parses a 16-byte block request into fields: a two-byte image id at offsets 1 to 2, then the
 * start position, block size, chunk size, transfer method and an L2CAP channel or PSM. Byte 0 and
 * any bytes past offset 15 are ignored.
 */
package com.zalmefen.mattel.blekit.ota.nxp;

import com.zalmefen.mattel.utils.ParserUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class NxpOtaBlock {
    private static final String TAG = "NxpOtaBlock";

    byte[] imageId;
    int startPosition;
    int blockSize;
    int chunkSize;
    byte transferMethod;
    short l2capChannelOrPsm;

    private static final int MESSAGE_LENGTH = 16;

    public NxpOtaBlock(byte[] bytes) {
        if (bytes.length < MESSAGE_LENGTH) {
            // Shorter input is padded with zeros, so any missing trailing field reads as 0 and no
            // index goes out of bounds.
            bytes = Arrays.copyOf(bytes, MESSAGE_LENGTH);
        }
        imageId = Arrays.copyOfRange(bytes, 1, 3);

        // startPosition and chunkSize are little-endian, while blockSize and l2capChannelOrPsm use
        // ByteBuffer's big-endian default. For example, bytes 3..6 = 10 00 00 00 give 16.
        startPosition = bytes[3] & 0xFF |
                (bytes[4] & 0xFF) << 8 |
                (bytes[5] & 0xFF) << 16 |
                (bytes[6] & 0xFF) << 24;

        // Big-endian, so bytes 7 to 10 = 00 00 10 00 give 4096.
        blockSize = ByteBuffer.wrap(Arrays.copyOfRange(bytes, 7, 11)).getInt();

        // Two little-endian bytes, so bytes 11 to 12 = 00 01 give 256.
        chunkSize = bytes[11] & 0xFF |
                (bytes[12] & 0xFF) << 8;

        transferMethod = bytes[13];

        l2capChannelOrPsm = ByteBuffer.wrap(Arrays.copyOfRange(bytes, 14, 16)).getShort();
    }

    @Override
    public String toString() {
        return  "imageId: " + ParserUtils.parse(imageId) +
                "\nstartPosition: " + startPosition +
                "\nblockSize: " + blockSize +
                "\nchunkSize: " + chunkSize +
                "\ntransferMethod: " + transferMethod +
                "\nl2capChannelOrPsm: " + l2capChannelOrPsm;
    }
}
