/*
 * Reads the phone's Wi-Fi state through one WifiManager held in static state and turns it into the
 * values a device-pairing flow needs: SSID, frequency band, gateway and phone IP, phone MAC, and
 * numeric auth and encryption codes for a given SSID. getInstance must run first, because it alone
 * stores the WifiManager, taken from the context of the first call; later calls reuse that manager
 * whatever context they pass. getWifiInfo gathers the connection fields into a WhrWifiInfo, while
 * getAuthMode and getEncryptMode walk the latest scan results. The deprecated unpackageData
 * methods turn the phone MAC into bytes and pass it with the data to a native routine.
 */
package com.cn.sylaren.app.wifiutils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.lanrivex.libs.oneshot.GMTOneShotException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * 跟WIFI有关的系统工具类
 */
@SuppressWarnings("WeakerAccess")
public  class WifiNetworkUtils {

    private static String TAG = WifiNetworkUtils.class.getSimpleName();
    private static WifiManager wifiManager;
    private static WifiNetworkUtils instance = null;

    public static WifiNetworkUtils getInstance(Context context) {
        if (instance == null) {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            instance = new WifiNetworkUtils();
        }
        return instance;
    }

    private WifiNetworkUtils() {

    }

    /**
     * 6.0以上默认不能获取mac地址
     * 系统中容易获得mac地址Wifi信息
     *
     * @return WIFI信息
     */
    public WhrWifiInfo getWifiInfo() {
        // When Wi-Fi is off, only the SSID (left empty), gateway, IP and MAC are set; frequency
        // and the 5G flag keep whatever WhrWifiInfo starts with.
        WhrWifiInfo ret = new WhrWifiInfo();
        String mConnectedSsid = "";

        // WIFI已打开时读取connectionInfo的SSID，为空则取扫描结果的第一个
        if (wifiManager.isWifiEnabled()) {
            mConnectedSsid = wifiManager.getConnectionInfo().getSSID();
            if (null == mConnectedSsid){
                mConnectedSsid = wifiManager.getScanResults().get(0).SSID;
            }
            int iLen = mConnectedSsid.length();
            // Android reports a UTF-8 SSID wrapped in double quotes, so one surrounding pair is
            // removed: a quoted Home becomes Home, and an unquoted name is kept as it is.
            if (mConnectedSsid.startsWith("\"") && mConnectedSsid.endsWith("\"")) {
                mConnectedSsid = mConnectedSsid.substring(1, iLen - 1);
            }

            // Stays -1 below API 21, so is5GHzWifi returns false there.
            int frequency = -1;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                frequency = wifiManager.getConnectionInfo().getFrequency();
            ret.setFrequency(frequency);
            ret.setIs5G(is5GHzWifi(frequency));

        }

        //使用WIFI管理器获取wifi信息
        ret.setSsid(mConnectedSsid);
        ret.setGateway(getGateway());
        ret.setIpAddress(getIpAddress());
        ret.setMac(getMacAddress());

        return ret;
    }

    private boolean is5GHzWifi(int frequency) {
        // Open interval in MHz: 5180 gives true, 2437 gives false, and -1 gives false.
        return frequency > 4900 && frequency < 5900;
    }

    /**
     * Returns a code for the first scan result whose SSID equals ssid exactly and that has some
     * security; an open match is recorded but the scan goes on. No match at all gives 0, the same
     * code as open or WEP.
     */
    public int getAuthMode(String ssid) {
        String auth = "";
        byte authmode = 0;

        //扫描当前设备所能搜到的所有WIFI热点
        List<ScanResult> scanResultlist = wifiManager.getScanResults();

        int iLen = scanResultlist.size();
        //对当前扫描到的所有WIFI热点进行逐个扫描
        for (int i = 0; i < iLen; i++) {
            ScanResult AccessPoint = scanResultlist.get(i);

            //匹配SSID。如果匹配其中一个，就返回。
            if (AccessPoint.SSID.equals(ssid)) {
                // WPA2-PSK does not contain the substring WPA-PSK, so wpa and wpa2 are
                // independent; capabilities [WPA-PSK-CCMP][WPA2-PSK-CCMP] set both and take the
                // combined branch, returning 9.
                boolean wpa = AccessPoint.capabilities.contains("WPA-PSK");
                boolean wpa2 = AccessPoint.capabilities.contains("WPA2-PSK");
                boolean wpa_eap = AccessPoint.capabilities.contains("WPA-EAP");
                boolean wpa2_eap = AccessPoint.capabilities.contains("WPA2-EAP");

                Log.d("[BSC]WifiUtils", "getAuthMode AccessPoint.capabilities =" + AccessPoint.capabilities + ".");
                // Order matters: WEP is tested first, then each combined case before its single
                // ones, so an AP offering both modes is never reported as only one of them.
                if (AccessPoint.capabilities.contains("WEP")) {// open,WEP
                    auth = "OPEN-WEP";
                    authmode = 0;
                    break;
                } else if (wpa && wpa2) {
                    auth = "WPA-PSK WPA2-PSK";
                    authmode = 9;
                    break;
                } else if (wpa2) {
                    auth = "WPA2-PSK";
                    authmode = 7;
                    break;
                } else if (wpa) {
                    auth = "WPA-PSK";
                    authmode = 4;
                    break;
                } else if (wpa_eap && wpa2_eap) {
                    auth = "WPA-EAP WPA2-EAP";
                    authmode = 8;
                    break;
                } else if (wpa2_eap) {
                    auth = "WPA2-EAP";
                    authmode = 6;
                    break;
                } else if (wpa_eap) {
                    auth = "WPA-EAP";
                    authmode = 3;
                    break;
                } else {
                    auth = "OPEN";
                    authmode = 0;
                    // 不能直接break。因为有可能后面能匹配当前的连接SSID，而且还能匹配上有密码的校验。
                }
            }
        }

        Log.d("[BSC]WifiUtils", "getAuthMode Auth Mode=" + authmode + " ,authString=" + auth);
        return authmode;
    }

    /**
     * Unlike getAuthMode, every matching scan result is applied in turn and the last one wins; 99
     * is returned when no SSID matches or no test hits.
     */
    public int getEncryptMode(String ssid) {
        byte encryptmode = 99;

        //扫描当前设备所能搜到的所有WIFI热点
        List<ScanResult> scanResultlist = wifiManager.getScanResults();
        int iLen = scanResultlist.size();

        //对当前扫描到的所有WIFI热点进行逐个扫描
        for (int i = 0; i < iLen; i++) {
            ScanResult AccessPoint = scanResultlist.get(i);

            //匹配SSID，后面匹配到的加密方式覆盖前面的
            if (AccessPoint.SSID.equals(ssid)) {
                Log.d("[BSC]WifiUtils", "getEncryptMode AccessPoint.capabilities = " + AccessPoint.capabilities + ".");
                // The tests are not exclusive, and later ones override earlier ones:
                // [WPA2-PSK-CCMP+TKIP][ESS] sets 4 for TKIP, then 6 for CCMP, then 8 for
                // CCMP+TKIP. Only capabilities exactly equal to [ESS] give 1.
                if (AccessPoint.capabilities.contains("WEP")) {
                    encryptmode = 0;
                }
                if (AccessPoint.capabilities.equals("[ESS]")) {
                    encryptmode = 1;
                }
                if (AccessPoint.capabilities.contains("TKIP")) {
                    encryptmode = 4;
                }
                if (AccessPoint.capabilities.contains("CCMP")) {
                    encryptmode = 6;
                }
                if (AccessPoint.capabilities.contains("CCMP+TKIP")) {
                    encryptmode = 8;
                }
            }
        }

        Log.d("[BSC]WifiUtils", "getEncryptMode encryptMode=" + encryptmode);
        return encryptmode;
    }
    /**
     * 获取当前连接的wifi路由器的网关IP
     *
     * @return 网关IP
     */
    private String getGateway() {
        String gateWay;
        if (wifiManager == null) {
            Log.e(TAG, "wifiManager has not been set");
            gateWay = "";
        } else {
            // DhcpInfo.gateway is an int with the first octet in the low byte, which is the order
            // intToInetAddress expects.
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            // gateway为int型
            int gateway = dhcpInfo.gateway;
            // 需要将gateway转化为InetAddress型
            InetAddress inetAddress = intToInetAddress(gateway);
            if (inetAddress != null) {
                gateWay = inetAddress.getHostAddress();
            } else {
                gateWay = "";
            }
        }
        return gateWay;
    }

    private static InetAddress intToInetAddress(int hostAddress) {
        // The low byte becomes the first octet: 0x0101A8C0 gives C0 A8 01 01, which is
        // 192.168.1.1. A value of 0 gives 0.0.0.0.
        byte[] addressBytes = {(byte) (255 & hostAddress), (byte) (255 & hostAddress >> 8),
                (byte) (255 & hostAddress >> 16), (byte) (255 & hostAddress >> 24)};

        try {
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            // getByAddress throws only for an array of illegal length, and this array always has
            // four bytes.
            throw new AssertionError();
        }
    }

    /**
     * 获取当前连接wifi的本机IP（手机IP）
     *
     * @return 手机IP
     */
    public String getIpAddress() {
        String ipAddress;
        if (wifiManager == null) {
            Log.e(TAG, "wifiManager has not been set");
            ipAddress = "";
        } else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int address = wifiInfo.getIpAddress();//手机Ip地址
            InetAddress inetAddress = intToInetAddress(address);
            if (inetAddress != null) {
                ipAddress = inetAddress.getHostAddress();
            } else {
                ipAddress = "";
            }
        }
        return ipAddress;
    }

    private String getLocalMacAddressAndroid6(){
        return ShellUtils.getLocalMAC();
    }
    /**
     * 获取手机mac地址
     *
     * @return mac地址
     */
    private String getMacAddress() {
        String result;
        if (wifiManager == null) {
            Log.e(TAG, "wifiManager has not been set");
            result = "";
        } else {
            result = wifiManager.getConnectionInfo().getMacAddress();
            // Since Android 6.0 the framework returns this fixed value instead of the real
            // address, so the value triggers the shell lookup.
            if (("02:00:00:00:00:00").equalsIgnoreCase(result)) {
                result = getLocalMacAddressAndroid6();
            }
        }
        return result;
    }

    /**
     * 获取手机mac地址的字节形式
     */
    private byte[] getLocalMacAddressValue() {
        // Turns aa:bb:cc:dd:ee:ff into aabbccddeeff and then into six bytes; an empty MAC string
        // yields an empty array, which unpackageData rejects.
        String macStr = getMacAddress();
        String noColonMac = macStr.replace(":", "");
        byte[] arrMac = hexStr2Bytes(noColonMac);
        return arrMac;
    }

    private static byte[] hexStr2Bytes(String src) {
        //处理值初始化
        int m = 0, n = 0;
        // Each pair of characters becomes one byte; with an odd length the last character is
        // dropped, so abc gives the single byte 0xAB.
        int iLen = src.length() / 2; //计算长度
        System.out.println(iLen);
        byte[] ret = new byte[iLen]; //分配存储空间

        for (int i = 0; i < iLen; i++) {
            m = i * 2 + 1;
            n = m + 1;
            ret[i] = uniteBytes(src.substring(i * 2, m), src.substring(m, n));
        }
        return ret;
    }

    private static byte uniteBytes(String src0, String src1) {
        // Each argument is one hex digit read with a 0x prefix, and a non-hex character makes
        // Byte.decode throw NumberFormatException.
        byte b0 = Byte.decode("0x" + src0);
        // The first digit moves to the high nibble: a and 1 give 0xA0 | 0x01 = 0xA1, which is -95
        // as a signed byte.
        b0 = (byte) (b0 << 4);
        byte b1 = Byte.decode("0x" + src1);

        return (byte) (b0 | b1);
    }

    /**
     * 使用本机mac地址解析UDP数据
     * @param bytesData 待解析的数据
     *
     * @throws GMTOneShotException 未获取到mac地址时抛出
     * @return 解析后的数据
     */
    @Deprecated
    public byte[] unpackageData(byte[] bytesData) throws GMTOneShotException {
        byte[] arrMac = getLocalMacAddressValue();
        // A null or empty MAC is taken to mean Wi-Fi is off, and it is rejected before the native
        // call.
        if (arrMac == null || arrMac.length == 0) {
            throw new GMTOneShotException("please switch WIFI on first!");
        }
        return unpackageData(arrMac, bytesData);
    }


    /**
     * Implemented in native code; calling it without the matching library loaded throws
     * UnsatisfiedLinkError.
     */
    protected native byte[] unpackageData(byte[] mac, byte[] data);

    /**
     * 使用本机mac地址解析UDP数据
     * @param strData 待解析的数据
     *
     * @throws GMTOneShotException 未获取到mac地址时抛出
     * @return 解析后的数据
     */
    @Deprecated
    public byte[] unpackageData(String strData) throws GMTOneShotException {
        // 将String转化为Byte
        byte[] arrData = strData.getBytes();
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        return unpackageData(arrData);
    }
}
