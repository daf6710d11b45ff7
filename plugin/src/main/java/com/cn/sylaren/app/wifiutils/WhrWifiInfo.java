/*
 * Carries the Wi-Fi values as plain fields with unchecked getters and setters, so the strings stay
 * null and frequency stays 0 until they are set.
 */
package com.cn.sylaren.app.wifiutils;

/**
 * What WifiNetworkUtils.getWifiInfo reads of the phone's Wi-Fi connection.
 */
public class WhrWifiInfo {
    private String ssid;
    private String gateway;
    private String ipAddress;
    private String mac;
    private int frequency;
    /**
     * Kept apart from frequency: nothing here derives one from the other, so whoever fills this
     * object has to keep the two consistent.
     */
    private boolean is5G;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public boolean is5G() {
        return is5G;
    }

    public void setIs5G(boolean is5G) {
        this.is5G = is5G;
    }
}
