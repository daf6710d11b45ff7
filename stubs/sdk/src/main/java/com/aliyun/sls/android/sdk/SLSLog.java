package com.aliyun.sls.android.sdk;

/**
 * Replacement for the Aliyun log SDK (not served by any registry): its debug switch.
 */
public final class SLSLog {
    private static volatile boolean enabled;

    private SLSLog() {
    }

    public static void enableLog() {
        enabled = true;
    }
}
