package com.zalmefen.mattel.blekit.ble

/**
 * A failed scan, with the scanner's error code.
 */
class ScanException(val errorCode: Int) : Exception("Scan failed with error code $errorCode")
