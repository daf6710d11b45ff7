/*
 * Callback contract through which the socket client hands received message bytes and connection
 * status changes to its user.
 */
package com.cn.sylaren.app.smartsocket.netty;

import com.cn.sylaren.app.smartsocket.utils.SocketConstantsUtils;

public interface NettyListener {
    /**
     * 消息回调
     *
     * @param bytes byte[] 数据
     */
    void onMessageResponse(byte[] bytes);


    void onServiceStatusConnectChanged(SocketConstantsUtils.STATUS statusCode);
}
