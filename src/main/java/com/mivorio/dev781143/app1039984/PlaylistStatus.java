package com.mivorio.dev781143.app1039984;

/**
 * What a playlist manager is doing or last did. The managers persist the name in their preferences
 * and send it as the STATUS extra; readers parse it back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    SAVED,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING
}
