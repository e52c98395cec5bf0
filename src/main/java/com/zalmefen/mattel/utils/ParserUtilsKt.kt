/*
 * Provides top-level byte and hex conversion extensions, exposed to Java under the class name
 * ParserUtilsKt. Hex output is lowercase, while decoding returns null for anything other than hex
 * digits and left-pads odd lengths.
 */
@file:JvmName("ParserUtilsKt")

package com.zalmefen.mattel.utils

import java.util.Locale

fun List<Byte>.toHexString(): String {
    return this.joinToString(separator = "") { eachByte -> "%02x".format(eachByte) }
}

fun ByteArray.toHexString(): String {
    return this.joinToString(separator = "") { eachByte -> "%02x".format(eachByte) }
}

/**
 * Parses the int's unsigned hex text as a Long and keeps the low eight bits, for example 300 (12C)
 * gives 0x2C.
 */
fun Int.toHexaDecimal() = Integer.toHexString(this).uppercase(Locale.getDefault()).toLong(16).toByte()

fun Short.toByteArray(): ByteArray {
    // Big-endian order: 0x1234 becomes the bytes 0x12 and 0x34.
    val highByte = (this.toInt() shr 8).toByte()
    val lowByte = this.toByte()

    return byteArrayOf(highByte, lowByte)
}

fun String.getByteArrayFromHexString(): ByteArray? {
    if (!matches("[0-9a-fA-F]+".toRegex())) {
        return null
    }
    val hex = if (length % 2 != 0) "0$this" else this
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

fun Byte.toBoolean(): Boolean {
    // Only 1 maps to true; 2 or -1 give false.
    return this.toInt() == 1
}

fun Boolean.toByte(): Byte{
    return if (this) 1 else 0
}
