/*
 * Sends log lines, each with a timestamp and the caller's stack, to a cloud log service through
 * the SLS Android SDK, keeping all state in static fields. init stores the context, authorization
 * and source IP, then asks StsService for temporary credentials. The token callback parses them,
 * builds the LOGClient and only then sets isInit. info calls asyncUploadLog, which tags a LogGroup
 * with the current source IP and posts it asynchronously only while a client exists. Upload
 * results and source-IP updates come back as messages to one shared Handler.
 */
package com.aliyun;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.sls.android.sdk.ClientConfiguration;
import com.aliyun.sls.android.sdk.LOGClient;
import com.aliyun.sls.android.sdk.LogException;
import com.aliyun.sls.android.sdk.SLSLog;
import com.aliyun.sls.android.sdk.core.auth.StsTokenCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.model.LogGroup;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;

/**
 * 用于将日志上传至阿里云日志服务
 */
public final class LogUtils2AliLog {
    private static final String TAG = LogUtils2AliLog.class.getSimpleName();

    /**
     * Log service endpoint: cn-beijing
     */
    private static final String ENDPOINT = "cn-beijing.log.aliyuncs.com";

    private static final String PROJECT = "com-cn-whr-app";
    private static final String LOGSTORE = "android";

    /**
     * Held statically because the LOGClient constructor reads it inside the token callback, which
     * may run after init has returned.
     */
    private static Context context;
    /**
     * Null until the token callback succeeds, and null again after destroy; asyncUploadLog checks
     * it to decide whether anything is posted.
     */
    private static LOGClient logClient;
    /**
     * Becomes true only inside the token callback, after the client exists, not when init itself
     * returns.
     */
    private static boolean isInit;
    private static String authorization;
    /**
     * Used as the LogGroup source of every upload; init sets it and a handler message can replace
     * it later.
     */
    private static String sourceIp;

    private static final char HORIZONTAL_LINE = '-';
    private static final int HANDLER_MESSAGE_UPLOAD_FAILED = 9;
    private static final int HANDLER_MESSAGE_UPLOAD_SUCCESS = 10;

    /**
     * 处理日志上传结果及来源IP更新消息
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created while the class initializes, so it runs on the looper of
            // whichever thread first loads this class. Only the source-IP message changes state.
            // Success and failure codes are accepted and ignored. Any other code is logged and
            // passed to the default handling.
            switch (msg.what) {
                case 1530101: // 更新来源IP
                    // msg.obj must be a String, or the cast throws on the handler's thread.
                    sourceIp = (String) msg.obj;
                    break;
                case HANDLER_MESSAGE_UPLOAD_FAILED:
                case HANDLER_MESSAGE_UPLOAD_SUCCESS:
                    break;
                default:
                    Log.e(TAG, "msg no value:" + msg.what);
                    super.handleMessage(msg);
            }
        }
    };


    private LogUtils2AliLog() {
    }

    /**
     * Returns at once once isInit is true. Otherwise the client is built later and asynchronously,
     * so info calls made right after init are dropped until the token arrives.
     */
    public static void init(Context appContext, String authToken, String localIp) {
        if (!isInit) {
            context = appContext;
            authorization = authToken;
            sourceIp = localIp;

            // 初始化日志服务客户端
            setupSlsClient();

            // SDK 开启调试模式
            SLSLog.enableLog();
        }
    }

    /**
     * Only clears the client reference; from then on asyncUploadLog logs a warning and sends
     * nothing.
     */
    public static void destroy() {
        if (null != logClient) {
            logClient = null;
        }
    }

    public static void info(String log) {
        // 上传日志
        asyncUploadLog(sourceIp, log);
    }

    /**
     * The callback expects a JSON body whose extObject holds accessKeyId, accessKeySecret and
     * accessToken. A null body or a missing extObject is logged and leaves no client.
     */
    private static void setupSlsClient() {
        StsService.requestToken(authorization, new WhrCallbackContext() {
            @Override
            public void success(String message) {
                if (null == message) {
                    Log.e(TAG, "从服务器获取sts失败");
                } else {
                    Log.d(TAG, "sts token received");
                    JSONObject stsJson = JSONObject.parseObject(message);
                    stsJson = stsJson.getJSONObject("extObject");
                    if (null == stsJson) {
                        Log.e(TAG, "从服务器获取sts返回值格式不正确");
                    } else {
                        String accessKeyId = stsJson.getString("accessKeyId");
                        String accessKeySecret = stsJson.getString("accessKeySecret");
                        String token = stsJson.getString("accessToken");

                        StsTokenCredentialProvider provider = new StsTokenCredentialProvider(accessKeyId,
                                accessKeySecret, token);

                        ClientConfiguration conf = new ClientConfiguration();
                        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
                        conf.setSocketTimeout(15 * 1000); // socket超时15秒
                        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
                        conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
                        conf.setCachable(false);
                        conf.setConnectType(ClientConfiguration.NetworkPolicy.WWAN_OR_WIFI);

                        // Until this assignment runs, logClient stays null and asyncUploadLog
                        // skips the upload; init counts as done only once it has run.
                        logClient = new LOGClient(context, ENDPOINT, provider, conf);
                        isInit = true;
                    }
                }

                // Hands the raw message to the base callback whether or not a client was built.
                super.success(message);
            }
        });
    }

    /**
     * Keeps the text after the last dot, so com.aliyun.StsService gives StsService. A name without
     * a dot gives index -1 and comes back whole.
     */
    private static String getSimpleClassName(@NonNull String className) {
        int lastDotIndex = className.lastIndexOf('.');
        className = className.substring(lastDotIndex + 1);
        return className;
    }

    /**
     * 获取调用堆栈信息
     *
     * @return 调用堆栈信息
     */
    private static String getStack() {
        // The first entries of the array are the innermost frames, getStack itself among them.
        // Walking from the end therefore prints the outermost caller first and these helper frames
        // last.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (int i = trace.length - 1; i >= 0; i--) {
            // Each frame becomes one line such as "- MainActivity.onCreate (MainActivity.java:42)"
            // followed by CRLF.
            sb.append(HORIZONTAL_LINE).append(' ').append(getSimpleClassName(trace[i].getClassName())).append('.')
                .append(trace[i].getMethodName()).append(" (").append(trace[i].getFileName()).append(':')
                .append(trace[i].getLineNumber()).append(")\r\n");
        }
        return sb.toString();
    }


    /**
     * The entry is built before the client check, so the stack is captured even when nothing is
     * sent. The time value is whole seconds: 12345678 ms becomes "12345".
     */
    private static void asyncUploadLog(@Nullable String source, String content) {
        LogGroup logGroup = new LogGroup("Android", source);
        com.aliyun.sls.android.sdk.model.Log log = new com.aliyun.sls.android.sdk.model.Log();
        log.PutContent("current time ", "" + System.currentTimeMillis() / 1000);
        log.PutContent("content", content);
        log.PutContent("stack", getStack());
        logGroup.PutLog(log);

        if (null == logClient) {
            Log.w(TAG, "log won't upload to cloud.");
        } else {
            // 发送日志
            try {
                final PostLogRequest request = new PostLogRequest(PROJECT, LOGSTORE, logGroup);
                CompletedCallback<PostLogRequest, PostLogResult> callback = new CompletedCallback<PostLogRequest,
                    PostLogResult>() {
                    @Override
                    public void onSuccess(PostLogRequest request, PostLogResult result) {
                        // Targeting the shared handler moves the result off the SDK's callback
                        // thread onto the handler's looper.
                        Message message = Message.obtain(handler);
                        message.what = HANDLER_MESSAGE_UPLOAD_SUCCESS;
                        message.sendToTarget();
                    }

                    @Override
                    public void onFailure(PostLogRequest request, LogException exception) {
                        Message message = Message.obtain(handler);
                        message.what = HANDLER_MESSAGE_UPLOAD_FAILED;
                        // The exception text travels in obj, but the handler reads obj only for
                        // the source-IP message.
                        message.obj = exception.getMessage();
                        message.sendToTarget();
                    }
                };
                logClient.asyncPostLog(request, callback);
            } catch (LogException e) {
                Log.e(TAG, e.toString());
            }
        }
    }
}
