package com.zalmefen.mattel.mpidlibrary.mpid;

/**
 * Result of an MPID session operation.
 */
public enum MpidStatus {
    MPID_OKAY,
    MPID_E_UNKNOWN,
    MPID_E_NO_SESSION,
    MPID_E_INVALID_LENGTH,
    MPID_E_UNKNOWN_KID,
    MPID_E_INVALID_SIGNATURE,
}
