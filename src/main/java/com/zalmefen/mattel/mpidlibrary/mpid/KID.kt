/*
 * Integer constants shared across the library: 1 through 15 form a consecutive run of distinct
 * values, and two seven-digit values sit apart under test names.
 */
package com.zalmefen.mattel.mpidlibrary.mpid

object KID {

    /**
     * Both values lie far outside the 1 to 15 run, so neither collides with it.
     */
    const val test_kid_new = 8888888
    const val test_kid_old = 9999999

    const val hwid_cars_fep = 1
    const val hwid_track_ep1 = 2
    const val augmoto = 3
    const val rocketleague = 4
    const val hwid_cars_pp = 5
    const val techmods = 6
    const val minifigures = 7
    const val hwid_virtual = 8
    const val marketing_1 = 9
    const val hwid_cars_pp2 = 10
    const val smartconnect_gmn58 = 11
    const val smartconnect_gld09 = 12
    const val hwid_track_pp2 = 13
    const val smartconnect_ghp38 = 14
    const val pictionaryair2 = 15

}
