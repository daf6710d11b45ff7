package com.sylaren.whrsmart;

import com.cn.sylaren.app.bluetooth.BluetoothUtils;
import com.cn.sylaren.app.smartsocket.netty.ssl.SecureNettySslContextFactory;
import com.cn.sylaren.app.wifiutils.WifiNetworkUtils;
import com.cn.sylaren.iot.InfoCloudConstants;
import com.sylaren.whrsmart.example.CordovaHost;
import com.sylaren.whrsmart.standins.InfoCloudServer;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;

/**
 * The plugins in Cordova on Robolectric, with the info cloud stand-in on loopback.
 */
abstract class PluginTestBase {
    protected CordovaHost host;
    protected InfoCloudServer cloud;
    protected String authorization;

    @Before
    public void startHost() throws Exception {
        // Singletons that keep the first test's Android services; each test has a new phone.
        for (Class<?> type : new Class<?>[]{WifiNetworkUtils.class, BluetoothUtils.class}) {
            // Reflection resets each singleton's instance field, so it is built again on the new
            // phone.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Cleared because tests set this static URL and no test may inherit it from another.
        InfoCloudConstants.INFO_URL = null;
        cloud = new InfoCloudServer("127.0.0.1", 7001);
        authorization = cloud.login();
        host = new CordovaHost();
    }

    @After
    public void stopCloud() {
        cloud.close();
    }

    /** Drops the TLS context that SecureNettySslContextFactory keeps, so the next one is built anew. */
    static void forgetTlsContext() throws ReflectiveOperationException {
        Field cached = SecureNettySslContextFactory.class.getDeclaredField("clientContext");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    /** Runs the action and returns "OK message" or "ERROR message", as JS gets them. */
    protected String call(String feature, String action, Object... args) {
        String id = host.exec(feature, action, new JSONArray(Arrays.asList(args)).toString());
        // Waits up to 15 seconds for the plugin result before describing it.
        PluginResult result = host.result(id, 15000);
        return CordovaHost.describe(result);
    }
}
