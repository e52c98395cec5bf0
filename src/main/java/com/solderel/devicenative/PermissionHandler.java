/*
 * Checks and requests a single runtime permission against the current Unity activity and reports
 * the outcome through a callback as a PermissionRequestResult. A request either answers at once
 * with GRANTED or SHOW_UI, or prompts the user after registering a one-shot handler with
 * MainActivity under the request code, whose result is mapped from the platform grant code.
 */
package com.solderel.devicenative;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayer;

public class PermissionHandler
{
    private static final String TAG = "PermissionHandler";

    /**
     * Maps PackageManager grant codes (-1 denied, 0 granted) to results; filled on the first
     * request.
     */
    private static SparseArray<PermissionRequestResult> permissionRequestResultMap;

    public static boolean CheckPermission(String permission)
    {
        return ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public enum PermissionRequestResult
    {
        DENIED,
        GRANTED,
        SHOW_UI
    }

    interface PermissionRequestCallback
    {
        void onResult(PermissionRequestResult result);
    }

    public static void RequestPermission(final String permission, final int requestCode, final boolean showRationale, final PermissionRequestCallback callback)
    {
        if (permissionRequestResultMap == null)
        {
            permissionRequestResultMap = new SparseArray<>();
            permissionRequestResultMap.put(PackageManager.PERMISSION_DENIED, PermissionRequestResult.DENIED);
            permissionRequestResultMap.put(PackageManager.PERMISSION_GRANTED, PermissionRequestResult.GRANTED);
        }

        // With showRationale, an ungranted permission yields SHOW_UI if the platform advises
        // explaining it, or a prompt otherwise, and a granted one yields GRANTED at once. Without
        // showRationale the prompt is always shown, even when already granted.
        if (showRationale && !CheckPermission(permission))
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permission))
            {
                Log.i(TAG, String.format("Should show UI explaining why permission %s is needed...", permission));
                callback.onResult(PermissionRequestResult.SHOW_UI);
            }
            else
            {
                RequestPermissionInternal(permission, requestCode, callback);
            }
        }
        else if (!showRationale)
        {
            RequestPermissionInternal(permission, requestCode, callback);
        }
        else
        {
            Log.i(TAG, String.format("Permission %s is already granted!", permission));
            callback.onResult(PermissionRequestResult.GRANTED);
        }
    }

    private static void RequestPermissionInternal(final String permission, final int requestCode, final PermissionRequestCallback callback)
    {
        // The current activity must be MainActivity, or this cast throws.
        MainActivity mainActivity = (MainActivity) UnityPlayer.currentActivity;

        // Registered before the request is made so the result cannot arrive without a handler.
        mainActivity.RegisterPermissionsResultHandler(requestCode, new IPermissionsResultHandler()
        {
            @Override
            public void onRequestPermissionsResult(@NonNull String[] permissions, @NonNull int[] grantResults)
            {
                if (grantResults.length > 0)
                {
                    // One single permission should have been ever passed here
                    callback.onResult(permissionRequestResultMap.get(grantResults[0]));
                }
                else
                {
                    // Empty grantResults means the dialog was cancelled
                    callback.onResult(PermissionRequestResult.DENIED);
                }
            }
        });

        Log.i(TAG, String.format("Requesting permission %s...", permission));
        ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[] {permission}, requestCode);
    }
}
