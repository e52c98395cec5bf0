/*
 * Checks the PermissionsManager singleton against a Robolectric activity. attachActivity routes
 * requests through that activity, and the grant checks read real grants only while it is attached.
 * After detachActivity, the checks report false and a request throws.
 */
package com.zalmefen.mattel.blekit.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsManagerTest {
    @Test
    public void requestsWithTheAuthorizationCodeThroughTheActivity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionsManager.INSTANCE.attachActivity(activity);
        PermissionsManager.INSTANCE.requestPermission(Authorization.BLUETOOTH_SCAN_CONNECT);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // BLUETOOTH_SCAN_CONNECT uses request code 1 and asks for SCAN then CONNECT, in that
        // order.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                request.requestedPermissions);
        // In this setup Bluetooth is expected to read as granted with no explicit grant, while
        // fine location reads false until it is granted.
        assertTrue(PermissionsManager.INSTANCE.isBluetoothPermissionGranted());
        assertFalse(PermissionsManager.INSTANCE.isAccessFineLocationPermissionGranted());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(PermissionsManager.INSTANCE.isAccessFineLocationPermissionGranted());
        PermissionsManager.INSTANCE.detachActivity();
        // After detaching, even the granted location permission reads false.
        assertFalse(PermissionsManager.INSTANCE.isAccessFineLocationPermissionGranted());
        // With no activity attached, a request throws.
        assertThrows(Exception.class, () -> PermissionsManager.INSTANCE.requestPermission(Authorization.LOCATION_FINE));
    }
}
