/*
 * Checks remote logging switched on by the enableAliLog action. Once a token is accepted, Logger
 * lines at info and above are posted to the local cloud's log endpoint, prefixed with the user id;
 * debug lines are not. Switching remote logging off stops info lines. host.await polls each
 * condition until it is non-null or the wait runs out.
 */
package com.sylaren.whrsmart;

import static com.sylaren.whrsmart.example.CordovaHost.SMART_LINK;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.aliyun.LogUtils2AliLog;
import com.aliyun.sls.android.sdk.LOGClient;
import com.orhanobut.logger.Logger;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RemoteLogTest extends PluginTestBase {

    private String posted(String text) {
        // Returns the first recorded post containing the text, polling for up to five seconds.
        return host.await(() -> cloud.logPosts().stream().filter(p -> p.contains(text)).findFirst().orElse(null), 5000);
    }

    private void enableAliLog(String token, String enable) {
        // exec does not wait for a result; the test polls for the effects instead.
        host.exec(SMART_LINK, "enableAliLog", new JSONArray().put("u-42").put(token).put(enable).toString());
    }

    @Test
    public void enableAliLogSendsInfoAndAboveWithTheUserId() throws Exception {
        String url = cloud.url();
        // The log client's endpoint is the cloud URL without its last character.
        System.setProperty(LOGClient.ENDPOINT_PROPERTY, url.substring(0, url.length() - 1));
        // getlistAndUpdate also sets INFO_URL to this URL, so later cloud calls reach the local
        // server.
        call(SMART_LINK, "getlistAndUpdate", url, "false", "1", authorization);
        // A token the cloud refuses leaves remote logging free to start with the next one.
        enableAliLog("expired", "true");
        enableAliLog(authorization, "true");
        // The static logClient is read by reflection; it becomes non-null once remote logging has
        // started.
        Field client = LogUtils2AliLog.class.getDeclaredField("logClient");
        client.setAccessible(true);
        assertNotNull(host.await(() -> {
            try {
                return client.get(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 5000));
        // The STS secret must not appear in the Android log.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("accessKeySecret")));

        Logger.d("debug line 1");
        Logger.i("info line 1");
        assertNotNull(posted("userId=u-42 info line 1"));
        assertFalse(cloud.logPosts().stream().anyMatch(p -> p.contains("debug line 1")));

        enableAliLog(authorization, "false");
        Logger.i("info line 2");
        // Remote output is switched on directly on Logger here and switched off at the end, so
        // later tests start with it off.
        Logger.setEnableRemote(true);
        Logger.w("warn line 3");
        assertNotNull(posted("userId=u-42 warn line 3"));
        assertFalse(cloud.logPosts().stream().anyMatch(p -> p.contains("info line 2")));
        Logger.setEnableRemote(false);
    }
}
