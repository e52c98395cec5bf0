/*
 * Holds one process-wide Activity and Context so that permission checks and runtime requests can
 * be made from anywhere. attachActivity must run before requests or rationale queries, because
 * those throw when no activity is held; detachActivity clears both references again. Grant checks
 * do not throw: they return false when no context is attached. Each request passes the
 * Authorization's code as the request code, so the result delivered to the activity can be matched
 * back to that group.
 */
package com.zalmefen.mattel.blekit.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionsManager {

    var context: Context? = null
    var activity: Activity? = null

    fun attachActivity(activity: Activity) {
        PermissionsManager.activity = activity
        context = activity
    }

    fun detachActivity() {
        context = null
        activity = null
    }

    @Throws(Exception::class)
    private fun requestPermissions(requestCode: Int, permissions: Array<String>) {
        activity?.let {
            ActivityCompat.requestPermissions(
                it,
                permissions,
                requestCode
            )
        } ?: throw Exception("No activity to request permissions")
    }

    private fun isPermissionEnabled(permission: String): Boolean {
        // Asks PackageManager.checkPermission about this app's own package name; with no context
        // the answer is false.
        return context?.checkPermissionFromManifest(permission) ?: false
    }

    fun isBluetoothPermissionGranted(): Boolean {
        return isPermissionEnabled(Manifest.permission.BLUETOOTH)
    }

    fun isBluetoothAdminPermissionGranted(): Boolean {
        return isPermissionEnabled(Manifest.permission.BLUETOOTH_ADMIN)
    }

    fun isAccessFineLocationPermissionGranted(): Boolean {
        // Uses ContextCompat.checkSelfPermission for the runtime grant state, and the == true
        // comparison turns a missing context into false.
        return context?.checkIfSelfPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION) == true
    }

    @Throws(Exception::class)
    fun requestPermission(authorization: Authorization){
        // For BLUETOOTH_SCAN_CONNECT this requests BLUETOOTH_SCAN and BLUETOOTH_CONNECT together
        // under request code 1.
        requestPermissions(authorization.code, authorization.toManifestPermissions())
    }

    @Throws(Exception::class)
    fun shouldShowRequestPermissionRationale(permission: String): Boolean {
        return activity?.let {
            ActivityCompat.shouldShowRequestPermissionRationale(
                it,
                permission
            )
        } ?: throw Exception("No activity to request permissions")
    }

        private fun Context.checkPermissionFromManifest(permission: String): Boolean {
        return packageManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED
    }

    private fun Context.checkIfSelfPermissionGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }
}
