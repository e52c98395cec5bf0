package com.zalmefen.mattel.utils

import android.util.Log

/**
 * The kit's logger. Messages reach android.util.Log only while enabled, which
 * UnityBridge.EnableMCPPDebugLog sets.
 */
object ILogger {
    @JvmField
    var enabled = false

    @JvmStatic
    fun v(tag: String, message: String) {
        if (enabled) Log.v(tag, message)
    }

    @JvmStatic
    fun d(tag: String, message: String) {
        if (enabled) Log.d(tag, message)
    }

    @JvmStatic
    fun i(tag: String, message: String) {
        if (enabled) Log.i(tag, message)
    }

    @JvmStatic
    fun e(tag: String, message: String) {
        if (enabled) Log.e(tag, message)
    }
}
