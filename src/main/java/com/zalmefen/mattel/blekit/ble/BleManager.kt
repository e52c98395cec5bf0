/*
 * Tracks whether Bluetooth LE can be used on the device and publishes that as a State through
 * stateObservable. attachContext must run first: it stores the context, looks up the adapter and
 * registers one broadcast receiver for location and Bluetooth changes. After that, each read of
 * state recomputes it from feature, permission and power checks. The receiver re-publishes the
 * state when the adapter turns on or off or the location mode changes, and it pushes the scanner's
 * state when the scan mode changes. detachContext unregisters the receiver.
 */
package com.zalmefen.mattel.blekit.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import io.reactivex.rxjava3.subjects.BehaviorSubject

object BleManager {
    const val TAG = "BleManager"
    /**
     * Set only by attachContext; it is lateinit, so any path that reaches it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    val scanner = BleScanner
    private var adapter: BluetoothAdapter? = null
    private var manager: BluetoothManager? = null

    enum class State { UNKNOWN, RESETTING, UNSUPPORTED, UNAUTHORIZED, POWER_OFF, POWER_ON }

    /**
     * Holds no value until the first emission; after that, each new subscriber gets the latest
     * State immediately.
     */
    val stateObservable: BehaviorSubject<State> = BehaviorSubject.create()

    private var currentState = State.UNKNOWN

    /**
     * Each read recomputes the state, so reading it can itself emit on stateObservable through the
     * setter.
     */
    var state: State
        get() {
            updateState()
            return currentState
        }

        set(value) {
            // Equal values are dropped, so this setter only emits transitions.
            if (value == currentState) return

            currentState = value
            stateObservable.onNext(value)
        }

    /**
     * The checks run in priority order: a device without an adapter reports UNSUPPORTED even when
     * permissions are missing, and POWER_OFF is reported only once permissions pass. Before
     * attachContext the adapter is null, so the first check short-circuits to UNSUPPORTED without
     * touching context.
     */
    private fun updateState() {
        state = if (!isBleSupported()) {
            State.UNSUPPORTED
        } else if (!isAuthorized()) {
            State.UNAUTHORIZED
        } else if (!isBleEnabled()) {
            State.POWER_OFF
        } else {
            State.POWER_ON
        }
    }

    private fun isBleSupported(): Boolean {
        return adapter != null && context.packageManager.hasSystemFeature(
            PackageManager.FEATURE_BLUETOOTH_LE
        )
    }

    private fun isBleEnabled(): Boolean {
        return adapter?.isEnabled ?: false
    }

    /**
     * API 31 and above need both BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older versions are judged
     * only by fine location.
     */
    private fun isAuthorized(): Boolean {
        return if (isGreaterThanAndroid11()) {
            isBluetoothScanGranted() && isBluetoothConnectGranted()
        } else {
            isLocationFineEnabled()
        }
    }

    private fun isLocationFineEnabled() = context.checkSelfPermission(
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    private fun isBluetoothScanGranted() = isGreaterThanAndroid11()
            && ActivityCompat.checkSelfPermission(
        context, Manifest.permission.BLUETOOTH_SCAN
    ) == PackageManager.PERMISSION_GRANTED

    private fun isBluetoothConnectGranted() = isGreaterThanAndroid11()
            && ActivityCompat.checkSelfPermission(
        context, Manifest.permission.BLUETOOTH_CONNECT
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * True from API 31 on, since R is API 30.
     */
    private fun isGreaterThanAndroid11() = Build.VERSION.SDK_INT > Build.VERSION_CODES.R

    fun attachContext(context: Context) {
        BleManager.context = context
        // If the service is missing, this returns before the adapter lookup and receiver
        // registration, so no broadcast will refresh the state.
        manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        if (manager == null) {
            Log.e(TAG, "Bluetooth manager failed to initialize")
            return
        }

        adapter = manager?.adapter
        // A null adapter still goes on to register receivers; state then reads as UNSUPPORTED.
        if (adapter == null) {
            Log.e(TAG, "Bluetooth adapter failed to initialize")
        }
        registerReceivers()
    }

    fun detachContext() {
        deregisterReceivers()
    }

    private fun registerReceivers() {
        Log.d(TAG, "Registering receivers")
        // On API 34 devices, apps that also target API 34 must pass an export flag when
        // registering a receiver at runtime. That is why there are two branches with the same four
        // filters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(
                bleStateBroadcastReceiver,
                IntentFilter(LocationManager.MODE_CHANGED_ACTION),
                Context.RECEIVER_EXPORTED
            )
            context.registerReceiver(
                bleStateBroadcastReceiver,
                IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
                Context.RECEIVER_EXPORTED
            )
            context.registerReceiver(
                bleStateBroadcastReceiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                Context.RECEIVER_EXPORTED
            )
            context.registerReceiver(
                bleStateBroadcastReceiver,
                IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED),
                Context.RECEIVER_EXPORTED
            )
        } else {
            context.registerReceiver(
                bleStateBroadcastReceiver,
                IntentFilter(LocationManager.MODE_CHANGED_ACTION)
            )
            context.registerReceiver(
                bleStateBroadcastReceiver,
                IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
            )
            context.registerReceiver(
                bleStateBroadcastReceiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            )
            context.registerReceiver(
                bleStateBroadcastReceiver,
                IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
            )
        }
        // Publishes the starting state after registration; it emits only if the state differs from
        // currentState.
        updateState()
    }

    private fun deregisterReceivers() {
        // The same receiver object was registered for all four filters, so one unregister call
        // removes every registration.
        context.unregisterReceiver(bleStateBroadcastReceiver)
    }

    fun enableBle() {
        adapter?.enable()
    }

    fun disableBle() {
        adapter?.disable()
    }

    /**
     * Each branch reads state, which refreshes currentState and may emit through the setter before
     * onNext emits again, so subscribers can receive the same value twice.
     */
    private val bleStateBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "ble state BroadcastReceiver $intent")
            when (intent?.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // Intermediate states such as turning on or off match neither branch and are
                    // ignored. So does a missing extra, which defaults to Int.MIN_VALUE.
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)) {
                        BluetoothAdapter.STATE_OFF -> {
                            stateObservable.onNext(state)
                        }

                        BluetoothAdapter.STATE_ON -> {
                            stateObservable.onNext(state)
                        }
                    }
                }

                BluetoothAdapter.ACTION_SCAN_MODE_CHANGED -> {
                    val mode: Int = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, 0)
                    // scanner.state is not recomputed here; its current value is pushed even if it
                    // has not changed.
                    scanner.stateObservable.onNext(scanner.state)
                    Log.d(
                        TAG,
                        "ble action scan mode changed $intent  $mode is discovering:  ${adapter?.isDiscovering}"
                    )
                }

                LocationManager.MODE_CHANGED_ACTION -> {
                    stateObservable.onNext(state)
                }
            }
        }
    }
}
