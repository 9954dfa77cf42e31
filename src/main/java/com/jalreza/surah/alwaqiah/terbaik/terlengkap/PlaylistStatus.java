/*
 * Loading, expanding and saving each have a running value and outcome values; only loading and
 * expanding can end cancelled.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

/** Where the playlist manager stands with the playlist file: the last step it started or ended. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
