/*
 * Wraps the Nordic compat scanner in a singleton that scans for BLE advertisements with one shared
 * filter list and a single callback. Filters are collected first and take effect on the next
 * startScanning call, which restarts an active scan rather than starting a second one. Results
 * flow from the callback into scanResultObservable and into scanResults, keyed by device address.
 * The start and stop methods push state changes to stateObservable.
 */
package com.zalmefen.mattel.blekit.ble

import android.os.ParcelUuid
import android.util.Log
import com.zalmefen.mattel.blekit.permissions.PermissionsManager
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings
import no.nordicsemi.android.support.v18.scanner.ScanSettings.CALLBACK_TYPE_ALL_MATCHES
import no.nordicsemi.android.support.v18.scanner.ScanSettings.MATCH_MODE_AGGRESSIVE
import no.nordicsemi.android.support.v18.scanner.ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT
import no.nordicsemi.android.support.v18.scanner.ScanSettings.SCAN_MODE_LOW_LATENCY

object BleScanner {
    const val TAG = "BleScanner"
    private val scanner = BluetoothLeScannerCompat.getScanner()
    /**
     * Each entry is matched on its own, so a device that matches any one filter is reported;
     * duplicates are kept.
     */
    private val scanFilterList = mutableListOf<ScanFilter>()

    private val scannerCallback: ScanCallback =
        ScanCallbackRx()

    enum class State { NOT_SCANNING, SCANNING }

    // state
    var state = State.NOT_SCANNING
    var stateObservable: BehaviorSubject<State> = BehaviorSubject.create()

    // scanning
    var scanResults: MutableMap<String, ScanResult> = mutableMapOf()
    /**
     * Every advertisement is emitted, including repeats from the same device, while scanResults
     * keeps only the latest one per address.
     */
    var scanResultObservable: BehaviorSubject<ScanResult> = BehaviorSubject.create()

    // Scan filter
    fun filterByUuid(uuids: List<UUID>) {
        for (uuid in uuids) {
            scanFilterList.add(ScanFilter.Builder().setServiceUuid(ParcelUuid(uuid)).build())
        }
    }

    fun filterByManufacturerId(manufacturerIds: List<Int>) {
        for (manufacturerId in manufacturerIds) {
            val data = byteArrayOf(0)
            scanFilterList.add(
                ScanFilter.Builder().setManufacturerData(
                    manufacturerId, data, data
                ).build()
            )
        }
    }

    fun filterByName(names: List<String>) {
        for (name in names) {
            scanFilterList.add(
                ScanFilter.Builder().setDeviceName(name).build()
            )
        }
    }

    fun addScanFilter(filters: List<ScanFilter>) {
        scanFilterList.addAll(filters)
    }

    fun clearScanFilters() {
        scanFilterList.clear()
    }

    // State management
    fun isScanning(): Boolean {
        return state == State.SCANNING
    }

    fun stopScanning() {
        Log.d(TAG, "Stop scanning")
        // State is set before the library call, and the timer is cancelled so that a pending
        // timeout task cannot restart the scan afterwards.
        state = State.NOT_SCANNING
        scanner.stopScan(scannerCallback)
        scanTimer?.cancel()
        scanTimer = null
        stateObservable.onNext(state)
    }

    fun resetScanning() {
        startScanning()
    }

    private var scanTimer: Timer? = null

    fun startScanning(timeout: Long) {
        // Cancelling first keeps at most one pending timeout task. A fresh Timer is needed because
        // a cancelled Timer cannot schedule again.
        scanTimer?.cancel()
        scanTimer = Timer()
        startScanning()
        // Task run once the timeout has elapsed
        scanTimer?.schedule(object : TimerTask() {
            override fun run() {
                // Runs on the Timer's background thread and calls startScanning(), which stops and
                // restarts the active scan with the current filters.
                startScanning()
            }
        }, timeout)
    }

    fun startScanning() {
        // The scanner rejects a start with a callback that is still registered, so an active scan
        // is stopped first.
        if (isScanning()) {
            // Ask for a scan restart
            scanner.stopScan(scannerCallback)
            Log.v(TAG, "Stop scanning before we start")
        }

        Log.d(TAG, "Start scanning")
        state = State.SCANNING

        scanner.startScan(scanFilterList, buildScanSettings(), scannerCallback)
        stateObservable.onNext(state)
    }

    /**
     * Low-latency mode with aggressive matching and all-matches callbacks reports every matching
     * advertisement as it arrives, at a higher power cost.
     */
    private fun buildScanSettings() =
        ScanSettings.Builder().setCallbackType(CALLBACK_TYPE_ALL_MATCHES)
            .setMatchMode(MATCH_MODE_AGGRESSIVE).setNumOfMatches(MATCH_NUM_MAX_ADVERTISEMENT)
            .setScanMode(SCAN_MODE_LOW_LATENCY).build()

    private class ScanCallbackRx : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            // The result is emitted before the map is updated, so a subscriber that reads
            // scanResults inside onNext still sees the previous entry for that address.
            scanResultObservable.onNext(result)
            scanResults[result.device.address] = result
        }

        override fun onScanFailed(errorCode: Int) {
            // Scan error: this scan is stopped, and the result stream stays open for the next one.
            if (PermissionsManager.isAccessFineLocationPermissionGranted()) {
                // Reached only when fine location is granted; when it is not, the failure is
                // dropped and state stays SCANNING with nothing emitted.
                Log.e(TAG, "Scan failed", ScanException(errorCode))
                stopScanning()
            }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            super.onBatchScanResults(results)
            // Batch results go through the same emit-then-store steps as single results, one entry
            // at a time in list order.
            for (result in results) {
                scanResultObservable.onNext(result)
                scanResults[result.device.address] = result
            }
        }
    }
}
