/*
 * Holds the reconnect interval (5000 ms), the reconnect try count (500) and the heartbeat seconds
 * as changeable statics, plus the states a socket connection reports.
 */
package com.cn.sylaren.app.smartsocket.utils;

public class SocketConstantsUtils {
    /**
     * 发起重连的间隔时间(ms)
     */
    public static int reconnectInterval = 5 * 1000;
    /**
     * 发起重连的次数
     */
    public static int reconnectTryCount = 500;
    public static int heartBeatSeconds = 120;

    /**
     * SocketConnection连接的状态
     */
    public enum STATUS {
        STATUS_CONNECT_SUCCESS,// 连接成功
        STATUS_CONNECT_CLOSED,// 关闭socket
        STATUS_CONNECT_ERROR, // 连接错误
        STATUS_NEVER_RETRY    // 超过重试次数
    }
}
