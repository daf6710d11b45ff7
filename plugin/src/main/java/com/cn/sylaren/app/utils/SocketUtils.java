package com.cn.sylaren.app.utils;

import com.orhanobut.logger.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * 用于安卓设备能够连接服务器Socket功能
 */
public class SocketUtils {
    private OutputStream out;
    private Socket socket;
    private DataInputStream dataInputStream;

    /**
     * 同步方法。连接服务器
     *
     * @param ip   ip地址
     * @param port 服务器端口
     */
    public SocketUtils(String ip, int port) {

        // The constructor never throws: on a failed connect the error is only logged and the
        // socket stays non-null but unconnected, so later send or read calls fail with
        // IOException.
        Logger.i("tcp socket to:" + ip + ":"+port);
        try {
            socket = new Socket();

            /*
              连接服务器，超时时间2秒
               */
            socket.connect(new InetSocketAddress(ip, port), 2000);
            // 读取超时5秒
            socket.setSoTimeout(5000);

        } catch (IOException e) {
            Logger.e(e.toString());

        }
    }

    /**
     * 用于发送数据
     *
     * @param sendByteArray 要发送的内容 ，byte[]类型
     */
    public void send(byte[] sendByteArray) {
        if (sendByteArray == null) {
            Logger.w("send null data");
        } else {
            if (socket == null) {
                Logger.w("socket is null");
            } else {
                try {
                    // The stream is kept in a field so close() can close it.
                    out = socket.getOutputStream();
                    out.write(sendByteArray);

                } catch (IOException e) {
                    Logger.e(e.toString());
                }
            }
        }
    }

    /**
     * 用于接收数据,默认长度
     */
    public byte[] read() throws IOException {
        return read(256);
    }

    /**
     * A single read call may fill only part of the buffer; the returned array holds the bytes read,
     * at most len, or is null when the other side has closed the connection.
     */
    public byte[] read(int len) throws IOException {
        byte[] buffer = null;
        if (socket == null) {
            buffer = null;
        } else {
            // Each call wraps the socket stream again and overwrites the field, so close() only
            // closes the latest wrapper.
            dataInputStream = new DataInputStream(socket.getInputStream());
            buffer = new byte[len];
            int count = dataInputStream.read(buffer);
            buffer = count < 0 ? null : Arrays.copyOf(buffer, count);
        }
        return buffer;
    }


    /**
     * 断开Socket连接，关闭输入输出流
     */
    public void close() {
        // Closing the socket also closes its streams, so the earlier closes are only explicit
        // cleanup; an exception from one close skips the ones after it.
        try {
            if (out != null) {
                out.close();
            }
            if (dataInputStream != null) {
                dataInputStream.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException | NullPointerException e) {
            Logger.e(e.toString());
        }

    }

    /**
     * 马上发送，并等到TCP回应后及时关闭TCP连接
     *
     *
     * @param sendByteArray 要发送的内容
     * @return 接收到的byte[]形式的TCP消息
     */
    public byte[] sendAndReadAndClose(byte[] sendByteArray) {
        byte[] retBuf = null;
        // A send failure is only logged, so the read still runs and then times out or fails on
        // its own.
        send(sendByteArray);
        try {
            retBuf = read();
        } catch (IOException e) {
            Logger.e(e.toString());
        } finally {
            Logger.i("====close TCP socket====");
            // Runs on both success and failure, so the instance cannot be reused after this call.
            close();
        }
        return retBuf;
    }

}
