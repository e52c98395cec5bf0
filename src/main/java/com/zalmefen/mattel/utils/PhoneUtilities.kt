/*
 * Decides from Build.MODEL whether the device falls outside a list of models that are treated as
 * not supporting a large MTU.
 */
package com.zalmefen.mattel.utils

import android.os.Build
import java.util.Locale

class PhoneUtilities {
    companion object {
        private const val SAMSUNG_GALAXY_NOTE_10_PREFIX = "SM-N9"       // 10
        private const val SAMSUNG_GALAXY_NOTE_10_LITE_PREFIX = "SM-N7"  // 10 Lite
        private const val SAMSUNG_GALAXY_S10_PREFIX = "SM-G97"          // 10
        private const val SAMSUNG_GALAXY_S20_PREFIX = "SM-G98"          // 20
        private const val SAMSUNG_GALAXY_S21_PREFIX = "SM-G99"          // 21
        private const val SAMSUNG_GALAXY_S22_PREFIX = "SM-S90"          // 22
        private const val MOTO_E = "moto e"
        private const val PIXEL_6 = "pixel 6"


        /**
         * Returns false when the model starts with any Samsung prefix (matched case-sensitively)
         * or, ignoring case, with "moto e" or "pixel 6". For example, SM-G991B matches SM-G99 and
         * gives false, while "Pixel 7" gives true. Because these are prefix matches, "Pixel 6a"
         * and "Pixel 6 Pro" also give false.
         */
        fun phoneModelSupportsBigMtu(): Boolean {
            return (!Build.MODEL.startsWith(SAMSUNG_GALAXY_NOTE_10_PREFIX) &&
                                !Build.MODEL.startsWith(SAMSUNG_GALAXY_NOTE_10_LITE_PREFIX) &&
                                !Build.MODEL.startsWith(SAMSUNG_GALAXY_S10_PREFIX) &&
                                !Build.MODEL.startsWith(SAMSUNG_GALAXY_S20_PREFIX) &&
                                !Build.MODEL.startsWith(SAMSUNG_GALAXY_S21_PREFIX) &&
                                !Build.MODEL.startsWith(SAMSUNG_GALAXY_S22_PREFIX) &&
                                !Build.MODEL.lowercase(Locale.getDefault())
                                    .startsWith(MOTO_E.lowercase(Locale.getDefault())) &&
                                !Build.MODEL.lowercase(Locale.getDefault())
                                    .startsWith(PIXEL_6.lowercase(Locale.getDefault())))

        }
    }
}
