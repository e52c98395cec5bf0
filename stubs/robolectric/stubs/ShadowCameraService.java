// Stand-in for the phone's camera service (with Robolectric's camera manager shadow): opening a
// camera without the CAMERA permission fails with a SecurityException, as it does on a phone.
package stubs;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

import java.util.concurrent.Executor;

@Implements(android.hardware.camera2.CameraManager.class)
public class ShadowCameraService extends ShadowCameraManager
{
    @Override
    @Implementation
    protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback, Executor executor, int uid, int oomScoreOffset, int rotationOverride)
    {
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            throw new SecurityException("Lacking privileges to access camera service");
        }
        return super.openCameraDeviceUserAsync(cameraId, callback, executor, uid, oomScoreOffset, rotationOverride);
    }
}
