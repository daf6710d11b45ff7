/*
 * Queues every post on one shared daemon thread, so posts run one at a time in call order and do
 * not keep the JVM alive. A 2xx status counts as success, and an I/O error reaches onFailure as a
 * LogException holding its text.
 */
package com.aliyun.sls.android.sdk;

import android.content.Context;

import com.aliyun.sls.android.sdk.core.auth.StsTokenCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement for the Aliyun log SDK (not served by any registry): posts each log group as JSON
 * over HTTP to POST {base}/logstores/{logstore}, where base is https://{project}.{endpoint}, or the
 * system property ENDPOINT_PROPERTY when it is set (only runs and tests set it, to a loopback
 * receiver). The HTTP outcome goes to the CompletedCallback.
 */
public class LOGClient {
    public static final String ENDPOINT_PROPERTY = "whrsmart.sls.endpoint";

    private static final ExecutorService POSTER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sls-post");
        t.setDaemon(true);
        return t;
    });

    private final String endpoint;
    private final StsTokenCredentialProvider credentials;
    private final ClientConfiguration conf;

    public LOGClient(Context context, String endpoint, StsTokenCredentialProvider credentials, ClientConfiguration conf) {
        this.endpoint = endpoint;
        this.credentials = credentials;
        this.conf = conf;
    }

    public void asyncPostLog(PostLogRequest request, CompletedCallback<PostLogRequest, PostLogResult> callback)
            throws LogException {
        String base = System.getProperty(ENDPOINT_PROPERTY, "https://" + request.project + "." + endpoint);
        byte[] body = request.logGroup.toJsonString().getBytes(StandardCharsets.UTF_8);
        POSTER.execute(() -> {
            try {
                HttpURLConnection http = (HttpURLConnection) new URL(base + "/logstores/" + request.logStoreName).openConnection();
                http.setConnectTimeout(conf.getConnectionTimeout());
                http.setReadTimeout(conf.getSocketTimeout());
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                http.setRequestProperty("x-acs-accesskey-id", credentials.getAccessKeyId());
                http.setRequestProperty("x-acs-security-token", credentials.getSecurityToken());
                try (OutputStream out = http.getOutputStream()) {
                    out.write(body);
                }
                int status = http.getResponseCode();
                http.disconnect();
                if (status / 100 == 2) {
                    callback.onSuccess(request, new PostLogResult(status));
                } else {
                    callback.onFailure(request, new LogException("HTTP " + status));
                }
            } catch (IOException e) {
                callback.onFailure(request, new LogException(e.toString()));
            }
        });
    }
}
