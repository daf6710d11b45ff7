package com.sylaren.whrsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.StsService;
import com.cn.sylaren.iot.InfoCloudConstants;
import com.cn.sylaren.iot.cloud.CrmUsers;
import com.cn.sylaren.iot.cloud.PrdDevicePhotosUtils;
import com.cn.sylaren.iot.cloud.PrdDevices;
import com.cn.sylaren.iot.cloud.PrdModels;
import com.cn.sylaren.iot.model.DeviceInfo;
import com.cn.sylaren.iot.model.UserInfo;
import com.sylaren.whrsmart.standins.InfoCloudServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CloudLibraryTest {
    private InfoCloudServer cloud;
    private String authorization;

    @Before
    public void start() throws Exception {
        // Port 7001 matches the control port that requestBindDeviceThenBindModelAndUser expects on
        // the bound device.
        cloud = new InfoCloudServer("127.0.0.1", 7001);
        authorization = cloud.login();
        // INFO_URL is static, so it is set anew before each test; the last test sets it to null.
        InfoCloudConstants.INFO_URL = cloud.url();
    }

    @After
    public void stop() {
        cloud.close();
    }

    @Test
    public void usersLogInCheckAndLogOut() throws Exception {
        Answer login = new Answer();
        CrmUsers.login(InfoCloudServer.USER, InfoCloudServer.PASSWORD, login);
        // Answers start with "ok:" or "error:"; substring(3) drops the three-character "ok:" so
        // the rest parses as JSON, and the session authorization is read from its extObject.
        String session = JSONObject.parseObject(login.get().substring(3)).getJSONObject("extObject").getString("authorization");
        Answer wrong = new Answer();
        CrmUsers.login(InfoCloudServer.USER, "wrong", wrong);
        assertTrue(wrong.get().startsWith("error:"));

        // The fresh session checks as logged in until logout, after which the same check reports
        // an error.
        Answer check = new Answer();
        CrmUsers.checkLoginByAuthorization(session, check);
        assertTrue(check.get().startsWith("ok:"));
        Answer logout = new Answer();
        CrmUsers.logout(session, logout);
        assertTrue(logout.get().startsWith("ok:"));
        Answer after = new Answer();
        CrmUsers.checkLoginByAuthorization(session, after);
        assertTrue(after.get().startsWith("error:"));
    }

    @Test
    public void requestBindDeviceThenBindModelAndUser() throws Exception {
        DeviceInfo device = new DeviceInfo();
        device.setMac("112233445566");
        device.setToken(authorization);
        device.setModelId(InfoCloudServer.MODEL_WASHER);
        device.setBindMainUser(new UserInfo());
        Answer answer = new Answer();
        // The one Answer receives the step-one code and then the step-two code, read here in that
        // order.
        assertTrue(PrdDevices.RequestBindDevice(device, answer));
        String step1 = answer.get();
        assertTrue(step1, step1.contains("\"code\":" + InfoCloudConstants.CLOUD_CODE.BIND_STEP1_OK.getCode()));
        String step2 = answer.get();
        assertTrue(step2, step2.contains("\"code\":" + InfoCloudConstants.CLOUD_CODE.BIND_STEP2_OK.getCode()));
        // After step two, the DeviceInfo passed in holds the server's access key, the main user's
        // id and the control port.
        assertEquals(cloud.device("112233445566").getString("accessKey"), device.getAccessKey());
        assertEquals(InfoCloudServer.USER_ID, device.getBindMainUser().getUserId());
        assertEquals(7001, device.getControlPort());
    }

    @Test
    public void devicesAreListedUpdatedAndUnbound() throws Exception {
        Answer bind = new Answer();
        // Both binds share one Answer, so the two gets wait for both replies before the devices
        // are used.
        PrdDevices.bindForAp(authorization, "aa0000000001", "2", "", "", "1", bind);
        PrdDevices.bindForAp(authorization, "aa0000000002", "2", "", "", "1", bind);
        bind.get();
        bind.get();
        DeviceInfo device = new DeviceInfo();
        device.setMac("aa0000000001");
        // This pcb version is what updatePCBInfoByMac sends; the reply echoes "7" in extObject.
        device.setPcbPlatformModelVersion("7");
        UserInfo user = new UserInfo();
        user.setAuthorization(authorization);
        device.setBindMainUser(user);

        Answer lists = new Answer();
        PrdDevices.getListsByMac(device, lists);
        assertTrue(lists.get().contains("aa0000000001"));
        Answer pcb = new Answer();
        PrdDevices.updatePCBInfoByMac(device, pcb);
        assertEquals("7", JSONObject.parseObject(pcb.get().substring(3)).getString("extObject"));
        Answer mode = new Answer();
        // getDeviceMode lists the user's devices, so the second bound mac shows up as well.
        PrdDevices.getDeviceMode(authorization, mode);
        assertTrue(mode.get().contains("aa0000000002"));

        Answer fromApp = new Answer();
        // Unbinding from the app uses the user's authorization. Unbinding from the device uses the
        // userAuthorization stored on the device record. Either way the record is gone afterwards.
        PrdDevices.unBindFromApp("aa0000000001", authorization, fromApp);
        assertTrue(fromApp.get().startsWith("ok:"));
        assertNull(cloud.device("aa0000000001"));
        Answer fromDevice = new Answer();
        PrdDevices.unBindFromDevice("aa0000000002", cloud.device("aa0000000002").getString("userAuthorization"), fromDevice);
        assertTrue(fromDevice.get().startsWith("ok:"));
        assertNull(cloud.device("aa0000000002"));
    }

    @Test
    public void modelsAnswerTimeoutForAnUnknownUser() throws Exception {
        Answer answer = new Answer();
        // An unknown user gets no bind, and the library reports "error:time out" rather than a
        // server error.
        PrdModels.getModelAndBind("nobody", "aa0000000003", "2", "", "", "", "", answer);
        assertEquals("error:time out", answer.get());
    }

    @Test
    public void photosTokensAndAnUnsetUrl() throws Exception {
        Path photo = Files.createTempFile("photo", ".jpg");
        // The four bytes begin with the JPEG start marker. A second upload with an unknown
        // authorization is refused, leaving one stored photo.
        Files.write(photo, new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2});
        assertTrue(PrdDevicePhotosUtils.uploadPhoto(photo.toString(), 1, 0, authorization));
        assertFalse(PrdDevicePhotosUtils.uploadPhoto(photo.toString(), 1, 0, "nobody"));
        assertEquals(1, cloud.photos());

        Answer token = new Answer();
        // The server forms the token's accessKeyId as "sts-" plus the user id.
        assertTrue(StsService.requestToken(authorization, token));
        assertEquals("sts-" + InfoCloudServer.USER_ID,
                JSONObject.parseObject(token.get().substring(3)).getJSONObject("extObject").getString("accessKeyId"));

        // With INFO_URL null, login returns false.
        InfoCloudConstants.INFO_URL = null;
        assertFalse(CrmUsers.login(InfoCloudServer.USER, InfoCloudServer.PASSWORD, new Answer()));
    }
}
