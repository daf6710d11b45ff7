package com.aliyun.sls.android.sdk.result;

/**
 * Replacement for the Aliyun log SDK (not served by any registry): the HTTP status of a post.
 */
public class PostLogResult {
    private final int statusCode;

    public PostLogResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
