/*
 * Holds one device's identifiers, credentials, model fields, location and control address as plain
 * mutable fields. Each getter returns exactly what its setter stored, with no checks, parsing or
 * copying, so the strings stay null and controlPort stays 0 until they are set.
 */
package com.cn.sylaren.iot.model;

/**
 * A device as the info cloud and the control connection know it.
 */
public class DeviceInfo {
    private String mac;
    private String token;
    /**
     * accessKey and accessIv are two independent strings, and nothing here checks their lengths or
     * that both are set together.
     */
    private String accessKey;
    private String accessIv;
    private String deviceDescription;
    private String deviceId;
    private String userAuthorization;
    /**
     * Held by reference, so later changes to the same UserInfo object show through
     * getBindMainUser, and this class holds one bound user rather than a list.
     */
    private UserInfo bindMainUser;
    private String modelId;
    private String supplierId;
    private String pcbPlatformId;
    private String pcbPlatformModelHigh;
    private String pcbPlatformModelLow;
    private String pcbPlatformModelVersion;
    /**
     * Latitude and longitude are kept as text that nothing here parses or range-checks, so any
     * string, including an empty one, is stored as given.
     */
    private String latitude;
    private String longitude;
    /**
     * The control address is split over two fields that are set separately, so a caller can find
     * one set while the other is still null or 0.
     */
    private String controlIp;
    /**
     * Because this is an int, an unset port reads as 0 and cannot be told apart from an explicit
     * 0; nothing keeps it within the TCP range of 1 to 65535.
     */
    private int controlPort;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getAccessIv() {
        return accessIv;
    }

    public void setAccessIv(String accessIv) {
        this.accessIv = accessIv;
    }

    public String getDeviceDescription() {
        return deviceDescription;
    }

    public void setDeviceDescription(String deviceDescription) {
        this.deviceDescription = deviceDescription;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserAuthorization() {
        return userAuthorization;
    }

    public void setUserAuthorization(String userAuthorization) {
        this.userAuthorization = userAuthorization;
    }

    public UserInfo getBindMainUser() {
        return bindMainUser;
    }

    public void setBindMainUser(UserInfo bindMainUser) {
        this.bindMainUser = bindMainUser;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(String supplierId) {
        this.supplierId = supplierId;
    }

    public String getPcbPlatformId() {
        return pcbPlatformId;
    }

    public void setPcbPlatformId(String pcbPlatformId) {
        this.pcbPlatformId = pcbPlatformId;
    }

    public String getPcbPlatformModelHigh() {
        return pcbPlatformModelHigh;
    }

    public void setPcbPlatformModelHigh(String pcbPlatformModelHigh) {
        this.pcbPlatformModelHigh = pcbPlatformModelHigh;
    }

    public String getPcbPlatformModelLow() {
        return pcbPlatformModelLow;
    }

    public void setPcbPlatformModelLow(String pcbPlatformModelLow) {
        this.pcbPlatformModelLow = pcbPlatformModelLow;
    }

    public String getPcbPlatformModelVersion() {
        return pcbPlatformModelVersion;
    }

    public void setPcbPlatformModelVersion(String pcbPlatformModelVersion) {
        this.pcbPlatformModelVersion = pcbPlatformModelVersion;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getControlIp() {
        return controlIp;
    }

    public void setControlIp(String controlIp) {
        this.controlIp = controlIp;
    }

    public int getControlPort() {
        return controlPort;
    }

    public void setControlPort(int controlPort) {
        this.controlPort = controlPort;
    }
}
