package com.aliyun.sls.android.sdk;

/**
 * Replacement for the Aliyun log SDK (not served by any registry): a failed post.
 */
public class LogException extends Exception {
    public LogException(String message) {
        super(message);
    }
}
