/*
 * Lists the steps of a manager's load, save and expand requests, each with its outcomes. UNKNOWN
 * stands for no request yet.
 */
package com.velrira.djhouseremixoffline;

/**
 * Where a playlist manager's last request stands. The names are stored in the managers'
 * preferences, so they must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
