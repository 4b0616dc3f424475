/*
 * LOADING, EXPANDING and SAVING each come with their own end states, such as ERROR_LOADING,
 * EXPANDED or ERROR_SAVING.
 */
package com.garvevik.scary;

/**
 * The state of the playlist manager, kept in its preferences.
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
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
