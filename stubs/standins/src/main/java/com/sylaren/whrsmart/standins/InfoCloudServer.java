package com.sylaren.whrsmart.standins;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.MD5Utils;
import com.cn.sylaren.iot.InfoCloudConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the maker's info cloud: a plain, in-memory HTTP server on loopback that answers the
 * paths the cloud classes call with the shapes their callers parse. One user (USER, PASSWORD),
 * the models MODEL_WASHER (pairing 1) and MODEL_FRIDGE (pairing 2), devices bound by mac. A request
 * whose Authorization it does not know is refused with HTTP 401, except GetModelAndBind_V2, which
 * answers ["Timeout"] as its caller expects. It also takes the remote log's posts (/logstores/…).
 */
public class InfoCloudServer implements AutoCloseable {
    public static final String USER = "demo+home@example.com";
    public static final String PASSWORD = "demo-password";
    public static final String USER_ID = "1001";
    public static final String MODEL_WASHER = "2";
    public static final String MODEL_FRIDGE = "4";

    private final HttpServer server;
    private final String controlHost;
    private final int controlPort;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private final List<String> logPosts = new CopyOnWriteArrayList<>();
    private final AtomicInteger photos = new AtomicInteger();
    private final AtomicInteger deviceIds = new AtomicInteger(100);

    /**
     * Starts on a free port of 127.0.0.1; models point their control server at controlHost:controlPort.
     */
    public InfoCloudServer(String controlHost, int controlPort) throws IOException {
        this.controlHost = controlHost;
        this.controlPort = controlPort;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, ending in '/', that InfoCloudConstants.INFO_URL takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Signs USER in, as CheckLoginByPassword does; returns the authorization. */
    public String login() {
        String authorization = UUID.randomUUID().toString();
        sessions.put(authorization, USER_ID);
        return authorization;
    }

    /** The device bound under mac (its fields as GetBindDevice lists them), or null. */
    public JSONObject device(String mac) {
        return devices.get(mac);
    }

    /** The bodies of the log groups posted so far. */
    public List<String> logPosts() {
        return logPosts;
    }

    public int photos() {
        return photos.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
        if (body.indexOf('=') > 0 && !body.contains("Content-Disposition")) {
            form.putAll(parse(body));
        }
        String userId = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        Object answer;
        try {
            answer = answer(path, form, body, userId, exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (RuntimeException e) {
            answer = null;
        }
        byte[] bytes = (answer == null ? "refused" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 401 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer to one request, or null to refuse it. */
    private Object answer(String path, Map<String, String> form, String body, String userId, String authorization) {
        if (path.startsWith("logstores/")) {
            logPosts.add(body);
            return ok(null);
        }
        switch (path) {
            case InfoCloudConstants.URL_CRM_USERS_LOGIN:
                if (USER.equals(form.get("userName"))
                        && MD5Utils.string2MD5(PASSWORD).toUpperCase(Locale.ENGLISH).equals(form.get("userPwd"))) {
                    JSONObject user = new JSONObject();
                    user.put("authorization", login());
                    user.put("userId", USER_ID);
                    return ok(user);
                }
                return null;
            case InfoCloudConstants.URL_CRM_USERS_LOGOUT:
                return userId != null && sessions.remove(authorization) != null ? ok(null) : null;
            case InfoCloudConstants.URL_CRM_USERS_CheckLoginByAuthorization:
                return userId == null ? null : ok(userId);
            case "rest/Prd/S_Prd_Models/Query/":
                return model(form.get("modelId"));
            case InfoCloudConstants.URL_PRD_GET_MODEL_AND_BIND:
                if (userId == null) {
                    return "[\"Timeout\"]";
                }
                JSONObject bound = bind(form.get("mac"), form.get("modelId"), userId, form);
                return array("OK", bound.getString("deviceId"), bound.getString("accessKey"), bound.getString("accessIv"));
            case InfoCloudConstants.URL_PRD_BIND_FOR_AP:
                return userId == null ? null : ok(bind(form.get("mac"), form.get("modelId"), userId, form));
            case InfoCloudConstants.URL_PRD_REQUEST_BIND:
                return requestBind(form);
            case InfoCloudConstants.URL_PRD_BIND_MODEL_USER:
                JSONObject device = devices.get(form.get("mac"));
                return device != null && device.getString("userAuthorization").equals(authorization) ? ok(device.getString("deviceId")) : null;
            case InfoCloudConstants.UPDATE_PCBINFO_BY_MAC:
                JSONObject updated = userId == null ? null : devices.get(form.get("macAddr"));
                if (updated == null) {
                    return null;
                }
                for (String key : new String[]{"pcbPlatformId", "pcbPlatformModelHigh", "pcbPlatformModelLow", "pcbPlatformModelVersion"}) {
                    updated.put(key, form.get(key));
                }
                return ok(form.get("pcbPlatformModelVersion"));
            case InfoCloudConstants.URL_PRD_DEVICES:
                return userId == null ? null : deviceList(userId, form.get("brandId"));
            case InfoCloudConstants.URL_GET_LISTS_BY_MAC:
                JSONArray lists = new JSONArray();
                if (devices.containsKey(form.get("mac"))) {
                    lists.add(devices.get(form.get("mac")));
                }
                return ok(lists);
            case InfoCloudConstants.URL_PRD_UNBIND_FROM_APP:
                return userId != null && devices.remove(form.get("macAddr")) != null ? ok(null) : null;
            case InfoCloudConstants.URL_PRD_UNBIND_FROM_DEVICE:
                JSONObject own = devices.get(form.get("macAddr"));
                return own != null && own.getString("userAuthorization").equals(authorization)
                        && devices.remove(form.get("macAddr")) != null ? ok(null) : null;
            case InfoCloudConstants.URL_PRD_QUERY_FROM_DEVICE:
                if (userId == null) {
                    return null;
                }
                JSONArray modes = new JSONArray();
                for (JSONObject d : devices.values()) {
                    if (userId.equals(d.getString("userId"))) {
                        modes.add(obj("mac", d.getString("macAddr"), "mode", InfoCloudConstants.BINDMODE.BINDED.ordinal()));
                    }
                }
                return ok(modes);
            case InfoCloudConstants.URL_PRD_DEVICE_PHOTO:
                if (userId == null || !body.contains("name=\"imgUrl\"")) {
                    return null;
                }
                photos.incrementAndGet();
                return ok(null);
            case InfoCloudConstants.URL_ALI_STS_SERVICE:
                return userId == null ? null : ok(obj("accessKeyId", "sts-" + userId,
                        "accessKeySecret", UUID.randomUUID().toString(), "accessToken", UUID.randomUUID().toString()));
            default:
                return null;
        }
    }

    private JSONObject model(String modelId) {
        if (!MODEL_WASHER.equals(modelId) && !MODEL_FRIDGE.equals(modelId)) {
            return null;
        }
        JSONObject receive = new JSONObject(true);
        receive.put("type", "regex");
        // The frame's last two bytes: the program and the set temperature.
        receive.put("reg", "(?:[01]{8} )*([01]{8}) ([01]{8})");
        receive.put("regName", "[program,settemperature]");
        JSONObject description = new JSONObject(true);
        description.put("control_cloud_url", obj("ip", controlHost, "port", controlPort));
        description.put("receive", receive);
        JSONObject model = new JSONObject(true);
        model.put("modelId", modelId);
        model.put("modelName", MODEL_WASHER.equals(modelId) ? "DG-L8033BHCT" : "BCD-401WMGBUW");
        model.put("brandId", 1);
        model.put("pairing", MODEL_WASHER.equals(modelId) ? 1 : 2);
        model.put("deviceDescription", description);
        return model;
    }

    /** Binds mac to the user with a fresh 16-character key and iv. */
    private JSONObject bind(String mac, String modelId, String userId, Map<String, String> form) {
        JSONObject model = model(modelId == null || modelId.isEmpty() ? MODEL_WASHER : modelId);
        String keyIv = UUID.randomUUID().toString().replace("-", "");
        JSONObject device = new JSONObject(true);
        device.put("macAddr", mac);
        device.put("deviceId", String.valueOf(deviceIds.incrementAndGet()));
        device.put("userId", userId);
        device.put("accessKey", keyIv.substring(0, 16));
        device.put("accessIv", keyIv.substring(16));
        device.put("userAuthorization", UUID.randomUUID().toString());
        device.put("modelId", model.getString("modelId"));
        device.put("latitude", form.get("latitude"));
        device.put("longitude", form.get("longitude"));
        device.put("brandId", form.get("brandId"));
        device.put("mode", InfoCloudConstants.BINDMODE.BINDED.ordinal());
        device.put("prdModels", model);
        devices.put(mac, device);
        return device;
    }

    /**
     * RequestBindDevice: [device, the user's authorization, modelId, "controlIp:port"]. The token
     * is the authorization of the user who scanned the device's code; an unknown one leaves the
     * device with user "0". mode is BINDED when the device was already bound to that user.
     */
    private JSONArray requestBind(Map<String, String> form) {
        String token = form.get("token");
        String userId = sessions.getOrDefault(token, "0");
        JSONObject before = devices.get(form.get("mac"));
        boolean already = before != null && userId.equals(before.getString("userId"));
        JSONObject device = already ? before : bind(form.get("mac"), form.get("modelId"), userId, form);
        device.put("mode", already ? InfoCloudConstants.BINDMODE.BINDED.ordinal() : InfoCloudConstants.BINDMODE.NOT_BIND.ordinal());
        return array(device, token, device.getString("modelId"), controlHost + ":" + controlPort);
    }

    /** GetBindDevice: {"d":{"Table":{"rows":[{"prdDevices":{…}}, …]}}}. */
    private JSONObject deviceList(String userId, String brandId) {
        JSONArray rows = new JSONArray();
        for (JSONObject device : devices.values()) {
            if (userId.equals(device.getString("userId"))
                    && (brandId == null || brandId.isEmpty() || brandId.equals(device.getString("brandId")))) {
                rows.add(obj("prdDevices", device));
            }
        }
        return obj("d", obj("Table", obj("rows", rows, "total", rows.size())));
    }

    private static JSONObject ok(Object extObject) {
        JSONObject ret = new JSONObject(true);
        ret.put(InfoCloudConstants.RET_KEY.SUCCESS, true);
        ret.put(InfoCloudConstants.RET_KEY.CODE, InfoCloudConstants.CLOUD_CODE.SERVER_REQUEST_SUCCESS.getCode());
        ret.put(InfoCloudConstants.RET_KEY.EXT_MSG, extObject);
        return ret;
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject json = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    private static JSONArray array(Object... items) {
        return new JSONArray(new ArrayList<>(List.of(items)));
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }
}
