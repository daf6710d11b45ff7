package com.cn.ralrivia.commonutils;

/**
 * 平台EnumPlatform(属性)
 */
public enum EnumPlatform {
    /**
     * Linux: "linux"
     */
    Linux("linux"),
    /**
     * Android: "android"
     */
    Android("android"),
    /**
     * Windows: "windows"
     */
    Windows("windows");

    /**
     * 平台类型说明
     */
    private String description;

    /**
     * Constructor
     *
     * @param desc EnumPlatform description
     */
    EnumPlatform(String desc) {
        // These strings are used by SystemUtils.detectOs as lowercase substrings to match against,
        // so they must stay lowercase.
        description = desc;
    }

    /**
     * toString
     *
     * @return EnumPlatform description
     */
    @Override
    public String toString() {
        return description;
    }
}
