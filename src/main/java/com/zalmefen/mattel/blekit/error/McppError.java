package com.zalmefen.mattel.blekit.error;

/**
 * Errors posted to the game, which receives the ordinal.
 */
public enum McppError {
    FAILED_OTA,
    INVALID_MPID_SESSION,
}
