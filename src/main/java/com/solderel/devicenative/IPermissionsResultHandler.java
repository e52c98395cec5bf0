package com.solderel.devicenative;

import android.support.annotation.NonNull;

/**
 * One-shot handler that MainActivity calls with the result of the permission request registered
 * under its request code.
 */
public interface IPermissionsResultHandler
{
    void onRequestPermissionsResult(@NonNull String[] permissions, @NonNull int[] grantResults);
}
