/*
 * Ties each log level to its android.util.Log priority; only Error exists.
 */
package com.caldavel.floatutil;

import android.util.Log;

public enum FloatLogLevel {
    Error(Log.ERROR);

    final int priority;

    FloatLogLevel(int priority) {
        this.priority = priority;
    }
}
