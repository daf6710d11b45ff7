/*
 * Inbound handler for the client's Netty pipeline that relays connection state to the shared
 * NettyClient singleton and the NettyListener, and passes each received payload up as a byte
 * array. A closed channel marks the client disconnected, notifies the listener and starts
 * NettyClient.reconnect(). Single-byte heartbeat replies are filtered out before the listener sees
 * any data.
 */
package com.cn.sylaren.app.smartsocket.netty;

import com.cn.ralrivia.commonutils.WhrPublicConstants;
import com.cn.sylaren.app.smartsocket.utils.SocketConstantsUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClientHandler extends SimpleChannelInboundHandler<ByteBuf> {
	private static final Logger log = LoggerFactory.getLogger(NettyClientHandler.class);
	//用于回调通知服务器返回的信息
	private final transient NettyListener nettyListener;
	
	NettyClientHandler(NettyListener listener){
		if (log.isInfoEnabled()) {
			log.info("in NettyClientHandler: init netty client handler listener");
		}
		nettyListener = listener;
	}

    /**
     * 建立连接时
     */

    @Override

    public void channelActive(ChannelHandlerContext ctx) {

        // 标记已连上

        if (log.isInfoEnabled()) {
			log.info("channelActive");
		}
        // The shared connected flag is set here as well as in connect()'s future listener,
        // whichever runs first.
        NettyClient.getInstance().setConnect(true);

        if (nettyListener == null) {

            if (log.isErrorEnabled()) {
				log.error("nettyListener回调函数没有设置,无法通知上层程序");
			}
        } else {
            // 调用定义的状态回调函数,通知连接成功

            nettyListener.onServiceStatusConnectChanged(SocketConstantsUtils.STATUS.STATUS_CONNECT_SUCCESS);
        }
    }

    /**
     * 连接断开时
     */

    @Override

    public void channelInactive(ChannelHandlerContext ctx) throws WhrNettyException {
        // 标记未连上

        if (log.isInfoEnabled()) {
			log.info("in NettyClientHandler: channelInactive");
		}
        final NettyClient mClient = NettyClient.getInstance();
        mClient.setConnect(false);
        // 调用定义的状态回调函数

        nettyListener.onServiceStatusConnectChanged(SocketConstantsUtils.STATUS.STATUS_CONNECT_CLOSED);

        // reconnect() runs on this event loop thread, including its sleep and the blocking
        // connect(), and draws on the same retry count as failed connects.
        mClient.reconnect();

    }

    /**
     * 接收服务器消息
     */
    @Override
    protected void channelRead0(ChannelHandlerContext channelContext,
                                ByteBuf byteBuf) {
        if (byteBuf == null) {
            if (log.isErrorEnabled()) {
                log.error("in NettyClientHandler: channelRead0 byteBuf is null");
            }
            nettyListener.onMessageResponse(null);
        } else {
            // All readable bytes are copied out; SimpleChannelInboundHandler releases the buffer
            // after this method returns, so only the array outlives it.
            byte[] req = new byte[byteBuf.readableBytes()];
            byteBuf.readBytes(req);

            // Only a payload of exactly one byte equal to RETURN_STATE_HEARTBEAT counts as a
            // heartbeat; a longer payload starting with that byte is delivered.
            if (req.length == 1 && req[0] == WhrPublicConstants.RETURN_STATE_HEARTBEAT) {
                // 心跳包的响应时,不回调给应用程序,仅做日志打印
                if (log.isInfoEnabled()) {
					log.info("receive heartbeat,dont call nettyListener.onMessageResponse");
				}
            } else {
                nettyListener.onMessageResponse(req);
            }

            byteBuf.writeBytes(req);

        }

    }

}
