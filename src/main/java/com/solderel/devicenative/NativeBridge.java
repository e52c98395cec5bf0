/*
 * Static entry points for the game side to check and request runtime permissions and to open
 * settings screens. A permission request goes through PermissionHandler, and its outcome is
 * returned asynchronously to the registered NativeBridgeCallback, tagged with the caller's call
 * id. The callback must be set before the result arrives or the result is logged and dropped.
 */
package com.solderel.devicenative;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NativeBridge
{
    public enum FeatureRequestResult
    {
        DONE,
        CANCELED,
    }

    private static final String TAG = "NativeBridge";

    private static NativeBridgeCallback mNativeBridgeCallback;

    public static void SetBridgeCallback(NativeBridgeCallback cb)
    {
        mNativeBridgeCallback = cb;
    }

    public static boolean CheckPermission(final String permission)
    {
        Log.i(TAG, String.format("CheckPermission: %s", permission));
        return PermissionHandler.CheckPermission(permission);
    }

    public static void RequestPermission(final int callId, final String permission, final int requestCode, final boolean showRationale)
    {
        Log.i(TAG, String.format("RequestPermission: %s, %s", permission, requestCode));

        PermissionHandler.RequestPermission(permission, requestCode, showRationale, new PermissionHandler.PermissionRequestCallback()
        {
            @Override
            public void onResult(PermissionHandler.PermissionRequestResult result)
            {
                if (mNativeBridgeCallback == null)
                {
                    Log.e(TAG, "RequestPermission.onResult: mNativeBridgeCallback is null");
                    return;
                }

                // The result is sent as its ordinal: 0 DENIED, 1 GRANTED, 2 SHOW_UI, so the
                // receiver must keep that order.
                mNativeBridgeCallback.OnRequestPermissionResponse(callId, result.ordinal());
            }
        });
    }

    public static void OpenAppSettings()
    {
        Log.i(TAG, "OpenAppSettings...");

        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null));
        // The settings screen opens as a new task, outside this app's back stack.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        UnityPlayer.currentActivity.startActivity(i);
    }

    public static void OpenSystemSettings(final String action)
    {
        Log.i(TAG, String.format("OpenSystemSettings: %s...", action));

        Intent i = new Intent(action);
        // Uses request code 0, so its result reaches a handler only if one is registered in
        // MainActivity for code 0.
        UnityPlayer.currentActivity.startActivityForResult(i, 0);
    }
}
