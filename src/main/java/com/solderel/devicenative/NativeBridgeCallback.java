/*
 * Receives a permission request's outcome as a PermissionRequestResult ordinal, tagged with the
 * caller's call id.
 */
package com.solderel.devicenative;

@SuppressWarnings("unused")
public interface NativeBridgeCallback
{
    void OnRequestPermissionResponse(int callId, int result);
}
