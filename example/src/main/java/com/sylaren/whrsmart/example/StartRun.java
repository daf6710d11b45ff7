package com.sylaren.whrsmart.example;

import com.aliyun.sls.android.sdk.LOGClient;
import com.sylaren.whrsmart.standins.BleModule;
import com.sylaren.whrsmart.standins.ControlServer;
import com.sylaren.whrsmart.standins.InfoCloudServer;
import com.sylaren.whrsmart.standins.OneKeyDevice;
import com.sylaren.whrsmart.standins.WifiModule;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The run itself, inside Robolectric: the stand-ins on loopback, the phone on Wi-Fi "Home-24"
 * (2.4 GHz, gateway 127.0.0.1) and seeing the module's access point "WHR-AP-1", Bluetooth on with
 * the BLE module "WHR-BLE" (11:22:33:44:55:66) in range and "WHR-SPEAKER" connected, then each action of the file in turn. For each it prints the
 * action, the callback's status and message, and each javascript: URL the plugins loaded.
 * Placeholders in the args: ${INFO_URL}, ${AUTHORIZATION}, ${CONTROL_HOST}, ${CONTROL_PORT},
 * ${CONTROL_TLS_PORT}. After a startConfig action the one-key appliance announces itself.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
    static final String ACTIONS_PROPERTY = "whrsmart.actions";
    private static final long ANSWER_MILLIS = 8000;

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty(ACTIONS_PROPERTY)), StandardCharsets.UTF_8);
        // Resources close in reverse order when the run ends. The cloud is given the control
        // server's port.
        try (ControlServer control = new ControlServer();
             InfoCloudServer cloud = new InfoCloudServer("127.0.0.1", control.port());
             WifiModule module = new WifiModule("a0b1c2d3e4f5", new byte[]{3, 1, 2, 9})) {
            String url = cloud.url();
            // The endpoint is the cloud URL minus its last character. It is set before the host
            // creates the plugins.
            System.setProperty(LOGClient.ENDPOINT_PROPERTY, url.substring(0, url.length() - 1));
            CordovaHost host = new CordovaHost();
            // Phone state is set after the host exists, because it needs the host's activity as
            // context.
            Phone.wifi(host.activity, "Home-24", "00:11:22:33:44:55", 2412, "127.0.0.1");
            Phone.scan(host.activity, "Home-24", "[WPA2-PSK-CCMP][ESS]", "WHR-AP-1", "[ESS]");
            Phone.bluetooth(host.activity, true);
            Phone.connectedAudioDevice(host.activity, "22:33:44:55:66:77", "WHR-SPEAKER");
            new BleModule(host.activity, "11:22:33:44:55:66", "WHR-BLE", "e0e1e2e3e4e5", "127.0.0.1");
            String authorization = cloud.login();
            OneKeyDevice appliance = new OneKeyDevice("d0e1f2a3b4c5");
            int seen = 0;
            for (String line : lines) {
                // Blank lines and lines starting with # are skipped.
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                // At most three fields are split off, so spaces inside the JSON args survive. A
                // line needs at least a feature and an action.
                String[] parts = line.trim().split("\\s+", 3);
                // Without args, an empty JSON array is sent. Placeholders are replaced literally.
                String args = (parts.length > 2 ? parts[2] : "[]")
                        .replace("${INFO_URL}", url)
                        .replace("${AUTHORIZATION}", authorization)
                        .replace("${CONTROL_HOST}", "127.0.0.1")
                        .replace("${CONTROL_PORT}", String.valueOf(control.port()))
                        .replace("${CONTROL_TLS_PORT}", String.valueOf(control.tlsPort()));
                System.out.println("> " + parts[0] + "." + parts[1] + " " + args);
                String callbackId = host.exec(parts[0], parts[1], args);
                // The appliance announces 300 ms after startConfig is issued, and before its
                // result is awaited.
                if ("startConfig".equals(parts[1])) {
                    Thread.sleep(300);
                    appliance.announce(); // the appliance joined the home network
                }
                PluginResult result = host.result(callbackId, ANSWER_MILLIS);
                System.out.println("  " + (result == null ? "(no callback)" : CordovaHost.describe(result)));
                // The supplier never gives a value, so this just pumps for about 300 ms to catch
                // late URL loads.
                host.await(() -> null, 300);
                // seen carries over between actions, so each URL is printed once, under the action
                // it followed.
                for (; seen < host.urls().size(); seen++) {
                    System.out.println("  " + host.urls().get(seen));
                }
            }
        }
    }
}
