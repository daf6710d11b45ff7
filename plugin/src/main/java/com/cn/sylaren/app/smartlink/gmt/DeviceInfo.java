package com.cn.sylaren.app.smartlink.gmt;

/**
 * An appliance found on the home network during setup.
 */
public class DeviceInfo {
    /**
     * GmtOneShotBridge fills mac with the trimmed ASCII payload and ip with the sender's address
     * as text.
     */
    private String mac;
    private String ip;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public String toString() {
        return "DeviceInfo{mac=" + mac + ", ip=" + ip + "}";
    }
}
