/*
 * Sends a Wi-Fi key to a listening device by encoding it into the destination addresses of small
 * UDP datagrams sent to port 9876, while each datagram carries the string "1". start launches a
 * UDPReqThread that calls startConfig in a loop until it is stopped, fails or times out. Each
 * round runs through sendDataWithType: it checks Wi-Fi state, calls PestConfig.startP, builds the
 * payload, then sends a pause header and the data two bytes per address. PestConfig's shared
 * ConfigProperty (scanning, errorId) and the isWorking flag let stop or an error end a round
 * between packets.
 */
package com.lanrivex.libs.oneshot.smart;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.lanrivex.common.helpers.ArrayHelp;
import com.lanrivex.libs.oneshot.GMTOneShot;
import com.lanrivex.libs.oneshot.GMTOneShotException;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class GMTUDPMulticastConfig implements ISmartConfig {

    static final String TAG = "GMTUDPMulticastConfig";

    /**
     * Milliseconds slept after each sent packet; the polling loops sleep ten times this.
     */
    private static final int SLEEP_TIME = 1;

    /**
     * Created only when isFirst is true and closed by stopConfig, which also resets isFirst so the
     * next round opens a new socket.
     */
    private DatagramSocket clientSocket;

    private boolean isFirst = true;

    private PestConfig pConfig;

    private ConfigProperty property;

    /**
     * Set true at the start of every round and false by stopConfig; sendData checks it before each
     * packet, so a stop ends the round at the next packet.
     */
    private boolean isWorking;

    private Context context;
    /**
     * Loop condition of UDPReqThread; cleared by stop.
     */
    private boolean isStart;

    /**
     * Sum of the lengths of all packs in the current round, sent in the last octet of the pause
     * address, so the byte cast keeps only its low 8 bits.
     */
    private int totalByteCount;

    /**
     * Second address octet of each packet; sendPause resets it to 0 and leaves it at 1, then each
     * data address takes and increments it, wrapping after 255 through the byte cast.
     */
    private int totalByteIndex;

    /**
     * Holds the first byte of a pair until its partner arrives; sendPerIndex (0 or 1) says how
     * many bytes are held.
     */
    private byte[] sendPerBytes = new byte[2];

    private int sendPerIndex;

    /**
     * Key passed to GMTOneShot.packageData on the type 1 path; the one-argument constructor uses a
     * fixed value.
     */
    private String m_strKeyVi = "";

    /**
     * Limit in seconds measured from time_start; values of 0 or less disable the check. For
     * example, 30 makes sendData throw error 104 once more than 30000 ms have passed.
     */
    private int timeout = -1;

    /**
     * Set once when UDPReqThread starts, so the timeout covers all rounds together, not each
     * round.
     */
    private long time_start;

    private long time_now;

    /**
     * When start supplies an SSID, it is used instead of the current connection's SSID, and the
     * BSSID checks are skipped.
     */
    private String param_ssid = null;

    /**
     * BSSID seen on the first round after a stop; later rounds must report the same one or fail
     * with error 102.
     */
    private String start_bssid = null;

    /**
     * Leaves context, pConfig and property null; start assigns them, so it must run before any
     * send or stop.
     */
    GMTUDPMulticastConfig() {
        this.clientSocket = null;
        this.pConfig = null;
        this.property = null;
        this.context = null;
        this.isWorking = false;
        this.isStart = false;
        this.totalByteCount = 0;
        this.totalByteIndex = 0;
        sendPerIndex = 0;
        timeout = -1;
        param_ssid = null;
    }

    /**
     * PestConfig is built here and its ConfigProperty is kept, so both objects read and write the
     * same scanning and errorId state.
     */
    public GMTUDPMulticastConfig(Context context, String strKeyVI) {
        Log.v("GMTUDPMulticastConfig", "constructor of GMTUDPMulticastConfig");
        this.context = context;
        this.pConfig = new PestConfig(this.context);
        this.property = this.pConfig.getProperty();
        m_strKeyVi = strKeyVI;
    }

    public GMTUDPMulticastConfig(Context context) {
        this.context = context;
        this.pConfig = new PestConfig(this.context);
        this.property = this.pConfig.getProperty();
        m_strKeyVi = "gmt-unilife_v1.0";
    }

    /**
     * Runs one type 1 round, where the key and the SSID are joined and passed through
     * GMTOneShot.packageData.
     */
    @Override
    public boolean startConfig(String key) throws OneShotException {
        Log.d("GMTUDPMulticastConfig", "start config");
        return sendDataWithType(key, (byte) 1);
    }

    /**
     * Clearing isWorking makes the next sendData return false, so sendPack throws "user stopped!"
     * and sendDataWithType returns false.
     */
    public void stopConfig() {
        this.start_bssid = null;
        this.isWorking = false;
        isFirst = true;
        if (this.clientSocket != null) {
            this.clientSocket.close();
        }
        this.pConfig.stopConfig();
    }

    // 包含数据分片
    private void sendPack(byte[] bs) throws Exception {
        for (byte b : bs) {
            if (!this.sendByte(b)) {
                throw new Exception("user stopped!");
            }
        }
    }

    /**
     * Only every second byte produces a datagram. For example, bytes 0x41 and 0x42 with
     * totalByteIndex at 1 go to address octets 0xef, 0x01, 0x41, 0x42, and the index moves to 2.
     */
    private boolean sendByte(byte b) throws Exception {
        // 两个字节放到sendPerBytes里一起发送
        if (sendPerIndex == 0) {
            sendPerBytes[sendPerIndex] = b;
            sendPerIndex++;
            return true;
        } else {
            sendPerBytes[sendPerIndex] = b;
            sendPerIndex = 0;
            byte[] sendData = "1".getBytes();
            InetAddress IPAddress = InetAddress.getByAddress(new byte[]{(byte) 0xef, (byte) totalByteIndex++,
                    sendPerBytes[0], sendPerBytes[1]});
            return this.sendData(sendData, IPAddress);
        }

    }

    /**
     * Flushes an odd byte left in sendPerBytes, padding the fourth octet with 0; with 5 data
     * bytes, two pairs go out in sendByte and the fifth goes out here.
     */
    private boolean sendLastByte() throws Exception {

        if (sendPerIndex == 1) {
            byte[] sendData = "1".getBytes();
            InetAddress IPAddress = InetAddress.getByAddress(new byte[]{(byte) 0xef, (byte) totalByteIndex++,
                    sendPerBytes[0], (byte) 0});
            if (!this.sendData(sendData, IPAddress)) {
                return false;
            }
        }
        sendPerIndex = 0;
        return true;
    }

    // length - 为pause的次数
    private boolean sendPause(int length) throws Exception {
        byte[] sendData = "1".getBytes();
        totalByteIndex = 0;
        InetAddress IPAddress = InetAddress.getByAddress(new byte[]{(byte) 0xef, (byte) totalByteIndex, (byte) 0x64,
                (byte) totalByteCount});
        for (int i = 0; i < length; i++) {
            if (!this.sendData(sendData, IPAddress)) {
                return false;
            }
        }
        totalByteIndex++;
        return true;
    }

    /**
     * While property.scanning is true, waits in 10 ms steps, checking stop, errorId and timeout on
     * each pass. It checks all three again before the send, so a stop or error always wins over
     * sending.
     */
    private boolean sendData(byte sendData[], InetAddress IPAddress) throws Exception {
        Calendar c = null;
        while (this.property.scanning) {
            if (!this.isWorking) {
                return false;
            }
            if (this.property.errorId > 0) {
                throw new OneShotException(this.property.errorId);
            }
            if (timeout > 0) {
                c = Calendar.getInstance();
                time_now = c.getTimeInMillis();
                if (time_now - time_start > timeout * 1000) {
                    throw new OneShotException(104);
                }
            }
            Thread.sleep(SLEEP_TIME * 10);
        }
        if (timeout > 0) {
            c = Calendar.getInstance();
            time_now = c.getTimeInMillis();
            if (time_now - time_start > timeout * 1000) {
                throw new OneShotException(104);
            }
        }
        if (!this.isWorking) {
            return false;
        }
        if (this.property.errorId > 0) {
            throw new OneShotException(this.property.errorId);
        }

        try {
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, 9876);
            this.clientSocket.send(sendPacket);
        } catch (SocketException e) {
        }

        // 每次发送后延时
        Thread.sleep(SLEEP_TIME);

        return true;
    }

    /**
     * Returns the platform API level, or 0 if reading it throws.
     */
    private int getAndroidSDKVersion() {
        int version = 0;
        try {
            version = Integer.valueOf(Build.VERSION.SDK_INT);
        } catch (NumberFormatException e) {
            Log.e(e.toString(), e.getMessage());
        }
        return version;
    }

    /**
     * Runs a type 0x08 round: the key's bytes from PackManager.getBytes, followed by a one-byte
     * pack holding the type.
     */
    @Override
    public boolean sendData(String key) {
        return this.sendDataWithType(key, (byte) 0x08);
    }
    /**
     * Performs one full round and returns false when Wi-Fi is unavailable, when packaging fails or
     * when the round is stopped. OneShotException errors are thrown to the caller.
     */
    private boolean sendDataWithType(String key, byte type) {
        this.isWorking = true;
        // Clears any error left from the previous round so it does not abort this one.
        this.property.errorId = 0;
        WifiManager wifimanager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager returns false without setting an error, while disabled Wi-Fi below
        // throws error 101.
        if (wifimanager == null) {
            return false;
        }

        if (!wifimanager.isWifiEnabled()) {
            this.property.errorId = 101;
            throw new OneShotException(this.property.errorId);
        }
        if (wifimanager.isWifiEnabled()) {
            // startP receives the same ssid (possibly null), key and type before any UDP packet is
            // sent.
            this.pConfig.startP(wifimanager, this.param_ssid, key, type);
        }

        String ssid = null;
        if (this.param_ssid == null) {
            if (wifimanager.isWifiEnabled()) {
                WifiInfo info = wifimanager.getConnectionInfo();
                // 直接null,直接抛出异常
                if (null == info) {
                    this.property.errorId = 102;
                    throw new OneShotException(this.property.errorId);
                }
                // BSSID为空时抛出异常
                String tempBSSID = info.getBSSID();
                if (null == tempBSSID || "".equals(tempBSSID)) {
                    this.property.errorId = 102;
                    throw new OneShotException(this.property.errorId);
                }
                // 记录初始bssid，发送第一个包时
                if (null == this.start_bssid) {
                    this.start_bssid = tempBSSID;
                } else {
                    // A BSSID that differs from the first round's, compared without regard to
                    // case, fails with 102.
                    if (!this.start_bssid.equalsIgnoreCase(tempBSSID)) {
                        this.property.errorId = 102;
                        throw new OneShotException(this.property.errorId);
                    }
                }

                ssid = info.getSSID();
                int sdkver = getAndroidSDKVersion();
                // The quotes are stripped only when both ends are quoted; an unquoted SSID is used
                // as returned.
                if (sdkver > 16 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    // API 17 及以上需要手工去掉ssid两头的引号
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
            }
        } else {
            ssid = this.param_ssid;
        }
        PackManager pManager = new PackManager(this.property);
        ArrayList<byte[]> packs = new ArrayList<byte[]>();

        if (type == 1) {
            // 添加数据
            try {
                // Key bytes come first, then SSID bytes, both in the default charset.
                byte[] payload = ArrayHelp.Join(key.getBytes(), ssid.getBytes());
                payload = GMTOneShot.getInstance().packageData(this.m_strKeyVi, payload);
                Log.v("GMTUDPMulticastConfig", Arrays.toString(payload));
                packs.add(payload);
            } catch (GMTOneShotException e) {
                e.printStackTrace();
                return false;
            }

        } else {
            // Data and type alternate in the list, matching the pairing that
            // PackManager.preparePacks expects.
            packs.add(pManager.getBytes(key));
            packs.add(new byte[] { type });
        }

        // 数据长度
        this.totalByteCount = 0;
        // For example, type 0x08 with key "abc" gives 3 + 1 = 4.
        for (byte[] bs : packs) {
            totalByteCount += bs.length;
        }
        try {
            if (this.isFirst) {
                this.isFirst = false;
                this.clientSocket = new DatagramSocket();
            }

            // Six pause packets come before the data, each carrying the total length.
            if (!sendPause(6)) {
                throw new Exception("user stopped!");
            }
            for (byte[] bs : packs) {
                sendPack(bs);
            }
            // 发送最后一位
            sendLastByte();

        } catch (OneShotException e1) {
            e1.printStackTrace();
            throw e1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Builds a fresh PestConfig on each start, stores the SSID override and the timeout in
     * seconds, and runs the rounds on a new background thread.
     */
    public void start(String ssid, String pwd, int timeout, Context ctx) {
        this.context = ctx;
        this.isStart = true;
        this.param_ssid = ssid;
        this.timeout = timeout;

        this.pConfig = new PestConfig(this.context);
        this.property = this.pConfig.getProperty();
        UDPReqThread t = new UDPReqThread(pwd);
        new Thread(t).start();
    }

    public void stop() {
        this.isStart = false;
        this.stopConfig();
    }

    /**
     * Repeats rounds with a 10 ms gap until isStart is cleared or a round returns false. Any
     * exception ends the loop, and finally calls stop, which closes the socket and stops
     * PestConfig.
     */
    class UDPReqThread implements Runnable {

        private String psw;

        public UDPReqThread(String pwd) {
            this.psw = pwd;
        }

        public void run() {
            Calendar c = Calendar.getInstance();
            time_start = c.getTimeInMillis();
            try {
                while (isStart) {
                    if (!startConfig(this.psw)) {
                        break;
                    }
                    Thread.sleep(SLEEP_TIME * 10);
                }
            } catch (OneShotException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                stop();
            }
        }
    }
}
