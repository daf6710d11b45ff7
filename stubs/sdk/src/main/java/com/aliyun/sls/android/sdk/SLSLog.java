package com.aliyun.sls.android.sdk;

/**
 * Replacement for the Aliyun log SDK (not served by any registry): its debug switch. The
 * replacement writes no debug output, so there is nothing to turn on.
 */
public final class SLSLog {
    private SLSLog() {
    }

    public static void enableLog() {
    }
}
