package com.sylaren.whrsmart.example;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.cn.sylaren.app.smartsocket.socket.SocketPluginImpl;
import com.sylaren.whrsmart.WhrSmartLinkPlugin;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Runs the two plugins as Cordova does, inside Robolectric: registered under plugin.xml's feature
 * names, created and initialised by Cordova's PluginManager, each action through its exec. The
 * WebView is the one part played here: it keeps each plugin result and each URL the plugins load.
 * While it waits it plays Android's part too: the main looper runs, and a service the plugins ask to
 * start is created and started (and destroyed when they stop it).
 */
public class CordovaHost {
    public static final String SMART_LINK = "WhrSmartLink";
    public static final String SOCKET = "WhrSocket";

    public final Activity activity;
    public PluginManager pluginManager;
    private final Map<String, PluginResult> results = new ConcurrentHashMap<>();
    private final List<String> urls = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public CordovaHost() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CordovaPreferences preferences = new CordovaPreferences();
        // Only the calls the plugins and PluginManager make are answered. Every other method
        // returns false where it returns boolean, and null otherwise.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
                new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "sendPluginResult":
                            // Results are keyed by callback id. A later result for the same id
                            // replaces the earlier one, so a kept callback shows only its latest
                            // result.
                            results.put((String) args[1], (PluginResult) args[0]);
                            return null;
                        case "loadUrl":
                            urls.add((String) args[0]);
                            return null;
                        case "getContext":
                            return activity;
                        case "getPreferences":
                            return preferences;
                        case "getPluginManager":
                            // The field is read on each call, so the proxy returns the manager
                            // assigned below even though the proxy exists first.
                            return this.pluginManager;
                        // Identity hashCode and equals keep these calls out of the default branch,
                        // which would return null where an int or boolean is needed.
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        // The true onload flag makes init() create both plugins now rather than on their first
        // exec.
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), List.of(
                new PluginEntry(SMART_LINK, WhrSmartLinkPlugin.class.getName(), true),
                new PluginEntry(SOCKET, SocketPluginImpl.class.getName(), true)));
        pluginManager.init();
    }

    /**
     * Calls an action as cordova.exec does; returns its callback id.
     */
    public String exec(String feature, String action, String jsonArgs) {
        // Ids are the feature name plus a counter, e.g. "WhrSmartLink1", then "WhrSocket2". The
        // counter is also used for service start ids, so no id repeats within one host.
        String callbackId = feature + ids.incrementAndGet();
        pluginManager.exec(feature, action, callbackId, jsonArgs);
        return callbackId;
    }

    /**
     * The action's result, waiting for it while the main looper runs.
     */
    public PluginResult result(String callbackId, long timeoutMillis) {
        return await(() -> results.get(callbackId), timeoutMillis);
    }

    /**
     * The first URL loaded into the WebView that starts with prefix, waiting for it.
     */
    public String url(String prefix, long timeoutMillis) {
        // URLs are searched in load order, and one loaded before this call also matches.
        return await(() -> urls.stream().filter(u -> u.startsWith(prefix)).findFirst().orElse(null), timeoutMillis);
    }

    public List<String> urls() {
        return urls;
    }

    /**
     * Runs what is due on the main looper, and starts and stops the services asked for.
     */
    @SuppressWarnings("unchecked")
    public void pump() {
        // Idle first, so posted work that asks for a service runs before the queue is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication application = Shadows.shadowOf(activity.getApplication());
        // getNextStartedService consumes the queue, so each start request is delivered exactly
        // once.
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            // One controller per service class. It is created on the first start, and later starts
            // only deliver another startCommand to the same instance.
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ids.incrementAndGet());
        }
        for (Intent intent; (intent = application.getNextStoppedService()) != null; ) {
            // A stop for a service never started here is ignored.
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        // Idle again, so work the services posted while starting or stopping runs before pump
        // returns.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Whatever supplier gives other than null, pumping meanwhile; null on timeout.
     */
    public <T> T await(Supplier<T> supplier, long timeoutMillis) {
        // Pumps at least once, even with a zero timeout. It returns the first non-null value, or
        // null once the deadline has passed.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            T value = supplier.get();
            if (value != null || System.currentTimeMillis() > end) {
                return value;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the result is null as on timeout.
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /**
     * "OK" or "ERROR" and the message, as JS would get them.
     */
    public static String describe(PluginResult result) {
        if (result == null) {
            return "(no result)";
        }
        // getStatus is the ordinal of PluginResult.Status, so it indexes values() to give names
        // like "OK" or "ERROR".
        String status = PluginResult.Status.values()[result.getStatus()].name();
        // String messages are shown as plain text; other types use the encoded message that is
        // sent to JS.
        String message = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
        return status + " " + message;
    }
}
