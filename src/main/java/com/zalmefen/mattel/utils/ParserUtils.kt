/*
 * Converts GATT characteristic and descriptor values and raw byte arrays to hex strings, and
 * converts hex strings back to bytes. The characteristic and descriptor overloads delegate to the
 * lowercase ByteArray.toHexString extension. The deprecated array overload emits uppercase
 * instead, so the case of the output depends on which path a caller uses.
 */
package com.zalmefen.mattel.utils

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

object ParserUtils {

    fun parse(characteristic: BluetoothGattCharacteristic): String {
        return characteristic.value.toHexString()
    }

    fun parse(descriptor: BluetoothGattDescriptor): String {
        return descriptor.value.toHexString()
    }

    @JvmStatic
    @Deprecated("Use ByteArray.toHexString() instead", ReplaceWith("data.toHexString()"))
    fun parse(data: ByteArray?): String {
        data ?: return ""

        val sb = StringBuilder()
        // %02X prints each signed byte as two uppercase digits, for example -1 becomes FF.
        for (byte in data) sb.append(String.format("%02X", byte))

        return sb.toString()

    }

    @JvmStatic
    @Deprecated("Use String.getByteArrayFromHexString() instead", ReplaceWith("String.getByteArrayFromHexString()"))
    fun hexStringToByteArray(inputStr: String): ByteArray? {
        if (!inputStr.matches("[0-9a-fA-F]+".toRegex())) {
            return null
        }
        // Odd-length input gets a leading zero, so "ABC" decodes to the bytes 0x0A and 0xBC.
        val hex = if (inputStr.length % 2 != 0) "0$inputStr" else inputStr
        val len = hex.length
        val data = ByteArray(len / 2)

        var i = 0
        while (i < len) {
            val hi = Character.digit(hex[i], 16)
            val lo = Character.digit(hex[i + 1], 16)
            data[i / 2] = (hi shl 4 or lo).toByte()
            i += 2
        }

        return data
    }
}
