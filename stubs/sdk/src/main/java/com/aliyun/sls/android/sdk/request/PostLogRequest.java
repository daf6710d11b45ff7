package com.aliyun.sls.android.sdk.request;

import com.aliyun.sls.android.sdk.model.LogGroup;

/**
 * Replacement for the Aliyun log SDK (not served by any registry): a log group for a project's
 * logstore.
 */
public class PostLogRequest {
    public final String project;
    public final String logStoreName;
    public final LogGroup logGroup;

    public PostLogRequest(String project, String logStoreName, LogGroup logGroup) {
        this.project = project;
        this.logStoreName = logStoreName;
        this.logGroup = logGroup;
    }
}
