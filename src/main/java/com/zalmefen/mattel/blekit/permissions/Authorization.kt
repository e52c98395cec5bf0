/*
 * Lists the permission groups a caller can request, each with a string id and a request code, and
 * maps each group to the Android manifest permissions it covers.
 */
package com.zalmefen.mattel.blekit.permissions

import android.Manifest

enum class Authorization(val id: String, val code: Int) {
    BLUETOOTH_SCAN_CONNECT("bluetoothScanConnect", 1),
    LOCATION_FINE("locationFine", 3);

    fun toManifestPermissions(): Array<String> {
        return when (this) {
            BLUETOOTH_SCAN_CONNECT -> arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
                )
            LOCATION_FINE -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
}
