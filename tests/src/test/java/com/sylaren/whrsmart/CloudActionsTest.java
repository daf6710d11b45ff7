/*
 * Drives the smart-link plugin's cloud actions through Cordova against the local InfoCloudServer
 * that PluginTestBase starts, then checks the parsed answers, the server's device records and the
 * NettyClient singleton. QR decoding is checked for each shape of code, with and without a cloud
 * lookup. Binding and list fetching are checked for an accepted and a refused authorization. Each
 * action's result arrives from call as one "STATUS message" string.
 */
package com.sylaren.whrsmart;

import static com.sylaren.whrsmart.example.CordovaHost.SMART_LINK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.app.smartsocket.netty.NettyClient;
import com.cn.sylaren.iot.InfoCloudConstants;
import com.cn.sylaren.iot.model.DeviceInfo;
import com.sylaren.whrsmart.standins.InfoCloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudActionsTest extends PluginTestBase {

    /**
     * Splits an answer such as "OK {...}" at its first space: the JSON after it is parsed, and the
     * word before it is stored as "status". So "ERROR {...}" gives status ERROR next to the
     * decoded fields.
     */
    private JSONObject qr(String code, String detail) {
        String answer = call(SMART_LINK, "analysisQrcode", cloud.url(), code, detail);
        return JSONObject.parseObject(answer.substring(answer.indexOf(' ') + 1)).fluentPut("status", answer.split(" ")[0]);
    }

    @Test
    public void analysisQrcodeReadsEachKindOfCode() {
        // The m parameter carries model, mac and pcb platform: m=2_aabbccddeeff_3 yields modelId
        // 2, mac aabbccddeeff and pcbPlatformId 3, while brandId 2 comes from b=2.
        JSONObject url = qr("http://w.cn/d/?m=2_aabbccddeeff_3&t=1&b=2", "false");
        assertEquals("OK", url.getString("status"));
        assertEquals("aabbccddeeff", url.getString("mac"));
        assertEquals("whirlpool_smartlink", url.getString("type"));
        assertEquals("2", url.getString("modelId"));
        assertEquals(2, url.getIntValue("brandId"));
        assertEquals("3", url.getString("pcbPlatformId"));

        // A '#'-separated code is also accepted, with the mac taken from its first field; the
        // modelId is asserted as 4, a value not written in the code itself.
        JSONObject old = qr("aabbccddeeff#whirlpool#fridge#12#x1", "false");
        assertEquals("aabbccddeeff", old.getString("mac"));
        assertEquals("4", old.getString("modelId"));

        // A JSON code whose message holds "token;deviceId" is read as a share; the URL form with
        // verifycode and deviceId parameters yields the same deviceId.
        JSONObject share = qr("{\"message\":\"tok1;dev9\",\"success\":true}", "false");
        assertEquals("share", share.getString("type"));
        assertEquals("tok1", share.getString("token"));
        assertEquals("dev9", share.getString("deviceId"));
        assertEquals("dev9", qr("http://w.cn/d/?m=2&verifycode=tok1&deviceId=dev9", "false").getString("deviceId"));

        // A URL without the expected parameters gets status ERROR and type unknown, rather than
        // failing the action.
        JSONObject unknown = qr("http://w.cn/x", "false");
        assertEquals("ERROR", unknown.getString("status"));
        assertEquals("unknown", unknown.getString("type"));
    }

    @Test
    public void analysisQrcodeTellsWechatCodesAndNotEmptyOnes() {
        // Both kinds report ERROR, so the type is what tells WeChat links from unknown codes; an
        // empty code falls to unknown.
        JSONObject wechat = qr("http://weixin.qq.com/r/abc", "false");
        assertEquals("ERROR", wechat.getString("status"));
        assertEquals("wechat", wechat.getString("type"));
        assertEquals("unknown", qr("", "false").getString("type"));
    }

    @Test
    public void analysisQrcodeWithDetailAsksTheCloudAtTheGivenUrl() {
        // With detail "true" the action looks the model up on the cloud at the URL passed as its
        // second argument, so modelName and the androidboard type come from the server's reply.
        JSONObject detail = qr("http://w.cn/d/?m=4#aabbccddeeff", "true");
        assertEquals("OK", detail.getString("status"));
        assertEquals("BCD-401WMGBUW", detail.getString("modelName"));
        assertEquals("aabbccddeeff", detail.getString("mac"));
        assertEquals("whirlpool_androidboard", detail.getString("type"));
    }

    @Test
    public void bindBindsTheMacForTheUser() {
        // The stored record shows the logged-in user, latitude 31.2 and brandId 1 exactly as
        // passed in this argument list.
        String answer = call(SMART_LINK, "bind", "a1b2c3d4e5f6", cloud.url(), authorization, "2", "31.2", "121.5", "1");
        assertTrue(answer, answer.startsWith("OK {"));
        JSONObject device = cloud.device("a1b2c3d4e5f6");
        assertEquals(InfoCloudServer.USER_ID, device.getString("userId"));
        assertEquals("31.2", device.getString("latitude"));
        assertEquals("1", device.getString("brandId"));

        // An authorization the server does not know makes the bind fail with a "server error"
        // message.
        String refused = call(SMART_LINK, "bind", "a1b2c3d4e5f7", cloud.url(), "nobody", "2", "", "", "");
        assertTrue(refused, refused.startsWith("ERROR server error:"));
    }

    @Test
    public void getlistAndUpdateFillsNettyClient() {
        // The bind puts a device on the user's list, so getlistAndUpdate has something to copy
        // into NettyClient.
        call(SMART_LINK, "bind", "0a0b0c0d0e0f", cloud.url(), authorization, "2", "", "", "1");
        String answer = call(SMART_LINK, "getlistAndUpdate", cloud.url(), "false", "1", authorization);
        assertTrue(answer, answer.startsWith("OK {"));
        // Selecting the mac makes getTargetDevice return the listed entry, which holds the cloud's
        // key, IV and control address.
        NettyClient.getInstance().setTargetMac("0a0b0c0d0e0f");
        DeviceInfo held = NettyClient.getInstance().getTargetDevice();
        JSONObject device = cloud.device("0a0b0c0d0e0f");
        assertEquals(device.getString("accessKey"), held.getAccessKey());
        assertEquals(device.getString("accessIv"), held.getAccessIv());
        assertEquals("127.0.0.1", held.getControlIp());
        assertEquals(7001, held.getControlPort());

        // A URL that does not answer gives "get list error", yet the URL is still kept in
        // INFO_URL, so later cloud calls go to it.
        assertEquals("ERROR get list error", call(SMART_LINK, "getlistAndUpdate", cloud.url() + "missing/", "false", "1", authorization));
        assertEquals(cloud.url() + "missing/", InfoCloudConstants.INFO_URL);
    }
}
