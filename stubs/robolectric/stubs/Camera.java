// Stand-in for the phone's camera hardware: sets up cameras in Robolectric's ShadowCameraManager,
// runs the camera thread and the main looper, and delivers a frame to the repeating request.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

public class Camera
{
    /** Forgets what the stand-ins kept (Robolectric runs no resetter of a shadow named in robolectric.properties). */
    public static void reset()
    {
        ShadowNativeCameraMobile.reset();
        ShadowCameraDevice.reset();
        ShadowCaptureSession.reset();
    }

    /** Adds camera id with a 1280x720 preview, the given facing and sensor orientation, AE range and step. */
    public static void add(String id, int facing, int orientation, int aeMin, int aeMax, Rational aeStep)
    {
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(ch);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1280, 720)).build());
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(aeMin, aeMax));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, aeStep);
        android.hardware.camera2.CameraManager cm = (android.hardware.camera2.CameraManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CAMERA_SERVICE);
        shadowOf(cm).addCamera(id, ch);
    }

    /** Runs what is pending on the plug-in CameraManager's camera thread and on the main looper. */
    public static void idle(com.solderel.NativeCameraMobile.CameraManager manager)
    {
        HandlerThread thread = ReflectionHelpers.getField(manager, "mThread");
        shadowOf(thread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(thread.getLooper()).idle();
    }

    /** Delivers one completed frame (iso may be null) to the repeating request's callback, on its handler. */
    public static void frame(Integer iso, long exposureNs)
    {
        TotalCaptureResultBuilder b = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.SENSOR_EXPOSURE_TIME, exposureNs);
        if (iso != null)
        {
            b.set(CaptureResult.SENSOR_SENSITIVITY, iso);
        }
        TotalCaptureResult result = b.build();
        ShadowCaptureSession.handler.post(() -> ShadowCaptureSession.callback.onCaptureCompleted(
                ShadowCaptureSession.session, ShadowCaptureSession.request, result));
        shadowOf(ShadowCaptureSession.handler.getLooper()).idle();
    }
}
