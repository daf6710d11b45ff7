/*
 * Gathers host identity details: the first private-range IPv4 address, the first non-zero MAC
 * parsed from ipconfig or ifconfig output, the COMPUTERNAME environment variable, and
 * InetAddress.getLocalHost. getComputerId combines them, preferring the MAC and falling back to
 * the local host's name and address. The MAC and computer name sit in static fields and are
 * recomputed only while empty.
 */
package com.cn.ralrivia.commonutils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtils {
    private static final Logger log = LoggerFactory.getLogger(NetworkUtils.class);

    /**
     * Compared after the separators are stripped and ignoring case, so 00-00-00-00-00-e0 matches
     * as well.
     */
    private static final String ZERO_MAC = "0000000000E0"; // 无效mac
    private static String macAddressStr = null;
    /**
     * Read once when the class loads; where the variable is absent it is null, and getComputerName
     * looks it up again on each call.
     */
    private static String computerName = System.getenv().get("COMPUTERNAME");

    /**
     * Windows 'ipconfig' command
     */
    private static final String[] WINDOWS_COMMAND = {"ipconfig", "/all"};
    /**
     * Linux 'ifconfig' command
     */
    private static final String[] LINUX_COMMAND = {"/sbin/ifconfig", "-a"};
    /**
     * mac地址的正则表达式
     */
    private static final Pattern MAC_PATTERN = Pattern.compile(".*((:?[0-9a-f]{2}[-:]){5}[0-9a-f]{2}).*",
        Pattern.CASE_INSENSITIVE);

    /**
     * 获取本机局域网IPv4地址
     *
     * @return 第一个局域网段的ip，未找到时返回空串
     */
    public static String getLocalIp() {
        // Stays empty when no matching IPv4 address exists or listing the interfaces throws.
        String ret = "";

        try {
            Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
            //遍历所有的网络接口
            while (allNetInterfaces.hasMoreElements()) {
                NetworkInterface netInterface = allNetInterfaces.nextElement();
                Enumeration<InetAddress> addresses = netInterface.getInetAddresses();

                //在所有的接口下再遍历IP
                while (addresses.hasMoreElements()) {
                    InetAddress ip = addresses.nextElement();
                    String ipStr = ip.getHostAddress();

                    if (ip instanceof Inet4Address) {
                        if ("10.".equals(ipStr.substring(0, 3)) || "192.".equals(ipStr.substring(0, 4)) ||
                            "172.".equals(ipStr.substring(0, 4))) { //只允许局域网段ip
                            ret = ip.getHostAddress();
                            // This leaves only the address loop; the check below also ends the
                            // interface loop, so the first match in enumeration order wins.
                            break;
                        }
                    }
                }

                if (!"".equals(ret)) {
                    break;
                }
            }
        } catch (SocketException e) {
            if (log.isErrorEnabled()) {
                log.error(e.getMessage());
            }
        }

        return ret;
    }

    /**
     * 获取Mac地址列表
     *
     * @return mac地址列表
     * @throws IOException Unknow operating system:
     */
    private static List<String> getMacAddressList() throws IOException {

        final ArrayList<String> macAddressList = new ArrayList<>();
        // Only names starting with "Windows" or "Linux" are handled; any other name, such as "Mac
        // OS X", throws before a process starts.
        final String operatingSystem = System.getProperty("os.name");
        final String[] command;

        if (operatingSystem.startsWith("Windows")) {
            command = WINDOWS_COMMAND;
        } else if (operatingSystem.startsWith("Linux")) {
            command = LINUX_COMMAND;
        } else {
            throw new IOException("Unknow operating system:" + operatingSystem);
        }

        // Only standard output is read, until the process closes it; the list keeps the order in
        // which lines matched.
        final Process process = Runtime.getRuntime().exec(command);
        BufferedReader bufReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        String line;
        while ((line = bufReader.readLine()) != null) {
            // Group 1 is six hex pairs joined by - or :, so a line ending "Physical Address:
            // 00-1A-2B-3C-4D-5E" yields 00-1A-2B-3C-4D-5E.
            final Matcher matcher = MAC_PATTERN.matcher(line);
            if (matcher.matches()) {
                macAddressList.add(matcher.group(1));
            }
        }

        process.destroy();
        bufReader.close();
        return macAddressList;
    }

    /**
     * 获取本地有效的mac地址
     *
     * @return ipconfig/ifconfig 输出中第一个有效的mac
     */
    public static String getMacAddress() {
        // An empty result does not count as cached, so every call reruns the command until some
        // valid MAC is found.
        if (null == macAddressStr || "".equals(macAddressStr)) {
            StringBuilder sb = new StringBuilder();

            try {

                List<String> macList = getMacAddressList();
                for (String amac : macList) {

                    // 跳过无效mac
                    if (amac.replaceAll("[-:]", "").equalsIgnoreCase(ZERO_MAC)) {
                        continue;
                    } else {
                        sb.append(amac);
                    }

                    break; // 只输出第一个mac
                }
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error(e.toString());
                }
            }

            macAddressStr = sb.toString();
        }

        return macAddressStr;
    }

    /**
     * 获取本地计算机名
     *
     * @return 本地计算机名
     */
    public static String getComputerName() {
        if (null == computerName || "".equals(computerName)) {
            computerName = System.getenv().get("COMPUTERNAME");
        }

        return computerName;
    }

    /**
     * 获得ip，计算机名称
     *
     * @return InetAddress.getLocalHost().toString()，包含计算机名和IP地址
     * @throws IOException 获取本机地址失败
     */
    public static String getIpAddrAndName() throws IOException {
        // toString gives the host name and literal address joined by a slash, for example
        // myhost/192.168.0.2.
        InetAddress inetAddress = InetAddress.getLocalHost();
        return inetAddress.toString();
    }

    /**
     * 计算机id，先按mac地址，后按ip及计算机名
     *
     * @return mac地址 or ip及计算机名
     */
    public static String getComputerId() {
        // Falls back only when no MAC was found. If getLocalHost also fails, the empty string from
        // getMacAddress is returned.
        String computerId = getMacAddress();
        if (null == computerId || "".equals(computerId)) {
            try {
                computerId = getIpAddrAndName();
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error(e.toString());
                }
            }
        }

        return computerId;
    }
}
