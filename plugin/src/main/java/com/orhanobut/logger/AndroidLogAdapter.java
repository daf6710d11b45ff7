package com.orhanobut.logger;

import android.util.Log;

/**
 * Writes Logger's messages to the Android log.
 */
public class AndroidLogAdapter {

    /**
     * Package-private, so only Logger calls it. priority is an android.util.Log level.
     */
    void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
