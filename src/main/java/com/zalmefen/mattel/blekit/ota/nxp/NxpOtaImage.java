/*
 * Wraps a firmware hex string in an NXP OTA image and then serves that image to the device in
 * chunks. The constructor joins a fixed image header with a size field, a sub-element header
 * holding the firmware size, the firmware itself, a fixed sector element and a CRC element, then
 * appends a CRC-16 of everything that comes before the CRC element. getStartCommand builds the
 * opening command from header bytes. After each block request is given to setBlock, getNextChunk
 * returns numbered chunks of that block until it is used up and updates the progress.
 */
package com.zalmefen.mattel.blekit.ota.nxp;

import com.zalmefen.mattel.utils.ILogger;
import com.zalmefen.mattel.utils.ParserUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NxpOtaImage {
    private static final String TAG = "NxpOtaImage";

    private float mProgress;
    private NxpOtaBlock mBlock;
    /**
     * Reset to 0 by setBlock and sent as a single byte, so chunk numbers above 255 keep only their
     * low 8 bits.
     */
    private int mChunkNumber;
    private byte[] mData = null;

    public NxpOtaImage(String firmwareHex) {
        // Each pair of hex characters is one byte. A 2000-character firmware string gives 1000
        // bytes, and the header records 1110 in little-endian order.
        String imageHeader = dataHeader(firmwareHex.length()/2 + 110);
        String firmwareHeader = subElementOfSREC(firmwareHex.length()/2);
        String sectorElement = headerSectorFake();
        String crcHeader = headerCrcFake();

        // The CRC covers everything before the CRC sub-element
        String subImageFile = imageHeader + firmwareHeader + firmwareHex + sectorElement;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(imageHeader);
        stringBuilder.append(firmwareHeader);
        stringBuilder.append(firmwareHex);
        stringBuilder.append(sectorElement);
        stringBuilder.append(crcHeader);
        byte[] subImageBytes = ParserUtils.hexStringToByteArray(subImageFile);
        if (subImageBytes != null) {
            // When subImageBytes is null, no CRC bytes are appended.
            stringBuilder.append(ParserUtils.parse(shortToByteArray(computeCRC(subImageBytes, (short) 0))));
        }
        mData = ParserUtils.hexStringToByteArray(stringBuilder.toString());
    }

    private String dataHeader(int imageSize) {
        return "1EF11E0B00013A000000FF010100050000411111110146534C20424C45204F5441502044656D6F20496D6167652046696C6500000000" +
                ParserUtils.parse(intToLittleEndianByteArray(imageSize));
    }

    private String subElementOfSREC(int firmwareSize) {
        return "0000" +
                ParserUtils.parse(intToLittleEndianByteArray(firmwareSize));
    }

    private String headerSectorFake() {
        return "00F020000000FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
    }

    private String headerCrcFake() {
        return "00F102000000";
    }

    public byte[] getData() {
        return mData;
    }

    /**
     * Builds a 15-byte command: opcode 0x03, then bytes 12 to 13, 14 to 21 and 54 to 57 of the
     * image (1 + 2 + 8 + 4). The image must be at least 58 bytes long.
     */
    public byte[] getStartCommand() {
        if (mData == null) {
            return null;
        }
        // Opcode followed by fields copied from the image header
        ByteBuffer buffer = ByteBuffer.allocate(15);
        buffer.put((byte) 0x03);
        buffer.put(mData, 12, 2);
        buffer.put(mData, 14, 8);
        buffer.put(mData, 54, 4);
        return buffer.array();
    }

    public NxpOtaBlock getBlock() {
        return mBlock;
    }

    /**
     * Restarting the chunk count here makes numbering begin at 0 for each requested block.
     */
    public void setBlock(NxpOtaBlock block) {
        ILogger.d(TAG, "New transfer index, start position: " + block.startPosition + ", chunk size: " + block.chunkSize);
        mBlock = block;
        mChunkNumber = 0;
    }

    public byte[] getNextChunk() {
        if (mData == null) {
            return null;
        }

        if (mBlock == null) {
            return null;
        }

        if (mBlock.startPosition < 0 || mBlock.chunkSize <= 0) {
            return null;
        }

        // Example: start 0, chunkSize 200, blockSize 1000, data length 1110. Chunk 4 covers 800 to
        // 1000; chunk 5 has offset 1000 equal to blockEnd, so its length is 0 and it returns null.
        // With data length 900, chunk 4 covers only 800 to 900.
        long offset = (long) mBlock.startPosition + (long) mChunkNumber * mBlock.chunkSize;
        // Chunks stay inside the requested block and the data.
        long blockEnd = Math.min((long) mBlock.startPosition + mBlock.blockSize, (long) mData.length);
        int startPosition = (int) Math.min(offset, blockEnd);
        int endPosition = (int) Math.min((long) startPosition + mBlock.chunkSize, blockEnd);
        int length = endPosition - startPosition;
        // Returns null once the chunks run past the block or the data. The last chunk may be
        // shorter than chunkSize.
        if (length <= 0) {
            return null;
        }
        // Chunk layout is opcode 0x05, the chunk number byte, then the data slice.
        ByteBuffer buffer = ByteBuffer.allocate(2 + length);
        buffer.put((byte)0x5);
        buffer.put((byte)mChunkNumber);
        buffer.put(mData, startPosition, length);

        byte[] chunk = buffer.array();

        // Progress measures the bytes covered so far against the whole image, so 1000 of 1110
        // gives about 90.1.
        mProgress = 100.0f * endPosition / mData.length;

        mChunkNumber++;

        return chunk;
    }

    public float getProgress() {
        return mProgress;
    }

    /**
     * For example, 1110 (0x456) becomes 56 04 00 00.
     */
    private byte[] intToLittleEndianByteArray(int val) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(val);
        return bb.array();
    }

    /**
     * Low byte first, the same order used for the other size fields.
     */
    private byte[] shortToByteArray(short val) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) (val & 0xFF);
        bytes[1] = (byte) ((val >> 8) & 0xFF);
        return bytes;
    }

    /**
     * Bitwise CRC-16 with polynomial 0x1021, processing each byte most significant bit first, with
     * no reflection and no final XOR. At each bit, the polynomial is XORed in after the shift when
     * the register's top bit differs from the data bit.
     */
    private short computeCRC(final byte[] bytes, short initialValue) {
        short crc = initialValue;
        short polynomial = 0x1021;

        for (byte b : bytes) {
            for (byte i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) {
                    crc ^= polynomial;
                }
            }
            crc &= 0xffff;
        }
        return crc;
    }
}
