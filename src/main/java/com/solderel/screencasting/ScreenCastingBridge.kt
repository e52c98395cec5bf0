package com.solderel.screencasting

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.widget.Toast

import com.unity3d.player.UnityPlayer

class ScreenCastingBridge(private val _unityActivity: Activity) {

    /**
     * Opens Android's screen-casting settings screen.
     * First tries the wireless display page, then falls back to the cast settings page.
     */
    fun cast() {
        try {
            _unityActivity.startActivity(Intent("android.settings.WIFI_DISPLAY_SETTINGS"))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            try {
                _unityActivity.startActivity(Intent("android.settings.CAST_SETTINGS"))
            } catch (e2: Exception) {
                Toast.makeText(_unityActivity.applicationContext, "Device not supported", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Queries the available displays and sends the list to Unity via UnitySendMessage.
     * Display names are pipe-separated.
     */
    fun getDisplayList() {
        val displayManager = _unityActivity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val displays = displayManager.displays

        val str = StringBuilder()
        if (displays.isNotEmpty()) {
            str.append(displays[0].name)
        }
        // Starting at 1 puts a pipe only between names, so three displays give "A|B|C"; with no
        // displays an empty string is sent.
        for (i in 1 until displays.size) {
            str.append("|")
            str.append(displays[i].name)
        }

        // The GameObject and method names must match the Unity scene exactly.
        UnityPlayer.UnitySendMessage("ScreenCastingBridge", "DisplayListReturn", str.toString())
    }
}
