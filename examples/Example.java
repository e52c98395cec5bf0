// The start: Unity's part played under Robolectric (the Android host). Android starts MainActivity,
// then the game's scripts call the plug-in's bridges and drive the Bluetooth LE kit through
// UnityBridge, with a toy advertising nearby; what comes back is printed.
// Run with: mvn -q -B -Pstart test
package examples;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.util.Rational;

import com.solderel.NativeCameraMobile.CameraManager;
import com.solderel.devicenative.MainActivity;
import com.solderel.devicenative.NativeBridge;
import com.solderel.devicenative.PermissionHandler;
import com.solderel.screencasting.ScreenCastingBridge;
import com.unity3d.player.UnityPlayer;
import com.zalmefen.mattel.blekit.peripheral.MpidConfig;
import com.zalmefen.mattel.blekit.unity.ReadData;
import com.zalmefen.mattel.blekit.unity.UnityBridge;
import com.zalmefen.mattel.blekit.unity.UnityBridgeCallback;
import com.zalmefen.mattel.utils.ParserUtils;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.Camera;
import stubs.ShadowNativeCameraMobile;
import stubs.ToyDevice;

@RunWith(RobolectricTestRunner.class)
public class Example
{
    @Test
    public void start() throws Exception
    {
        // setup() takes the activity through create, start and resume, so the bridges below are
        // used with a running activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The printed name comes from indexing PermissionRequestResult.values() with result, so a
        // result outside the enum's range would throw there.
        NativeBridge.SetBridgeCallback((callId, result) ->
                System.out.println("OnRequestPermissionResponse: callId " + callId + ", result " + result
                        + " (" + PermissionHandler.PermissionRequestResult.values()[result] + ")"));
        // The CAMERA permission granted in nativeBridge is already held when camera() opens the
        // camera.
        nativeBridge(activity);
        screenCasting();
        camera();
        bluetooth(activity);
    }

    private static void nativeBridge(MainActivity activity)
    {
        String camera = Manifest.permission.CAMERA;
        System.out.println("CheckPermission(CAMERA): " + NativeBridge.CheckPermission(camera));
        // Under Robolectric no dialog is shown. The request is only recorded on the activity's
        // shadow and read back below.
        NativeBridge.RequestPermission(1, camera, 100, false);
        // The system's permission dialog: the user grants.
        ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
        // The permission is granted on the shadow application before the result is delivered, so
        // the second CheckPermission sees it as held.
        shadowOf(activity.getApplication()).grantPermissions(r.requestedPermissions);
        // Robolectric does not deliver the result itself, so it is passed on by hand with one
        // grant result for the single requested permission.
        activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        System.out.println("CheckPermission(CAMERA): " + NativeBridge.CheckPermission(camera));
    }

    private static void screenCasting()
    {
        new ScreenCastingBridge(UnityPlayer.currentActivity).getDisplayList();
        // Each recorded message is read as three strings: target, method and message.
        for (String[] m : UnityPlayer.sentMessages)
        {
            System.out.println("UnitySendMessage(" + m[0] + ", " + m[1] + ", \"" + m[2] + "\")");
        }
    }

    /**
     * The compensation range is given in steps: −6 and 6 times the 1/3 EV step give −2 and 2 EV.
     */
    private static void camera()
    {
        // The phone's back camera: sensor at 90 degrees, AE compensation -2..2 EV in 1/3 EV steps.
        Camera.add("0", LENS_FACING_BACK, 90, -6, 6, new Rational(1, 3));
        CameraManager camera = new CameraManager(UnityPlayer.currentActivity);
        System.out.println("FindCameraID(front: false): " + camera.FindCameraID(false) + ", angle " + camera.GetCameraAngle());
        camera.SetTexture(1);
        System.out.println("OpenCamera: " + camera.OpenCamera());
        // The native registration is read only after Camera.idle returns.
        Camera.idle(camera);
        System.out.println("Native side registered: " + ShadowNativeCameraMobile.texture);
        // The camera delivers one frame: 1/60 s at ISO 400.
        Camera.frame(400, 16_666_666L);
        // The exposure given above is in nanoseconds: 16,666,666 ns is 1/60 s. The first recorded
        // frame is printed with element 0 as the shutter denominator and element 1 as the ISO.
        long[] frame = ShadowNativeCameraMobile.frames.get(0);
        System.out.println("FrameReady: shutter 1/" + frame[0] + " s, ISO " + frame[1]);
    }

    private static void bluetooth(MainActivity activity) throws Exception
    {
        // The phone: Bluetooth LE on, and the Bluetooth permissions granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Permissions, the LE feature and an enabled adapter are all set up before UnityBridge is
        // constructed.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // "Toy" is the same name that Scan receives below.
        ToyDevice toy = new ToyDevice(MpidConfig.GetNRFConfig(), "00:11:22:33:44:55", "Toy");

        // The game's UnityBridgeCallback: print each callback.
        UnityBridgeCallback callback = (UnityBridgeCallback) Proxy.newProxyInstance(Example.class.getClassLoader(),
                new Class<?>[] {UnityBridgeCallback.class}, (proxy, method, args) ->
                {
                    StringBuilder line = new StringBuilder("game <- " + method.getName());
                    // args is null for methods with no parameters, so an empty array stands in for
                    // it.
                    for (Object arg : args == null ? new Object[0] : args)
                    {
                        // ReadData arguments are printed through ParserUtils.parse of their bytes.
                        // Other arguments are printed as they are.
                        line.append(' ').append(arg instanceof ReadData ? ParserUtils.parse(((ReadData) arg).getData()) : arg);
                    }
                    System.out.println(line);
                    // Every UnityBridgeCallback method returns void, so returning null is
                    // acceptable for every call.
                    return null;
                });
        UnityBridge bridge = new UnityBridge(activity, callback, activity.getPackageName());
        bridge.SetDeviceType(0);
        // The toy's own key id and manufacturing public key are handed to the bridge before
        // scanning.
        bridge.SetManufacturingPublicKey(toy.kid, toy.manufacturingPublicKey);
        bridge.Scan(new String[] {"Toy"}, null, 10000);
        toy.advertise(new byte[] {0x4d, 0x00, 0x01, 0x02});
        bridge.ConnectTo(toy.device.getAddress());
        // idle is called after each step that starts work with the toy and before its results are
        // read.
        ToyDevice.idle();
        bridge.SendData("Hello, toy! Shall we play a game?".getBytes(), null);
        ToyDevice.idle();
        // toy.writes lists each write the toy received, so its size shows how many writes the
        // message was split into.
        System.out.println("toy received: \"" + new String(toy.received()) + "\" in " + toy.writes.size() + " writes:");
        for (ToyDevice.Write write : toy.writes)
        {
            System.out.println("  " + write.uuid + " " + ParserUtils.parse(write.value));
        }
        toy.send("Hello, game!".getBytes());
        bridge.Disconnect();
        ToyDevice.idle();
        // Dispose comes last, after the disconnect has been processed.
        bridge.Dispose();
    }
}
