/*
 * Builds each message as the owner's simple class name, ". " and the text, and writes it under one
 * tag at debug or error level, only while DEBUG_MODE is true.
 */
package com.cysalia.utils;

import android.util.Log;

/**
 * Utils for logging
 */
public class LogUtil {
    public static final String DEBUG_TAG = "talkie";
    private static final Boolean DEBUG_MODE = true;

    public static final void logDebug(final Object log, final Object owner) {
        if (DEBUG_MODE) {
            // owner must not be null because its class is read; a null log prints as "null", so
            // owner Foo with log "x" gives "Foo. x".
            Log.d(DEBUG_TAG, new StringBuilder().append(owner.getClass().getSimpleName()).append(". ").append(log == null ? "null" : log.toString()).toString());
        }
    }

    public static final void logError(final Object log, final Object owner) {
        if (DEBUG_MODE) {
            Log.e(DEBUG_TAG, new StringBuilder().append(owner.getClass().getSimpleName()).append(". ").append(log == null ? "null" : log.toString()).toString());
        }
    }

}
