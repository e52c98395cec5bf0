// Stand-in for a Nordic DFU target (a device). On a phone the DFU library's own DfuService does the
// transfer; here this class takes the service intent that DfuServiceInitiator started, reads the
// firmware and init packet it names, and reports what the service would through DfuBaseService's
// progress and error local broadcasts, which reach DfuServiceListenerHelper's listeners. An abort
// request from DfuServiceController is answered with PROGRESS_ABORTED, as the service does.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuTarget {
    private final Application mApplication;
    private final LocalBroadcastManager mBroadcastManager;
    private String mAddress;
    /** The firmware and init packet received with the last update, or null. */
    public byte[] firmware;
    public byte[] init;
    /** Whether DfuServiceController asked the service to abort. */
    public boolean abortRequested;

    public DfuTarget(Application application) throws ReflectiveOperationException {
        // Robolectric gives each test a new data folder, while FileProvider keeps the folders of the
        // first one it served in a static cache: forget them, as a new app process would.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        mApplication = application;
        mBroadcastManager = LocalBroadcastManager.getInstance(application);
        mBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra(DfuBaseService.EXTRA_ACTION, -1) == DfuBaseService.ACTION_ABORT) {
                    abortRequested = true;
                    abort();
                }
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ACTION));
    }

    /** Takes the next update the DFU service was started with; false when none was started. */
    public boolean receive() throws IOException {
        Intent service = shadowOf(mApplication).getNextStartedService();
        if (service == null) {
            return false;
        }
        mAddress = service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
        firmware = read(service, DfuBaseService.EXTRA_FILE_URI, DfuBaseService.EXTRA_FILE_PATH);
        init = read(service, DfuBaseService.EXTRA_INIT_FILE_URI, DfuBaseService.EXTRA_INIT_FILE_PATH);
        return true;
    }

    /** Writes the firmware in the given number of parts, reporting progress after each, then completes. */
    public void transfer(int parts) {
        for (int part = 1; part <= parts; part++) {
            progress(100 * part / parts);
        }
        progress(DfuBaseService.PROGRESS_COMPLETED);
    }

    /** Reports that the transfer was aborted. */
    public void abort() {
        progress(DfuBaseService.PROGRESS_ABORTED);
    }

    /** Reports a failure of the given type, as the service does when the device refuses the update. */
    public void fail(int error, int errorType) {
        broadcast(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DATA, error)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, errorType));
    }

    private void progress(int percent) {
        broadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, percent)
                .putExtra(DfuBaseService.EXTRA_SPEED_B_PER_MS, 1f)
                .putExtra(DfuBaseService.EXTRA_AVG_SPEED_B_PER_MS, 1f)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1)
                .putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1));
    }

    private void broadcast(Intent intent) {
        mBroadcastManager.sendBroadcast(intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, mAddress));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] read(Intent service, String uriExtra, String pathExtra) throws IOException {
        Uri uri = service.getParcelableExtra(uriExtra);
        String path = service.getStringExtra(pathExtra);
        if (uri == null && path == null) {
            return null;
        }
        try (InputStream in = uri != null ? mApplication.getContentResolver().openInputStream(uri) : new FileInputStream(path)) {
            return in.readAllBytes();
        }
    }
}
