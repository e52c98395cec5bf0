/*
 * Wraps one Bluetooth LE device in a Nordic BleManager. On connect, service discovery keeps only
 * the characteristics whose UUIDs appear in discoverableCharacteristics, then enables
 * notifications, indications or initial reads for them according to their flag bits. Connection
 * states and every received value go out as maps on two companion subjects, tagged with the device
 * address. discoverableCharacteristics must be set before connect, and read or write by UUID
 * throws until discovery has filled characteristics.
 */
package com.zalmefen.mattel.blekit.peripheral

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.zalmefen.mattel.utils.ILogger
import io.reactivex.rxjava3.subjects.BehaviorSubject
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.data.Data
import no.nordicsemi.android.ble.observer.ConnectionObserver

class BlePeripheral(context: Context, var device: BluetoothDevice): BleManager(context) {
    /**
     * The subjects live in the companion object, so all instances share them. A new subscriber
     * first receives the last map from whichever device posted it, so subscribers must filter by
     * "address".
     */
    companion object {
        const val TAG = "BlePeripheral"

        /**
         * 23 is the default Bluetooth LE ATT MTU. It is restored on disconnect so that a raised or
         * overridden value does not carry over.
         */
        private const val MTU_DEFAULT_SIZE = 23
        /**
         * Requested right after discovery. The peer negotiates the actual value, which the
         * requestMtu callback then logs.
         */
        private const val MAX_MTU = 512

        // values: ("address", String), ("state", int)
        val stateObservable = BehaviorSubject.create<Map<String, Any>>()
        // values: ("address", String), ("characteristic", String), ("value", ByteArray)
        val characteristicValueObservable = BehaviorSubject.create<Map<String, Any>>()
    }

    var gatt: BluetoothGatt? = null
    /**
     * When non-null, this replaces the negotiated MTU after every successful MTU request.
     */
    var overrideMtu: Int? = null
    /**
     * Keyed by lowercase UUID and filled only during discovery. It is cleared on disconnect, so
     * by-UUID calls fail between connections.
     */
    var characteristics: MutableMap<String, BluetoothGattCharacteristic> = mutableMapOf()

    /**
     * Lowercase UUID to flag bits: 0x01 enables notify or indicate, 0x02 reads the initial value.
     * For example, 0x03 does both.
     */
    var discoverableCharacteristics: Map<String, Int> = mapOf()

    /**
     * onDeviceConnected posts nothing, so STATE_CONNECTED only appears at onDeviceReady, after the
     * initialize queue has run. A failed connect posts STATE_DISCONNECTED, the same as a normal
     * disconnect, and the reason is dropped.
     */
    private val connectionObserver = object : ConnectionObserver {
        override fun onDeviceConnecting(device: BluetoothDevice) {
            ILogger.i(TAG, "onDeviceConnecting ${device.address}")
            postState(BluetoothProfile.STATE_CONNECTING)
        }

        override fun onDeviceConnected(device: BluetoothDevice) {
            ILogger.i(TAG, "onDeviceConnected ${device.address}")

        }

        override fun onDeviceFailedToConnect(device: BluetoothDevice, reason: Int) {
            ILogger.i(TAG, "onDeviceFailedToConnect ${device.address}")
            postState(BluetoothProfile.STATE_DISCONNECTED)
        }

        override fun onDeviceReady(device: BluetoothDevice) {
            ILogger.i(TAG, "onDeviceReady ${device.address}")
            postState(BluetoothProfile.STATE_CONNECTED)
        }

        override fun onDeviceDisconnecting(device: BluetoothDevice) {
            ILogger.i(TAG, "onDeviceDisconnecting ${device.address}")
            postState(BluetoothProfile.STATE_DISCONNECTING)
        }

        override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) {
            ILogger.i(TAG, "onDeviceDisconnected ${device.address}")
            postState(BluetoothProfile.STATE_DISCONNECTED)
        }

        private fun postState(state: Int) {
            // device here is the outer class property, not the callback parameter, since postState
            // takes none.
            val map: Map<String,Any> = mapOf("address" to device.address, "state" to state)
            stateObservable.onNext(map)
        }
    }

    init {
        // set connection observer
        setConnectionObserver(connectionObserver)
    }

    override fun getGattCallback(): BleManagerGattCallback {
        return ManagerGattCallback()
    }

    /**
     * Retries up to 3 times, 100 ms apart. Without autoConnect the attempt fails instead of
     * waiting in the background for the device.
     */
    fun connect() {
        connect(device)
            .retry(3,100)
            .useAutoConnect(false)
            .enqueue()
    }

    fun setMtu(mtu: Int) {
        ILogger.i(TAG, "enqueueing setting mtu: $mtu")

        // The lambda's mtu shadows the argument and holds the negotiated value.
        requestMtu(mtu).with { _, mtu ->
            ILogger.i(TAG, "did change mtu: $mtu")
            overrideMtu?.let {
                overrideMtu(it)
                ILogger.i(TAG, "did override mtu: $it")
            }
        }.enqueue()
    }

    fun read(uuid: String) {
        // The UUID is lowercased to match the discovery keys. An unknown or undiscovered UUID
        // throws.
        val characteristic = characteristics[uuid.lowercase()] ?: throw RuntimeException("Nonexistent characteristic")
        read(characteristic)
    }

    fun read(characteristic: BluetoothGattCharacteristic) {

        // Characteristics without the read property are skipped silently: nothing is enqueued and
        // nothing is posted.
        if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ == BluetoothGattCharacteristic.PROPERTY_READ) {
            readCharacteristic(characteristic).with { _, data ->
                val uuid =  characteristic.uuid.toString()
                ILogger.i(TAG, "reading value done for: $uuid")
                data.value?.let {
                    postCharacteristicValue(uuid, it)
                }
            }.enqueue()
        }
    }

    fun write(uuid: String, payload: ByteArray, withResponse: Boolean, callback: () -> Unit = {}, fail: (Int) -> Unit = { }) {
        val characteristic = characteristics[uuid.lowercase()] ?: throw RuntimeException("Nonexistent characteristic")
        write(characteristic, payload, withResponse, callback, fail)
    }

    fun write(characteristic: BluetoothGattCharacteristic, payload: ByteArray, withResponse: Boolean, callback: () -> Unit = {}, fail: (Int) -> Unit = { }) {
        // withResponse selects an acknowledged write. Otherwise the write is sent without a
        // response.
        characteristic.writeType = if (withResponse) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        writeCharacteristic(characteristic, payload)
            .split()
            .with { _, data ->
                ILogger.v(TAG, "did write characteristic ${characteristic.uuid}, data: $data")
                callback()
            }.fail { _, status ->
                fail(status)
            }.enqueue()
    }

    private fun processCharacteristic(characteristic: BluetoothGattCharacteristic) {
        val uuid =  characteristic.uuid.toString().lowercase()
        // UUIDs missing from discoverableCharacteristics get no setup at all.
        val cachedFlags = discoverableCharacteristics[uuid] ?: return

        val hasNotify = (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY == BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        val hasIndicate = (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE == BluetoothGattCharacteristic.PROPERTY_INDICATE)
        val hasRead = (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ == BluetoothGattCharacteristic.PROPERTY_READ)

        // Bit 0x01 gates both notifications and indications. Bit 0x02 gates the initial read.
        val notifyCached = (cachedFlags and 0x01 == 0x01)
        val readCached = (cachedFlags and 0x02 == 0x02)

        if (hasNotify && notifyCached) {
            ILogger.i(TAG, "enqueueing enabling notification for: $uuid")

            enableNotifications(characteristic).with { _, data ->
                ILogger.i(TAG, "enabling notification done for: $uuid")
            }.enqueue()

            // The callback posts each notified value under the lowercase UUID. It is set alongside
            // the enqueued enable request, so it stays registered for the whole connection.
            setNotificationCallback(characteristic).with { _, data ->
                data.value?.let {
                    postCharacteristicValue(uuid, it)
                }
            }
        }
        // A characteristic with both the notify and indicate properties gets both enabled under
        // the same flag.
        if (hasIndicate && notifyCached) {
            ILogger.i(TAG, "enqueueing enabling indications for: $uuid")

            enableIndications(characteristic).with { _, data ->
                ILogger.i(TAG, "enabling indications done for: $uuid")
            }.enqueue()

            setIndicationCallback(characteristic).with { _: BluetoothDevice?, data: Data ->
                data.value?.let {
                    postCharacteristicValue(uuid, it)
                }
            }
        }
        // The initial read posts its value like a notification, so subscribers cannot tell the two
        // apart.
        if (hasRead && readCached) {
            ILogger.i(TAG, "enqueueing reading initial value for: $uuid")

            readCharacteristic(characteristic).with { _, data ->
                ILogger.i(TAG, "reading initial value done for: $uuid")
                data.value?.let {
                    postCharacteristicValue(uuid, it)
                }
            }.enqueue()
        }
    }

    private fun postCharacteristicValue(characteristic: String, data: ByteArray) {
        val map: Map<String, Any> = mapOf("address" to device.address, "characteristic" to characteristic, "value" to data)
        ILogger.i(TAG, "characteristic value: $map")
        characteristicValueObservable.onNext(map)
    }

    private inner class ManagerGattCallback : BleManagerGattCallback() {

        /**
         * Always returns true, so no device is rejected. Collecting known characteristics is a
         * side effect of this check.
         */
        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
            ILogger.i(TAG, "isRequiredServiceSupported")

            for (service in gatt.services) {
                ILogger.i(TAG, "Did discover service: ${service.uuid}")
                for (characteristic in service.characteristics) {
                    val uuid =  characteristic.uuid.toString().lowercase()
                    var known = false
                    if (discoverableCharacteristics[uuid] != null) {
                        characteristics[uuid] = characteristic
                        known = true
                    }
                    ILogger.i(TAG, "Did discover ${ if (known) "" else "un" }known characteristic: $uuid")
                }
            }
            return true
        }

        /**
         * Requests enqueued here run before the device is reported ready. The MTU request goes
         * first, then each characteristic's setup.
         */
        override fun initialize() {
            ILogger.i(TAG, "initialize")

            setMtu(MAX_MTU)

            for (characteristic in characteristics.values) {
                processCharacteristic(characteristic)
            }
        }

        /**
         * Clears the cache so the next discovery repopulates it. close() releases the GATT
         * connection, so a later connect() starts fresh.
         */
        override fun onDeviceDisconnected() {
            overrideMtu(MTU_DEFAULT_SIZE)
            characteristics.clear()
            close()
        }
    }
}
