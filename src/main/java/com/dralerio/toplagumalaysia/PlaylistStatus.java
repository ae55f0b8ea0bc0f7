/*
 * Names each step and outcome of loading, expanding and saving a playlist. Each phase has an
 * in-progress value, a success value, and error or cancel values, and UNKNOWN covers the case
 * where nothing has been recorded.
 */
package com.dralerio.toplagumalaysia;

/**
 * Where a playlist manager's last load, expansion or save stands. The managers store its name in
 * their preferences and send it in their broadcasts.
 */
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
