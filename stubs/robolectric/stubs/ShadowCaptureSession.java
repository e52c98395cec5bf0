// Stand-in for the camera device's capture session (with Robolectric's): keeps the repeating
// request, its callback and handler so that Camera.frame can deliver a frame as the device would.
package stubs;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl
{
    public static volatile CameraCaptureSession session;
    public static volatile CaptureRequest request;
    public static volatile CameraCaptureSession.CaptureCallback callback;
    public static volatile Handler handler;

    @RealObject
    private CameraCaptureSession mReal;

    @Override
    @Implementation
    protected int setRepeatingRequest(CaptureRequest req, CameraCaptureSession.CaptureCallback cb, Handler h) throws CameraAccessException
    {
        session = mReal;
        request = req;
        callback = cb;
        handler = h;
        return super.setRepeatingRequest(req, cb, h);
    }

    public static void reset()
    {
        session = null;
        request = null;
        callback = null;
        handler = null;
    }
}
