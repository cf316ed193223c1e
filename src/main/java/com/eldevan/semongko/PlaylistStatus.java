package com.eldevan.semongko;

/**
 * The last step of a playlist manager, kept in its STATUS preference and sent in its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each end in a success, an error or a cancelled value.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
