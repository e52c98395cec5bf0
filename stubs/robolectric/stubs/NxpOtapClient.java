// Stand-in for the OTAP client of an NXP toy (a device), on the toy's OTA_CMD and OTA_DATA
// characteristics. It takes the start command (0x03: image id, version, image size), asks for the
// image block by block (ImageBlockRequest 0x04), collects the chunks (0x05, sequence number, data),
// refusing one that runs past the block it asked for, checks the image it collected (size and the
// CRC-16 that ends it) and answers ImageTransferComplete (0x06, image id, status): status 0, or the
// failure status it was told to give.
package stubs;

import android.os.Handler;
import android.os.Looper;

import com.zalmefen.mattel.blekit.peripheral.MpidConfig;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public class NxpOtapClient {
    private static final int CRC_ELEMENT_SIZE = 8;

    private final ToyDevice mToy;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UUID mCommand;
    private final UUID mData;
    private final int mBlockSize;
    private final int mChunkSize;
    private final ByteArrayOutputStream mImage = new ByteArrayOutputStream();
    private byte[] mImageId;
    private int mImageSize;
    private int mBlockStart;
    private int mBlockLength;
    private int mSequence;
    /** The status the transfer ends with when the image checks out; 0 is success. */
    public byte finalStatus = 0;

    public NxpOtapClient(ToyDevice toy, MpidConfig config, int blockSize, int chunkSize) {
        mToy = toy;
        mCommand = config.getUUID(MpidConfig.UUIDKey.OTA_CMD);
        mData = config.getUUID(MpidConfig.UUIDKey.OTA_DATA);
        mBlockSize = blockSize;
        mChunkSize = chunkSize;
        toy.setWriteListener(this::onWrite);
    }

    /** The image collected so far. */
    public byte[] image() {
        return mImage.toByteArray();
    }

    private void onWrite(UUID uuid, byte[] value) {
        if (uuid.equals(mCommand) && value[0] == 0x03) {
            mImageId = Arrays.copyOfRange(value, 1, 3);
            mImageSize = ByteBuffer.wrap(value, 11, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            mImage.reset();
            requestBlock();
        } else if (uuid.equals(mData) && value[0] == 0x05) {
            if ((value[1] & 0xFF) != mSequence++) {
                throw new IllegalStateException("chunk out of order: " + value[1]);
            }
            mImage.write(value, 2, value.length - 2);
            if (mImage.size() - mBlockStart > mBlockLength) {
                throw new IllegalStateException("chunk past the requested block: " + value[1]);
            }
            if (mImage.size() >= mImageSize) {
                complete();
            } else if (mImage.size() - mBlockStart >= mBlockLength) {
                requestBlock();
            }
        }
    }

    private void requestBlock() {
        mBlockStart = mImage.size();
        mSequence = 0;
        mBlockLength = Math.min(mBlockSize, mImageSize - mBlockStart);
        ByteBuffer request = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        request.put((byte) 0x04).put(mImageId).putInt(mBlockStart);
        // The phone reads the block size big-endian and the other fields little-endian.
        request.order(ByteOrder.BIG_ENDIAN).putInt(mBlockLength);
        request.order(ByteOrder.LITTLE_ENDIAN).putShort((short) mChunkSize).put((byte) 0).putShort((short) 0);
        answer(request.array());
    }

    private void complete() {
        byte[] image = image();
        boolean valid = image.length == mImageSize
                && crc(Arrays.copyOf(image, image.length - CRC_ELEMENT_SIZE)) == (ByteBuffer.wrap(image, image.length - 2, 2)
                .order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF);
        byte status = valid ? finalStatus : (byte) 0x01;
        answer(new byte[] {0x06, mImageId[0], mImageId[1], status});
    }

    /** Notifies OTA_CMD once the phone's write has completed, as a device answers. */
    private void answer(byte[] command) {
        mHandler.post(() -> mToy.notify(mCommand, command));
    }

    /** CRC-16 with polynomial 0x1021, most significant bit first, starting from 0. */
    private static int crc(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
