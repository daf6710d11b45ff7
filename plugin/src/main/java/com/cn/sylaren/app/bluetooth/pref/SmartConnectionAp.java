/*
 * Keeps one shared SSID string in a lazily created, process-wide instance.
 */
package com.cn.sylaren.app.bluetooth.pref;

public class SmartConnectionAp {
    // SSID
    private String ssid;

    // Single instance
    private static SmartConnectionAp instance = null;
    private SmartConnectionAp() {
    }

    /**
     * Returns the singleton instance.
     */
    public static synchronized SmartConnectionAp getInstance() {
        // Synchronized, so concurrent first calls cannot create two instances.
        if (instance == null) {
            instance = new SmartConnectionAp();
        }
        return instance;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
