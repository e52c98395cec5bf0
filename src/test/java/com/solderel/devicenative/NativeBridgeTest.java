/*
 * Robolectric tests of NativeBridge's permission and settings calls, and of the result handlers
 * that MainActivity keeps per request code. setUp builds the activity and installs a bridge
 * callback that records each answer as "callId:result". Tests act as the system by granting
 * permissions on the shadow application and by feeding permission and activity results back in.
 * The expected results are 1 for granted, 0 for denied or cancelled, and 2 when a rationale should
 * be shown.
 */
package com.solderel.devicenative;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest
{
    private static final String CAMERA = Manifest.permission.CAMERA;
    private MainActivity activity;
    /**
     * JUnit creates a new test instance for each method, so each test starts with an empty list of
     * answers in arrival order.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NativeBridge.SetBridgeCallback((callId, result) -> answers.add(callId + ":" + result));
    }

    private void grant()
    {
        // Once the grant is made on the shadow application, CheckPermission reports it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
    }

    // Answers the last permission dialog as the system would.
    private void answer(int... grantResults)
    {
        // Reuses the request code and permissions of the last dialog, so the activity passes the
        // result to the handler registered for that code.
        ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, grantResults);
    }

    @Test
    public void checkPermissionTellsWhetherGranted()
    {
        assertFalse(NativeBridge.CheckPermission(CAMERA));
        grant();
        assertTrue(NativeBridge.CheckPermission(CAMERA));
    }

    @Test
    public void requestPermissionPromptsAndAnswersGranted()
    {
        // Call id 7 and request code 42; false means the request skips the rationale check.
        NativeBridge.RequestPermission(7, CAMERA, 42, false);
        assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The permission is granted before the dialog is answered, as the system does, so the
        // answer reads 1.
        grant();
        answer(PERMISSION_GRANTED);
        assertEquals(List.of("7:1"), answers);
    }

    @Test
    public void rationaleRequestOfGrantedPermissionAnswersGrantedAtOnce()
    {
        grant();
        NativeBridge.RequestPermission(1, CAMERA, 5, true);
        // When the permission is already held, no dialog is shown.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(List.of("1:1"), answers);
    }

    @Test
    public void rationaleWantedAnswersShowUiWithoutPrompt()
    {
        // When the system says a rationale should be shown, the bridge answers 2 without
        // prompting, so the game can explain the request first.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        NativeBridge.RequestPermission(2, CAMERA, 5, true);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(List.of("2:2"), answers);
    }

    @Test
    public void rationaleNotWantedPromptsAndAnswersDenied()
    {
        NativeBridge.RequestPermission(3, CAMERA, 5, true);
        answer(PERMISSION_DENIED);
        assertEquals(List.of("3:0"), answers);
    }

    @Test
    public void cancelledDialogAnswersDenied()
    {
        NativeBridge.RequestPermission(4, CAMERA, 5, false);
        // An empty grantResults array is how a cancelled dialog arrives, and it counts as denied.
        answer();
        assertEquals(List.of("4:0"), answers);
    }

    @Test
    public void permissionHandlerIsReplacedAndOneShot()
    {
        int[] calls = new int[2];
        // The second registration under code 9 replaces the first. The handler is removed after it
        // runs, so the second result with the same code reaches no handler, which gives calls {0,
        // 1}.
        activity.RegisterPermissionsResultHandler(9, (p, g) -> calls[0]++);
        activity.RegisterPermissionsResultHandler(9, (p, g) -> calls[1]++);
        activity.onRequestPermissionsResult(9, new String[] {CAMERA}, new int[] {PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(9, new String[] {CAMERA}, new int[] {PERMISSION_GRANTED});
        assertArrayEquals(new int[] {0, 1}, calls);
    }

    @Test
    public void openAppSettingsShowsThisPackageInNewTask()
    {
        NativeBridge.OpenAppSettings();
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals(Uri.parse("package:com.solderel.devicenative"), i.getData());
        // FLAG_ACTIVITY_NEW_TASK must be among the intent's flags.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void systemSettingsResultReachesOnlyHandlerForCodeZeroOnce()
    {
        List<String> got = new ArrayList<>();
        // OpenSystemSettings uses request code 0, so only the code-0 handler hears the result, and
        // only once. RESULT_OK is -1, which gives "0:-1:done". The second receiveResult adds
        // nothing.
        activity.RegisterActivityResultHandler(0, (code, result, data) -> got.add(code + ":" + result + ":" + data.getAction()));
        activity.RegisterActivityResultHandler(1, (code, result, data) -> got.add("other"));
        NativeBridge.OpenSystemSettings(Settings.ACTION_WIFI_SETTINGS);
        ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, r.requestCode);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, r.intent.getAction());
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent("done"));
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent("done"));
        assertEquals(List.of("0:-1:done"), got);
    }
}
