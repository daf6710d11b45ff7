/*
 * Turns each inbound frame into a plaintext buffer for the next pipeline handler. Heartbeat and
 * offline frames are recognized by comparing the whole frame, read as UTF-8 text, with fixed
 * constants, and are forwarded as their first byte only. Every other frame goes through a wrapper
 * decryption and then a second decryption keyed by the NettyClient singleton's target-device
 * access key and IV plus the current user's authorization. Frames that fail the first step, or
 * arrive before a target device is set, are dropped without output.
 */
package com.cn.sylaren.app.smartsocket.netty.handler;

import com.cn.ralrivia.commonutils.WhrEncryptUtils;
import com.cn.ralrivia.commonutils.WhrPublicConstants;
import com.cn.sylaren.app.smartsocket.netty.NettyClient;
import com.cn.sylaren.iot.model.DeviceInfo;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.util.CharsetUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhrAesDecryptDecoder extends MessageToMessageDecoder<ByteBuf> {
    private static final Logger log = LoggerFactory.getLogger(WhrAesDecryptDecoder.class);

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) {
        int len = msg.readableBytes();
        // toString does not move the reader index, so the readBytes call below still copies the
        // whole frame.
        String strMsg = msg.toString(CharsetUtil.UTF_8);
        byte[] arrByte = new byte[len];
        msg.readBytes(arrByte);
        ByteBuf byteBuf = Unpooled.buffer(1);
        if (byteBuf == null) {
            if (log.isErrorEnabled()) {
                log.error("in WhrAesDecryptDecoder:aes decode but data is null,arrByte="
                        + WhrEncryptUtils.bytesToHexString(arrByte));
            }
        } else {
            if (strMsg.equals(WhrPublicConstants.tHeartbeatReqMsg)) {//心跳包
                // Only the first byte is passed on, so downstream code sees a one-byte buffer
                // rather than the full heartbeat text.
                byteBuf.writeByte(arrByte[0]);
            } else if (strMsg.equals(WhrPublicConstants.tOfflineMsg)) {
                if (log.isInfoEnabled()) {
                    log.info("in WhrAesDecryptDecoder: raw data:offline:" + WhrEncryptUtils.bytesToHexString(arrByte));
                }
                byteBuf.writeByte(arrByte[0]);//offline
            } else {//正常的数据包，两次解密
                byte[] firstDecrypt = WhrEncryptUtils.wrapperDecrypt(arrByte);
                // Returning without adding to out drops this frame, and the channel stays open.
                if (firstDecrypt == null) {
                    if (log.isErrorEnabled()) {
                        log.error("in WhrAesDecryptDecoder:" + ctx.channel().remoteAddress()
                                + ": first decrypt failure.");
                    }

                    return;
                }
                String authorization = null;
                if (NettyClient.getInstance().getUserInfo() != null && NettyClient.getInstance().getUserInfo().getAuthorization() != null) {
                    authorization = NettyClient.getInstance().getUserInfo().getAuthorization();
                } else {
                    if (log.isInfoEnabled()) {
                        log.info("user authorization is null");
                    }
                }
                DeviceInfo deviceInfo = NettyClient.getInstance().getTargetDevice();
                if (deviceInfo == null) {
                    if (log.isErrorEnabled()) {
                        log.error("NettyClient Device not be set.");
                    }
                    return;
                }
                byte[] second = WhrEncryptUtils.secondDecrypt(firstDecrypt, deviceInfo.getAccessKey(), deviceInfo.getAccessIv(), authorization);
                byteBuf.writeBytes(second);
            }
            out.add(byteBuf);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        try {
            super.exceptionCaught(ctx, cause);
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("in WhrAesDecryptDecoder:" + e.toString());
            }
        }
    }
}
