/*
 * Writes SDK log lines to the Android log under the tag StudyFloat, at the priority the given
 * level carries.
 */
package com.caldavel.floatutil;

import android.util.Log;

/**
 * The SDK's log sink.
 */
public class StudyFloatUtilManager {

    private static final StudyFloatUtilManager instance = new StudyFloatUtilManager();

    public static StudyFloatUtilManager getInstance() {
        return instance;
    }

    public void pushData(FloatLogLevel level, String data) {
        Log.println(level.priority, "StudyFloat", data);
    }
}
