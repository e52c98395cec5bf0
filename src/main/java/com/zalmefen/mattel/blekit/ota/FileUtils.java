package com.zalmefen.mattel.blekit.ota;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Firmware files in the app's storage. The OTA folder is the one the manifest's FileProvider
 * paths cover.
 */
public class FileUtils {
    private static final String OTA_FOLDER = "ota";

    /**
     * Returns a file holding the asset's bytes, or a file that does not exist when there is no
     * such asset.
     */
    public static File copyFileAssetsToStorage(Context context, String assetName) {
        File file = new File(context.getFilesDir(), assetName);
        try (InputStream in = context.getAssets().open(assetName); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            file.delete();
        }
        return file;
    }

    public static File generateOtaBinFile(Context context, String name, byte[] bytes) {
        return write(context, name, bytes);
    }

    /**
     * The init packet of a signed image: the raw public key followed by the raw signature.
     */
    public static File generateInitFile(Context context, String name, byte[] publicKey, byte[] signature) {
        byte[] init = new byte[publicKey.length + signature.length];
        System.arraycopy(publicKey, 0, init, 0, publicKey.length);
        System.arraycopy(signature, 0, init, publicKey.length, signature.length);
        return write(context, name, init);
    }

    private static File write(Context context, String name, byte[] bytes) {
        File folder = new File(context.getFilesDir(), OTA_FOLDER);
        folder.mkdirs();
        File file = new File(folder, name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            file.delete();
        }
        return file;
    }
}
