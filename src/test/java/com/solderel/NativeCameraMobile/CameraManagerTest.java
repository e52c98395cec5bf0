/*
 * Robolectric tests of CameraManager's camera choice, rotation angle, preview request, frame
 * reports and closing. They use stub cameras registered through stubs.Camera and the state that
 * the stub shadows record. Each test starts with a set-up MainActivity, the CAMERA permission
 * granted and the stub cameras cleared. open() follows the order the manager needs: add a back
 * camera, find its id, set the texture and exposure, open, then let the stub callbacks run.
 */
package com.solderel.NativeCameraMobile;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_EXTERNAL;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.camera2.CaptureRequest;
import android.util.Rational;
import android.view.Surface;

import com.solderel.devicenative.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import stubs.Camera;
import stubs.ShadowCameraDevice;
import stubs.ShadowCaptureSession;
import stubs.ShadowNativeCameraMobile;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest
{
    /**
     * Created inside each test, after setUp has built the activity that supplies
     * UnityPlayer.currentActivity.
     */
    private CameraManager cm;

    @Before
    public void setUp()
    {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The stub camera list is held in static state, so it is cleared before every test.
        Camera.reset();
    }

    private void add(String id, int facing, int orientation)
    {
        // Every stub camera gets the same compensation range, -6 to 6 in steps of 1/3, which the
        // exposure tests below depend on.
        Camera.add(id, facing, orientation, -6, 6, new Rational(1, 3));
    }

    private void open(float ev)
    {
        add("0", LENS_FACING_BACK, 90);
        cm = new CameraManager(UnityPlayer.currentActivity);
        cm.FindCameraID(false);
        cm.SetTexture(7);
        cm.SetExposure(ev);
        assertTrue(cm.OpenCamera());
        // Runs the stub device's pending callbacks so that the capture session and its request
        // exist before the test asserts on them.
        Camera.idle(cm);
    }

    @Test
    public void findCameraIdPicksFrontOrBackAndItsAngle()
    {
        add("0", LENS_FACING_BACK, 90);
        add("1", LENS_FACING_FRONT, 270);
        cm = new CameraManager(UnityPlayer.currentActivity);
        // Asking for the front camera picks camera 1 with its 270 degrees. The same manager can
        // then switch to the back camera at 90.
        assertTrue(cm.FindCameraID(true));
        assertEquals(270, cm.GetCameraAngle());
        cm.FindCameraID(false);
        assertEquals(90, cm.GetCameraAngle());
    }

    @Test
    public void externalCameraServesFrontAndBack()
    {
        // An external camera is chosen for both directions ahead of the dedicated cameras, so both
        // lookups give its 180 degrees.
        add("0", LENS_FACING_EXTERNAL, 180);
        add("1", LENS_FACING_FRONT, 270);
        add("2", LENS_FACING_BACK, 90);
        cm = new CameraManager(UnityPlayer.currentActivity);
        cm.FindCameraID(true);
        assertEquals(180, cm.GetCameraAngle());
        cm.FindCameraID(false);
        assertEquals(180, cm.GetCameraAngle());
    }

    @Test
    public void angleRoundsDeviceOrientationAndMirrorsFront()
    {
        add("0", LENS_FACING_FRONT, 270);
        cm = new CameraManager(UnityPlayer.currentActivity);
        // A device orientation of 100 degrees with the front sensor at 270 is expected to give an
        // angle of 180.
        ReflectionHelpers.setField(cm, "mDeviceOrientation", 100);
        cm.FindCameraID(true);
        assertEquals(180, cm.GetCameraAngle());
    }

    @Test
    public void angleFollowsTheDisplayRotation()
    {
        add("0", LENS_FACING_BACK, 90);
        // Rotating the display by 90 degrees turns the back camera's 90 into 180.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        cm = new CameraManager(UnityPlayer.currentActivity);
        cm.FindCameraID(false);
        assertEquals(180, cm.GetCameraAngle());
    }

    @Test
    public void openCameraStreamsPreviewWithCompensationAndReportsFrames()
    {
        open(-1f);
        assertNotNull(ShadowNativeCameraMobile.texture);
        CaptureRequest r = ShadowCaptureSession.request;
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) r.get(CaptureRequest.CONTROL_AE_MODE));
        // With steps of 1/3 EV, a compensation of -1 EV becomes -1 / (1/3) = -3 steps.
        assertEquals(-3, (int) r.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        // A frame with ISO 400 and a 10,000,000 ns exposure must be reported as the pair {100,
        // 400}.
        Camera.frame(400, 10_000_000L);
        assertArrayEquals(new long[] {100, 400}, ShadowNativeCameraMobile.frames.get(0));
    }

    @Test
    public void compensationIsClampedAtMinimum()
    {
        open(-5f);
        // -5 EV would be -15 steps, which is below the range, so the value is clamped to the
        // minimum of -6.
        assertEquals(-6, (int) ShadowCaptureSession.request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
    }

    @Test
    public void frameWithoutIsoReports300()
    {
        open(0f);
        Camera.frame(null, 10_000_000L);
        // When the frame has no ISO, both reported values are 300, whatever the exposure time.
        assertArrayEquals(new long[] {300, 300}, ShadowNativeCameraMobile.frames.get(0));
    }

    @Test
    public void closeCameraClosesDevice()
    {
        open(0f);
        assertFalse(ShadowCameraDevice.closed);
        cm.CloseCamera();
        assertTrue(ShadowCameraDevice.closed);
    }

    @Test
    public void openFailsWithoutACameraOrPermissionAndLeavesTheCameraFree() throws Exception
    {
        cm = new CameraManager(UnityPlayer.currentActivity);
        // With no camera at all, FindCameraID still returns true, but OpenCamera fails.
        assertTrue(cm.FindCameraID(false));
        assertFalse(cm.OpenCamera());
        add("0", LENS_FACING_BACK, 90);
        cm.FindCameraID(false);
        // The second failure case has a camera present but the permission revoked.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertFalse(cm.OpenCamera());
        // Runs CloseCamera on another thread and gives it two seconds. If the thread is still
        // alive, a failed open left CloseCamera waiting. It is a daemon thread so that a hang
        // cannot keep the test JVM running.
        Thread close = new Thread(cm::CloseCamera);
        close.setDaemon(true);
        close.start();
        close.join(2000);
        assertFalse(close.isAlive());
    }

    @Test
    public void closeFromAnotherThreadWhileOpeningClosesTheDevice() throws Exception
    {
        Thread[] close = new Thread[1];
        // The game closes the camera from its own thread while the device is being set up.
        ShadowNativeCameraMobile.onRegister = () ->
        {
            close[0] = new Thread(cm::CloseCamera);
            close[0].start();
            while (close[0].isAlive() && close[0].getState() != Thread.State.WAITING)
            {
                Thread.yield();
            }
        };
        open(0f);
        close[0].join(2000);
        // Once the open has finished, the pending close must have closed the device.
        assertTrue(ShadowCameraDevice.closed);
    }
}
