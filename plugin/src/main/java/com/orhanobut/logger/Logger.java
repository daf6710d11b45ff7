/*
 * Sends each message to every added AndroidLogAdapter under the tag WHR and, while remote logging
 * is on, to LogUtils2AliLog with a userId prefix. All state is static and shared, so setContext
 * and setAuthorization must run before setEnableRemote(true) reads them.
 */
package com.orhanobut.logger;

import android.content.Context;
import android.util.Log;

import com.aliyun.LogUtils2AliLog;
import com.cn.ralrivia.commonutils.NetworkUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's logger: each message goes through every added adapter and, while remote logging is
 * on, each message at or above the set priority also goes to the remote log with the user id.
 */
public final class Logger {
    private static final String TAG = "WHR";
    /**
     * Copy-on-write lets log() iterate while another thread adds an adapter, without a
     * ConcurrentModificationException.
     */
    private static final List<AndroidLogAdapter> adapters = new CopyOnWriteArrayList<>();
    private static Context context;
    private static String authorization;
    private static String userId;
    /**
     * Filters only the remote copy, since every adapter gets every level.
     */
    private static int priority = Log.INFO;
    private static volatile boolean enableRemote;

    private Logger() {
    }

    public static void addLogAdapter(AndroidLogAdapter adapter) {
        adapters.add(adapter);
    }

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static void setAuthorization(String authToken) {
        authorization = authToken;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void setPriority(int minimum) {
        priority = minimum;
    }

    public static void setEnableRemote(boolean enable) {
        // Calling init before setting the flag keeps log() from sending remotely before init. Each
        // true call initialises again, and false leaves the remote log initialised.
        if (enable) {
            LogUtils2AliLog.init(context, authorization, NetworkUtils.getLocalIp());
        }
        enableRemote = enable;
    }

    public static void v(String message, Object... args) {
        log(Log.VERBOSE, message, args);
    }

    public static void d(String message, Object... args) {
        log(Log.DEBUG, message, args);
    }

    public static void i(String message, Object... args) {
        log(Log.INFO, message, args);
    }

    public static void w(String message, Object... args) {
        log(Log.WARN, message, args);
    }

    public static void e(String message, Object... args) {
        log(Log.ERROR, message, args);
    }

    private static void log(int level, String message, Object... args) {
        // Arguments are appended rather than formatted into the text: i("ready", 1, "a") gives
        // "ready [1, a]".
        String text = args.length == 0 ? message : message + " " + java.util.Arrays.toString(args);
        for (AndroidLogAdapter adapter : adapters) {
            adapter.log(level, TAG, text);
        }
        // With the default of INFO, d() stays local because DEBUG (3) is below INFO (4). A userId
        // that was never set prints as userId=null.
        if (enableRemote && level >= priority) {
            LogUtils2AliLog.info("userId=" + userId + " " + text);
        }
    }
}
