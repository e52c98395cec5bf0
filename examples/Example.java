// The start: Unity's part played under Robolectric (the Android host). Android starts MainActivity,
// then the game's scripts call the plug-in's bridges; what comes back is printed.
package examples;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Rational;

import com.solderel.NativeCameraMobile.CameraManager;
import com.solderel.devicenative.MainActivity;
import com.solderel.devicenative.NativeBridge;
import com.solderel.devicenative.PermissionHandler;
import com.solderel.screencasting.ScreenCastingBridge;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.Camera;
import stubs.ShadowNativeCameraMobile;

@RunWith(RobolectricTestRunner.class)
public class Example
{
    @Test
    public void start()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NativeBridge.SetBridgeCallback((callId, result) ->
                System.out.println("OnRequestPermissionResponse: callId " + callId + ", result " + result
                        + " (" + PermissionHandler.PermissionRequestResult.values()[result] + ")"));
        nativeBridge(activity);
        screenCasting();
        camera();
    }

    private static void nativeBridge(MainActivity activity)
    {
        String camera = Manifest.permission.CAMERA;
        System.out.println("CheckPermission(CAMERA): " + NativeBridge.CheckPermission(camera));
        NativeBridge.RequestPermission(1, camera, 100, false);
        // The system's permission dialog: the user grants.
        ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(r.requestedPermissions);
        activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        System.out.println("CheckPermission(CAMERA): " + NativeBridge.CheckPermission(camera));
    }

    private static void screenCasting()
    {
        new ScreenCastingBridge(UnityPlayer.currentActivity).getDisplayList();
        for (String[] m : UnityPlayer.sentMessages)
        {
            System.out.println("UnitySendMessage(" + m[0] + ", " + m[1] + ", \"" + m[2] + "\")");
        }
    }

    private static void camera()
    {
        // The phone's back camera: sensor at 90 degrees, AE compensation -2..2 EV in 1/3 EV steps.
        Camera.add("0", LENS_FACING_BACK, 90, -6, 6, new Rational(1, 3));
        CameraManager camera = new CameraManager(UnityPlayer.currentActivity);
        System.out.println("FindCameraID(front: false): " + camera.FindCameraID(false) + ", angle " + camera.GetCameraAngle());
        camera.SetTexture(1);
        System.out.println("OpenCamera: " + camera.OpenCamera());
        Camera.idle(camera);
        System.out.println("Native side registered: " + ShadowNativeCameraMobile.texture);
        // The camera delivers one frame: 1/60 s at ISO 400.
        Camera.frame(400, 16_666_666L);
        long[] frame = ShadowNativeCameraMobile.frames.get(0);
        System.out.println("FrameReady: shutter 1/" + frame[0] + " s, ISO " + frame[1]);
    }
}
