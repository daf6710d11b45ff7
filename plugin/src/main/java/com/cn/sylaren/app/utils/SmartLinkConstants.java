/*
 * Fixed UDP and TCP ports for device discovery and AP-mode links, adjustable broadcast timing, and
 * the two upstream command bytes that SystemUtils.getUpCmd chooses between by app name.
 */
package com.cn.sylaren.app.utils;

public class SmartLinkConstants {
    /**
     * 本地监听回调的端口号
     */
    public static final int LOCAL_LISTENER_PORT = 65534;

    //广播端口，发现设备ip时广播使用
    public static final int BROADCAST_UDP_PORT = 9876;
    //发包间隔时间
    public static int broadcastDataInterval = 10;
    //发包间隔组间时间
    public static int boradGroupInterval = 30;

    //guide广播间隔
    public static int boardGuidInterval = 1;

    /**
     * AP模式下连接设备使用的固定TCP端口
     */
    public static final int FIX_AP_TCP_PORT = 8200;


    public static final byte FROM_DEVICE_FOR_GOME = 0x32; //国美项目专用

    public static final byte FROM_DEVICE_V1_PUBLISH = 0x30; //普通版本

    final static String GOME_APP_NAME = "国美云智";
}
