/*
 * Routes permission and activity results to handlers registered by request code, each used once
 * and removed after it runs. Registering a code that is still pending replaces the earlier handler
 * after a logged warning. Results with no registered handler are dropped and not passed on to the
 * base activity.
 */
package com.solderel.devicenative;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity
{
    private static final String TAG = "MainActivity";

    /**
     * Keyed by request code; an entry lives from registration until its result arrives.
     */
    private SparseArray<IPermissionsResultHandler> mPermissionsResultHandlers = new SparseArray<>();
    private SparseArray<IActivityResultHandler> mActivityResultHandlers = new SparseArray<>();

    public void RegisterPermissionsResultHandler(int requestCode, IPermissionsResultHandler handler)
    {
        if (mPermissionsResultHandlers.indexOfKey(requestCode) >= 0)
        {
            Log.w(TAG, "A handler for this permission request code already exists!");
        }

        mPermissionsResultHandlers.put(requestCode, handler);
    }

    public void RegisterActivityResultHandler(int requestCode, IActivityResultHandler handler)
    {
        if (mActivityResultHandlers.indexOfKey(requestCode) >= 0)
        {
            Log.w(TAG, "An activity handler for this request code already exists!");
        }

        mActivityResultHandlers.put(requestCode, handler);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        IPermissionsResultHandler handler = mPermissionsResultHandlers.get(requestCode);

        if (handler != null)
        {
            handler.onRequestPermissionsResult(permissions, grantResults);
            // Removed after the call so the same code can be registered again for a later request.
            mPermissionsResultHandlers.remove(requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        IActivityResultHandler handler = mActivityResultHandlers.get(requestCode);

        if (handler != null)
        {
            // The handler receives the request code as well as the result, unlike the permission
            // handlers.
            handler.onActivityResult(requestCode, resultCode, data);
            mActivityResultHandlers.remove(requestCode);
        }
    }
}
