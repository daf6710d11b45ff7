/*
 * Builds each client channel's pipeline: an idle-state handler driven by the configured heartbeat
 * period, a two-byte big-endian length prefix on outgoing frames, and a decoder that splits
 * incoming bytes at that prefix and strips it. An AES decrypt step follows, then the client
 * handler that reports to the listener. The TLS paths and passwords are read only when initChannel
 * runs, so the setters must be called before a channel is created.
 */
package com.cn.sylaren.app.smartsocket.netty;

import com.cn.sylaren.app.smartsocket.netty.handler.WhrAesDecryptDecoder;
import com.cn.sylaren.app.smartsocket.netty.ssl.SecureNettySslContextFactory;
import com.cn.sylaren.app.smartsocket.utils.SocketConstantsUtils;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.nio.ByteOrder;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClientInitializer extends ChannelInitializer<SocketChannel> {
    private static final Logger log = LoggerFactory.getLogger(NettyClientInitializer.class);

    /**
     * Set only by the constructor, so TLS on or off cannot change for an existing initializer.
     */
    private boolean enableSsl;

    private final NettyListener listener;

    private String caPath;

    private String pkPath;

    private String storePass;

    private String keyPass;

    public NettyListener getListener() {
        return listener;
    }

    public String getCaPath() {
        return caPath;
    }

    public void setCaPath(String caPath) {
        this.caPath = caPath;
    }

    public String getPkPath() {
        return pkPath;
    }

    public void setPkPath(String pkPath) {
        this.pkPath = pkPath;
    }

    public String getStorePass() {
        return storePass;
    }

    public void setStorePass(String storePass) {
        this.storePass = storePass;
    }

    public String getKeyPass() {
        return keyPass;
    }

    public void setKeyPass(String keyPass) {
        this.keyPass = keyPass;
    }

    NettyClientInitializer(NettyListener listener, String caPath, String pkPath, String storePass, String keyPass, boolean enableSsl) {
        this.enableSsl = enableSsl;
        this.listener = listener;
        this.caPath = caPath;
        this.pkPath = pkPath;
        this.storePass = storePass;
        this.keyPass = keyPass;
    }

    @Override
    protected void initChannel(SocketChannel socketChannel) {
        ChannelPipeline pipeline = socketChannel.pipeline();

        //处理空闲检测触发的事件
        pipeline.addLast(new IdleStateHandler(SocketConstantsUtils.heartBeatSeconds, 0, 0));

        //解决TCP传输时发生的粘包，半包问题
        //LengthFieldBasedFrameDecoder
        //maxFrameLength (最大长度)——> 发送的数据最大长度。
        //lengthFieldOffset (长度域偏移) ——> 就是数据开始的几个字节可能不是表示数据长度，需要后移几个字节才是长度。
        //lengthFieldLength (长度域字节数)——> 用几个字节表示长度。
        //lengthAdjustment(数据区偏移)——> 有些协议的长度域,会包含协议版本号等字节,于是我们读数据区的时候只需要跳过对应的字节数, 才能读到有效数据.
        //initialBytesToStrip (行首需要去掉的字节数)——> 解析后buf需要去掉的字节数.

        pipeline.addLast(new LengthFieldPrepender(ByteOrder.BIG_ENDIAN, 2, 0, false));

        // Netty counts the two length bytes within maxFrameLength, so the largest accepted body is
        // 998 bytes, and failFast raises the too-long error as soon as the length is read.
        // Stripping 2 bytes passes on only the body: 00 05 plus five bytes yields those five
        // bytes.
        pipeline.addLast(new LengthFieldBasedFrameDecoder(
                ByteOrder.BIG_ENDIAN, 1000, 0,
                2, 0, 2, true));
        //AES解密
        pipeline.addLast("AesDecryptHandler", new WhrAesDecryptDecoder());
        //处理客户端的传递具体对象的update，write等事件
        pipeline.addLast(new NettyClientHandler(listener));

        // If the SSL context cannot be built, the channel is closed, so nothing goes out in plain
        // text and the connect fails.
        if (enableSsl) {
            if (log.isInfoEnabled()) {
                log.info("SSL connection");
            }
            // Arguments go in the order key path, CA path, key password, store password, which
            // differs from the constructor's order.
            SSLContext sslContext = SecureNettySslContextFactory.getClientContext(pkPath, caPath, keyPass, storePass);
            if (sslContext == null) {
                if (log.isErrorEnabled()) {
                    log.error("!!!!SSLContext创建失败!!!!");
                }
                socketChannel.close();
            } else {
                //添加ssl
                SSLEngine engine = sslContext.createSSLEngine();
                engine.setUseClientMode(true);
                // Added first so TLS sits next to the socket: outgoing frames are length-prefixed
                // before encryption, and incoming bytes are decrypted before frame splitting.
                pipeline.addFirst("ssl", new SslHandler(engine));
            }
        } else {
            if (log.isInfoEnabled()) {
                log.info("Not SSL connection");
            }
        }
    }
}
